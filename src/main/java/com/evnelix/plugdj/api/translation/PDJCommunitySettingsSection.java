/*
 * Holds English texts for community settings, including the three-button dialog shown when locking
 * the wait list, as public, reassignable strings.
 */
package com.evnelix.plugdj.api.translation;

public final class PDJCommunitySettingsSection extends Section {

    public String WAITLIST_LOCK_DIALOG_TITLE = "Lock Wait List";
    /**
     * Each name gives the button's dialog role, not its effect: the positive button removes all
     * DJs, the negative one only locks, and the neutral one cancels.
     */
    public String WAITLIST_LOCK_DIALOG_NEUTRAL = "CANCEL";
    public String WAITLIST_LOCK_DIALOG_POSITIVE = "REMOVE ALL DJS";
    public String WAITLIST_LOCK_DIALOG_NEGATIVE = "ONLY LOCK";
    public String WAITLIST_LOCK_DIALOG_CONTENT = "Do you want to remove all DJs from the wait list?";
    public String WAITLIST_SETTING = "Wait List";
    public String DJ_CYCLE_SETTING = "DJ Cycle";
    public String CHAT_LEVEL_SETTING = "Chat Level";
}
