/*
 * Holds the English texts of the side menu: its item labels, the sign-up prompts shown to guests,
 * and the logout and exit dialogs.
 */
package com.evnelix.plugdj.api.translation;

public final class PDJLeftMenuSection extends Section {

    public String COMMUNITIES_MENU = "Communities";
    public String SEARCH_MUSIC_MENU = "Search Music";
    public String MY_PLAYLISTS_MENU = "My Playlists";
    public String MY_STUFF_MENU = "My Stuff";
    public String MY_FRIENDS_MENU = "My Friends";
    public String SETTINGS_MENU = "Settings";
    public String EXTENSIONS_MENU = "Extensions";
    public String ABOUT_MENU = "About";
    public String LEGAL_MENU = "Legal";
    public String GUEST_DIALOG_SEARCH_MUSIC_TEXT = "Sign up or log in to search music.";
    public String GUEST_DIALOG_PLAYLISTS_TEXT = "Sign up or log in to make playlists.";
    public String GUEST_DIALOG_BADGES_TEXT = "Sign up or log in to get badges and avatars.";
    /**
     * Repeats PDJDashboardSection's FRIENDS_BUTTON_GUEST_DIALOG_TEXT word for word, yet each class
     * keeps its own field.
     */
    public String GUEST_DIALOG_FRIENDS_TEXT = "Sign up or log in to add friends.";
    public String GUEST_DIALOG_SETTINGS_TEXT = "Sign up or log in to change your settings.";
    public String LOGOUT_DIALOG_TEXT = "Do you want to log out?";
    public String LOGOUT_DIALOG_POSITIVE = "LOG OUT";
    public String LOGOUT_DIALOG_NEGATIVE = "CANCEL";
    /**
     * The exit dialog has a third, neutral button, MINIMIZE, beside exit and cancel.
     */
    public String EXIT_APP_DIALOG_TEXT = "Do you want to leave the app?";
    public String EXIT_APP_DIALOG_POSITIVE = "EXIT";
    public String EXIT_APP_DIALOG_NEGATIVE = "CANCEL";
    public String EXIT_APP_DIALOG_NEUTRAL = "MINIMIZE";
}
