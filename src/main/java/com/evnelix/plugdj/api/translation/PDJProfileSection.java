/*
 * Holds default English profile-screen strings, including two date patterns, as overridable public
 * fields.
 */
package com.evnelix.plugdj.api.translation;

public final class PDJProfileSection extends Section {
    public String LEVEL = "LEVEL";
    /**
     * %joinedDate% is left as literal text that this class never fills; JOINED_DATE_FORMAT, in
     * Java date-pattern letters, pads month and day to two digits.
     */
    public String JOINED_DATE = "Joined %joinedDate%";
    public String JOINED_DATE_FORMAT = "MM/dd/yyyy";
    public String RECENTLY_PLAYED_TEXT = "RECENTLY PLAYED";
    public String FRIEND_REMOVAL_DIALOG_TITLE = "Friend Removal";
    public String FRIEND_REMOVAL_DIALOG_TEXT = "Are you sure you want to remove %username% from friends?";
    public String FRIEND_REMOVAL_DIALOG_NEUTRAL = "Cancel";
    public String FRIEND_REMOVAL_DIALOG_POSITIVE = "OK";
    public String ADD_FRIEND_BUTTON_TITLE = "Add Friend";
    public String REMOVE_FRIEND_BUTTON_TITLE = "Remove Friend";
    public String FRIEND_ADD_DIALOG_TITLE = "Add Friend";
    public String FRIEND_ADD_DIALOG_TEXT = "Do you want to send friend request to %username%?";
    public String FRIEND_ADD_DIALOG_NEUTRAL = "Cancel";
    public String FRIEND_ADD_DIALOG_POSITIVE = "OK";
    public String NO_RECENTLY_PLAYED = "Nothing to show here";
    /**
     * Single M and d here drop that padding, and h with a gives a 12-hour clock followed by an
     * AM/PM marker.
     */
    public String RECENTLY_PLAYED_ITEM_DATE_FORMAT = "M/d/yyyy, h:mm:ss a";
}
