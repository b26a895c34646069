/*
 * Keeps the chat-images preference in step with the account. When a user manager fires, a
 * signed-in user's stored chat-images choice is copied into the app settings, and the settings are
 * reloaded in both cases.
 */
package com.evnelix.plugdj.android;

import com.evnelix.plugdj.PlugDJ;
import com.evnelix.plugdj.PlugDJInstance;
import com.evnelix.plugdj.api.model.PDJMe;
import com.evnelix.plugdj.manager.AbstractPlugDJManager;
import com.evnelix.plugdj.manager.UserManager;

public class ChatImagesListener implements AbstractPlugDJManager.ManagerListener {
    @Override
    public void onManagerEvent(AbstractPlugDJManager manager) {
        // The cast assumes the manager belongs to a PlugDJInstance, and any other owner throws a
        // ClassCastException.
        PlugDJInstance app = (PlugDJInstance) manager.getPlugDJ();

        if (manager instanceof UserManager) {
            PDJMe user = app.getUserManager().getCurrentUser();
            PlugDJ.logInfo("Guest: " + user.isGuest());

            // Guests have no account settings to copy, so they keep whatever value is already
            // stored.
            if (!user.isGuest()) {
                app.putSetting("CHAT_IMAGES", user.getSettings().getChatImages());
            }
            app.loadSettings();
        }
    }
}
