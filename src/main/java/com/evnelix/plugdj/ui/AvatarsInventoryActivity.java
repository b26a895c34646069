/*
 * Shows an AvatarsInventoryFragment under a toolbar titled My Avatars.
 */
package com.evnelix.plugdj.ui;

import android.os.Bundle;

import com.evnelix.plugdj.ui.fragments.inventory.AvatarsInventoryFragment;
import com.evnelix.plugdj.ui.views.ToolbarActivity;

public final class AvatarsInventoryActivity extends ToolbarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Stops early when base setup has already started finishing this activity.
        if (isFinishing()) {
            return;
        }

        setToolbarTitle("My Avatars");
        setFragment(new AvatarsInventoryFragment(), "TAGGGGG");
    }
}
