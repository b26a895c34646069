/*
 * Holds the English texts of the friends screen, its search and its removal dialog; %query%,
 * %username% and %joinedDate% are left for the caller to fill.
 */
package com.evnelix.plugdj.api.translation;

public final class PDJFriendsSection extends Section {

    public String ACTIVITY_TITLE = "My Friends";
    public String FRIEND_NO_INVITES = "You have no friend requests.";
    public String FRIEND_SEARCH_NO_RESULTS = "No friends match \"%query%\".";
    public String FRIEND_REMOVAL_DIALOG_TITLE = "Remove friend";
    public String FRIEND_REMOVAL_DIALOG_TEXT = "Do you want to remove %username% from your friends?";
    public String FRIEND_REMOVAL_DIALOG_POSITIVE = "REMOVE";
    public String FRIEND_REMOVAL_DIALOG_NEUTRAL = "CANCEL";
    public String JOINED_DATE = "Joined %joinedDate%";
    /**
     * A date pattern made of month, day and year letters, not display text.
     */
    public String JOINED_DATE_FORMAT = "MMM d, yyyy";
}
