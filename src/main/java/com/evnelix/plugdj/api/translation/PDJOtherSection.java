/*
 * Holds English default texts in public, non-final fields, grouped as chat action lines, role
 * names, session and friend notices, push notifications, and guest and share texts. Each field's
 * initializer is only its starting value, and no field is filled or formatted here.
 */
package com.evnelix.plugdj.api.translation;

/**
 * Texts with no screen of their own: chat action lines (shown after the moderator's name), role
 * names, notifications, dialogs and share texts. Tokens such as %username% are replaced by the
 * callers.
 */
public final class PDJOtherSection extends Section {

    /**
     * The ban, booth-ban and mute lines carry the length in the text itself, one field per length:
     * three ban lengths, four booth-ban lengths and three mute lengths.
     */
    public String BAN_CHAT_NOTIFICATION_ONE_HOUR = "banned %username% for one hour.";
    public String BAN_CHAT_NOTIFICATION_ONE_DAY = "banned %username% for one day.";
    public String BAN_CHAT_NOTIFICATION_FOREVER = "banned %username% forever.";
    public String BOOTH_BAN_CHAT_NOTIFICATION_15MIN = "banned %username% from the booth for 15 minutes.";
    public String BOOTH_BAN_CHAT_NOTIFICATION_HOUR = "banned %username% from the booth for one hour.";
    public String BOOTH_BAN_CHAT_NOTIFICATION_DAY = "banned %username% from the booth for one day.";
    public String BOOTH_BAN_CHAT_NOTIFICATION_FOREVER = "banned %username% from the booth forever.";
    public String MUTE_CHAT_NOTIFICATION_15MIN = "muted %username% for 15 minutes.";
    public String MUTE_CHAT_NOTIFICATION_30MIN = "muted %username% for 30 minutes.";
    public String MUTE_CHAT_NOTIFICATION_45MIN = "muted %username% for 45 minutes.";
    /**
     * %old% and %new% are the wait-list positions before and after the move.
     */
    public String DJ_MOVED_CHAT_NOTIFICATION = "moved %username% from position %old% to %new% in the wait list.";
    public String DJ_ADD_CHAT_NOTIFICATION = "added %username% to the wait list.";
    public String DJ_BOOTH_ADD_CHAT_NOTIFICATION = "added %username% to the DJ booth.";
    public String DJ_REMOVED_CHAT_NOTIFICATION = "removed %username% from the wait list.";
    public String DJ_BOOTH_REMOVED_CHAT_NOTIFICATION = "removed %username% from the DJ booth.";
    public String DJ_CYCLE_ENABLED_CHAT_NOTIFICATION = "enabled DJ cycle.";
    public String DJ_CYCLE_DISABLED_CHAT_NOTIFICATION = "disabled DJ cycle.";
    public String DJ_LIST_UNLOCKED_CHAT_NOTIFICATION = "unlocked the wait list.";
    public String DJ_LIST_LOCKED_CHAT_NOTIFICATION = "locked the wait list.";
    public String DJ_LIST_LOCKED_AND_CLEARED_CHAT_NOTIFICATION = "locked and cleared the wait list.";
    /**
     * %level% is the only token here; the line names no user.
     */
    public String MIN_CHAT_LEVEL_CHAT_NOTIFICATION = "set the minimum chat level to %level%.";
    /**
     * These two lines name both users themselves, with %oldUsername% as subject, so unlike the
     * lines above they read as whole sentences.
     */
    public String USERNAME_CHANGED_CHAT_NOTIFICATION = "%oldUsername% is now known as %newUsername%.";
    public String USERNAME_CHANGED_TOS_CHAT_NOTIFICATION = "%oldUsername% was renamed to %newUsername% for breaking the terms of service.";

    /**
     * NONE to HOST use the same names as the PDJRoomRole constants, and ADMIN the same name as a
     * PDJGlobalRole constant; BA has no constant of that name, the global one being
     * BRAND_AMBASSADOR, and SUBSCRIBER matches neither enum.
     */
    public String NONE = "User";
    public String RDJ = "Resident DJ";
    public String BOUNCER = "Bouncer";
    public String MANAGER = "Manager";
    public String CO_HOST = "Co-Host";
    public String HOST = "Host";
    public String BA = "Brand Ambassador";
    public String ADMIN = "Admin";
    public String SUBSCRIBER = "Subscriber";

    /**
     * This is progress text, not a question, unlike the logout dialog text in PDJLeftMenuSection.
     */
    public String DIALOG_LOGOUT_CONTENT = "Logging out...";
    public String MAINTENANCE_MODE = "Maintenance";
    /**
     * Same default as PDJInitSection's MAINTENANCE_MODE_TEXT, but a separate field, so translating
     * one leaves the other as it was.
     */
    public String MAINTENANCE_MODE_TEXT = "We are down for maintenance. Please try again later.";
    public String SESSION_EXPIRED = "Session expired";
    public String SESSION_EXPIRED_TEXT = "You were logged in somewhere else. Please start the app again.";
    public String CHAT_MENTION_NOTIFICATION_TITLE = "New mention";
    public String CHAT_MENTION_NOTIFICATION_TEXT = "%username% mentioned you in the chat.";
    public String FRIEND_INVITATION_SENT_TOAST = "Friend request sent to %username%.";
    public String FRIEND_INVITATION_ACCEPTED_TOAST = "You and %username% are now friends.";
    public String FRIEND_REQUEST_NOTIFICATION_TITLE = "New friend request";
    public String FRIEND_REQUEST_NOTIFICATION_TEXT = "%username% wants to be your friend.";
    public String FRIEND_REQUEST_NOTIFICATION_ACCEPT = "ACCEPT";
    public String FRIEND_REQUEST_NOTIFICATION_IGNORE = "IGNORE";
    /**
     * The mention and friend texts above take %username%; this plural form takes
     * %numOfNewInvitations% instead.
     */
    public String FRIEND_REQUESTS_NOTIFICATION_TITLE = "New friend requests";
    public String FRIEND_REQUESTS_NOTIFICATION_TEXT = "You have %numOfNewInvitations% new friend requests.";

    /**
     * Each push notification is a _TITLE and _TEXT pair: six for days one to six, one for the
     * favorite community and one for the weekend.
     */
    public String PUSH_NOTIFICATIONS_DAY_ONE_TITLE = "Come back";
    public String PUSH_NOTIFICATIONS_DAY_ONE_TEXT = "Your communities are playing music right now.";
    public String PUSH_NOTIFICATIONS_DAY_TWO_TITLE = "Sign up";
    public String PUSH_NOTIFICATIONS_DAY_TWO_TEXT = "Sign up to DJ, chat and make friends.";
    public String PUSH_NOTIFICATIONS_DAY_THREE_TITLE = "Start DJ'ing";
    public String PUSH_NOTIFICATIONS_DAY_THREE_TEXT = "Join the wait list and play your songs to the community.";
    public String PUSH_NOTIFICATIONS_DAY_FOUR_TITLE = "Make friends!";
    public String PUSH_NOTIFICATIONS_DAY_FOUR_TEXT = "Add the people you meet as friends and see where they are.";
    public String PUSH_NOTIFICATIONS_DAY_FIVE_TITLE = "Chat";
    public String PUSH_NOTIFICATIONS_DAY_FIVE_TEXT = "Say hello in the chat of your favorite community.";
    public String PUSH_NOTIFICATIONS_DAY_SIX_TITLE = "Create your first playlist";
    public String PUSH_NOTIFICATIONS_DAY_SIX_TEXT = "Search for your favorite songs and add them to a playlist.";
    public String PUSH_NOTIFICATIONS_FAVORITE_COMMUNITY_TITLE = "Your favorite community";
    public String PUSH_NOTIFICATIONS_FAVORITE_COMMUNITY_TEXT = "Your favorite community is playing music right now.";
    public String PUSH_NOTIFICATIONS_PLUG_INTO_THE_WEEKEND_TITLE = "It's Friday!";
    public String PUSH_NOTIFICATIONS_PLUG_INTO_THE_WEEKEND_TEXT = "Start the weekend with music in your favorite community.";

    /**
     * The guest dialog has three buttons: sign up, log in and a neutral NOT NOW.
     */
    public String GUEST_DIALOG_TITLE = "Join in";
    public String GUEST_DIALOG_SIGNUP = "SIGN UP";
    public String GUEST_DIALOG_LOGIN = "LOG IN";
    public String GUEST_DIALOG_NEUTRAL = "NOT NOW";
    public String SHARE_SOCIAL_TITLE = "Listen to music together";
    public String SHARE_SOCIAL_DESCRIPTION = "Join communities, DJ your songs and chat with others.";
    /**
     * Both share texts carry %link%; the room one also takes %username% and %room%.
     */
    public String SHARE_TEXT_DASHBOARD = "Listen to music with me: %link%";
    public String SHARE_TEXT_ROOM = "%username% invites you to listen in %room%: %link%";
    public String SHARE_DIALOG_TITLE = "Share";
    public String ALERT_USER_NAME_CHANGED_TITLE = "Username changed";
    public String ALERT_USER_NAME_CHANGED_CONTENT = "Your username was changed. You will be reconnected.";
    public String ALERT_USER_NAME_CHANGED_OK = "OK";
}
