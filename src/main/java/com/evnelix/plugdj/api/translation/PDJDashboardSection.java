/*
 * Holds the English texts of the dashboard screen: its title, the guest and avatar-mode dialogs,
 * the NSFW join prompt and the friends labels. Every field is public and non-final, so its
 * initializer is only the starting value.
 */
package com.evnelix.plugdj.api.translation;

public final class PDJDashboardSection extends Section {

    public String DASHBOARD_ACTIVITY_TITLE = "Communities";
    public String FRIENDS_BUTTON_GUEST_DIALOG_TEXT = "Sign up or log in to add friends.";
    public String AVATAR_MODE_DIALOG_TITLE = "Avatar mode";
    public String AVATAR_MODE_DIALOG_CONTENT = "Turn on avatar mode in the settings to see everyone in the community.";
    public String AVATAR_MODE_DIALOG_OPEN_SETTINGS = "OPEN SETTINGS";
    public String AVATAR_MODE_DIALOG_NOT_NOW = "NOT NOW";
    public String FAVORITE_BUTTON_GUEST_DIALOG_TEXT = "Sign up or log in to see your favorite communities.";
    public String FAVORITE_GUEST_DIALOG_TEXT = "Sign up or log in to add favorite communities.";
    public String NSFW_DIALOG_TITLE = "NSFW community";
    public String NSFW_DIALOG_TEXT = "This community may show content that is not safe for work. Do you want to join it?";
    public String NSFW_DIALOG_POSITIVE = "JOIN";
    public String NSFW_DIALOG_NEGATIVE = "CANCEL";
    /**
     * %numOfFriends% stays in the text for the caller to fill.
     */
    public String FRIENDS_TITLE = "Friends (%numOfFriends%)";
    public String FRIENDS_USER_IN_DASHBOARD = "In the dashboard";
    public String FRIENDS_USER_OFFLINE = "Offline";
    /**
     * The <b> tags belong to the text itself, so each translation carries its own markup around
     * %username%.
     */
    public String ROOM_HOSTED_BY = "hosted by <b>%username%</b>";
}
