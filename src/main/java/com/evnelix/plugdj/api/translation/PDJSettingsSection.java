/*
 * Holds the default English strings for the settings screen: upper-case section headings, toggle
 * labels, toast hints and the floating-window prompt. Each field is public and non-final, so a
 * loaded language can replace any value while these literals remain the fallback.
 */
package com.evnelix.plugdj.api.translation;

public final class PDJSettingsSection extends Section {
    public String ACTIVITY_TITLE = "Settings";
    public String CHAT_SETTINGS_SECTION = "CHAT";
    public String VIDEO_SETTINGS_SECTION = "VIDEO";
    public String NOTIFICATIONS_SETTINGS_SECTION = "PHONE NOTIFICATIONS";
    public String APP_SETTINGS_SECTION = "APP";
    /**
     * Toggle labels come in ENABLED/DISABLED pairs, eleven pairs in all; a new toggle needs both
     * fields so that either state has text.
     */
    public String CHAT_IMAGES_ENABLED_TEXT = "Chat Images Enabled";
    public String CHAT_IMAGES_DISABLED_TEXT = "Chat Images Disabled";
    public String MENTION_SOUND_ENABLED_TEXT = "Chat Mention Sound Enabled";
    public String MENTION_SOUND_DISABLED_TEXT = "Chat Mention Sound Disabled";
    public String CHAT_ONLY_ENABLED_TEXT = "Chat Only Enabled";
    public String CHAT_ONLY_DISABLED_TEXT = "Chat Only Disabled";
    public String FRIEND_NOTIFICATION_ENABLED_TEXT = "Friend Notification Enabled";
    public String FRIEND_NOTIFICATION_DISABLED_TEXT = "Friend Notification Disabled";
    public String MENTION_NOTIFICATION_ENABLED_TEXT = "Mention Notification Enabled";
    public String MENTION_NOTIFICATION_DISABLED_TEXT = "Mention Notification Disabled";
    public String NSFW_COMMUNITIES_ENABLED_TEXT = "NSFW Communities Shown";
    public String NSFW_COMMUNITIES_DISABLED_TEXT = "NSFW Communities Hidden";
    public String CHANGE_LANGUAGE_APP_TEXT = "Change Language";
    /**
     * These two hints are plain sentences with no % tokens, so they can be shown without any
     * substitution.
     */
    public String CHANGE_LANGUAGE_TOAST_INFO = "Exit Settings by clicking on the arrow at the top left to reload the app in the language chosen.";
    public String CHAT_ONLY_TOAST_INFO = "This will hide the video and disable the audio.";
    public String PICTURE_IN_PICTURE_ENABLED_TEXT = "Picture in Picture Mode Enabled";
    public String PICTURE_IN_PICTURE_DISABLED_TEXT = "Picture in Picture Mode Disabled";
    public String FLOATING_WINDOW_ENABLED_TEXT = "Floating Window Mode Enabled";
    public String FLOATING_WINDOW_DISABLED_TEXT = "Floating Window Mode Disabled";
    public String LOCK_SCREEN_MODE_ENABLED_TEXT = "Lock Screen Mode Enabled";
    public String LOCK_SCREEN_MODE_DISABLED_TEXT = "Lock Screen Mode Disabled";
    public String PUSH_NOTIFICATIONS_ENABLED_TEXT = "Push Notifications Enabled";
    public String PUSH_NOTIFICATIONS_DISABLED_TEXT = "Push Notifications Disabled";
    public String AVATARS_MODE_ENABLED_TEXT = "Avatars Mode Enabled";
    public String AVATARS_MODE_DISABLED_TEXT = "Avatars Mode Disabled";
    /**
     * The floating-window dialog has two titles and two bodies, an App Settings pair and a
     * PERMISSION-suffixed Phone Settings pair, while the GO TO SETTINGS and NOT NOW buttons have
     * no such split.
     */
    public String FLOATING_WINDOW_DIALOG_TITLE = "App Settings";
    public String FLOATING_WINDOW_DIALOG_TITLE_PERMISSION = "Phone Settings";
    public String FLOATING_WINDOW_DIALOG_CONTENT = "Floating Window Mode allows plug.dj to display a resizable video player that continues to play while you use other apps.  Go to settings to enable the Floating Window Mode now!";
    public String FLOATING_WINDOW_DIALOG_CONTENT_PERMISSION_HELP = "You must allow the Floating Window Mode to display plug.dj over other apps. Go to settings and enable \u2018Permit drawing over other apps\u2019 now!";
    public String FLOATING_WINDOW_DIALOG_GO_TO_SETTINGS = "GO TO SETTINGS";
    public String FLOATING_WINDOW_DIALOG_NOT_NOW = "NOT NOW";
}
