/*
 * Shows activity content in a dialog-style window: it drops the title bar and selects the dialog
 * base layout before the toolbar parent's onCreate runs.
 */
package com.evnelix.plugdj.ui.views;

import android.os.Bundle;
import android.view.Window;

import com.evnelix.plugdj.R;

public class DialogActivity extends ToolbarActivity {

    private boolean cancelable;

    @Override
    public boolean isPipAllowed() {
        return cancelable;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before any content is added, so this comes before the
        // parent's onCreate.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        setLayoutResId(R.layout.activity_base_dialog);
        super.onCreate(savedInstanceState);
    }
}
