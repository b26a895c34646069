/*
 * Opens the extensions screen with a translated toolbar title and an ExtensionsFragment. It turns
 * the toolbar's option button into an info link that records an analytics click event and then
 * opens a wiki page in an external viewer.
 */
package com.evnelix.plugdj.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.google.android.gms.analytics.HitBuilders;
import com.evnelix.plugdj.PlugDJApplication;
import com.evnelix.plugdj.R;
import com.evnelix.plugdj.ui.fragments.ExtensionsFragment;
import com.evnelix.plugdj.ui.views.ToolbarActivity;

public final class ExtensionsActivity extends ToolbarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(PlugDJApplication.getTranslation().getExtensions().ACTIVITY_TITLE);
        // the tag is left to its default value
        setFragment(new ExtensionsFragment(), null);
        getOptionButton().setIcon(R.drawable.icon_info);
        getOptionButton().setVisibility(View.VISIBLE);
        getOptionButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The event is sent before the browser intent starts, so a tap is counted even if
                // no app can open the page.
                getPdjApplication().getTracker().send(new HitBuilders.EventBuilder().setCategory("Extension").setAction("Click").setLabel("Wiki").build());
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://docs.example/mobile-sdk/wiki"));
                startActivity(browserIntent);
            }
        });
    }
}
