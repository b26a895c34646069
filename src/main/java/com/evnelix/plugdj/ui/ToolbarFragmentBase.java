/*
 * Activity base that requires a reconnect-dialog dismissal hook and offers an empty keyboard-state
 * hook.
 */
package com.evnelix.plugdj.ui;

public abstract class ToolbarFragmentBase extends PlugDJBaseActivity {
    public abstract void dismissReconnectDialog();

    public void onKeyboardStateChanged(boolean isKeyboardOpened) {
    }
}
