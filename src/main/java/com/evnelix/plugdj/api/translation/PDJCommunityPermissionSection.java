/*
 * Holds the set-permissions screen title and one label per permission, fifteen labels in all, each
 * a public, non-final string. The four role labels come first, followed by chat, community text,
 * wait list and moderation rights.
 */
package com.evnelix.plugdj.api.translation;

public final class PDJCommunityPermissionSection extends Section {

    public String TITLE = "Set Permissions";
    public String MANAGE_CO_HOSTS_TEXT = "Add/Remove Co-Hosts";
    public String MANAGE_MANAGERS_TEXT = "Add/Remove Managers";
    public String MANAGE_BOUNCERS_TEXT = "Add/Remove Bouncers";
    public String MANAGE_RDJ_TEXT = "Add/Remove Resident DJs";
    public String DELETE_CHAT_TEXT = "Delete Chat";
    public String EDIT_NAME_TEXT = "Edit Name";
    public String EDIT_DESC_TEXT = "Edit Description";
    public String EDIT_WELCOME_MESSAGE_TEXT = "Edit Welcome Message";
    /**
     * This label reads "DJs" rather than a role name because it covers wait list members, not
     * staff roles like the four entries above.
     */
    public String MANAGE_WAIT_LIST_TEXT = "Add/Remove DJs";
    public String LOCK_OR_UNLOCK_WAIT_LIST_TEXT = "Lock/Unlock DJ Wait List";
    public String TOGGLE_DJ_CYCLE_TEXT = "Toggle DJ Cycle On/Off";
    public String JOIN_LOCKED_WAIT_LIST_TEXT = "Join Locked Wait List";
    public String FORCE_SKIP_TEXT = "Force Skip";
    public String BAN_PEOPLE_TEXT = "Ban People";
    /**
     * Banning and unbanning have separate labels, so each permission can be shown and toggled on
     * its own.
     */
    public String UNBAN_PEOPLE_TEXT = "Unban People";
}
