/*
 * Holds English default labels for the ban list and its unban confirmation dialog; each field is
 * public and not final.
 */
package com.evnelix.plugdj.api.translation;

public final class PDJBanListSection extends Section {

    public String TITLE = "Bans";
    public String BAN_DURATION_FOREVER = "Forever";
    public String BAN_DURATION_FOR_ONE_DAY = "For one day";
    public String BAN_DURATION_FOR_ONE_HOUR = "For one hour";
    /**
     * The %moderator% token stays literal here; whoever shows this text must replace it.
     */
    public String BANNED_BY = "banned by %moderator%";
    public String UNBAN_DIALOG_TITLE = "Unban";
    public String UNBAN_DIALOG_CONTENT = "Are you sure you want to unban %username%?";
    public String UNBAN_DIALOG_POSITIVE = "UNBAN";
    public String UNBAN_DIALOG_NEGATIVE = "CANCEL";
}
