/*
 * Shows the inventory screen under a translated title. Setup is skipped when base creation has
 * already marked the activity finishing, and the fragment uses the same tag as the avatars screen.
 */
package com.evnelix.plugdj.ui;

import android.os.Bundle;

import com.evnelix.plugdj.PlugDJApplication;
import com.evnelix.plugdj.ui.fragments.inventory.InventoryFragment;
import com.evnelix.plugdj.ui.views.ToolbarActivity;

public final class MyStuffActivity extends ToolbarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (isFinishing()) {
            return;
        }
        setToolbarTitle(PlugDJApplication.getTranslation().getMyStuff().ACTIVITY_TITLE);
        setFragment(new InventoryFragment(), "TAGGGGG");
    }
}
