/*
 * Holds the dialog titles, five reason labels and four duration labels used by the community ban
 * and booth-ban dialogs, all as public, reassignable strings.
 */
package com.evnelix.plugdj.api.translation;

public final class PDJCommunityBanSection extends Section {

    public String BAN_TITLE = "Ban User";
    public String BOOTH_BAN_TITLE = "Ban User from Booth";
    public String BAN_TYPE_SPAMMING_OT_TROLLING = "Spamming or trolling";
    public String BAN_TYPE_VERBAL_ABUSE_OR_OFFENSIVE_LANGUAGE = "Verbal abuse or offensive language";
    public String BAN_TYPE_PLAYING_OFFENSIVE_VIDEOS_OR_SONGS = "Playing offensive videos/songs";
    public String BAN_TYPE_REPEATEDLY_PLAYING_INAPPROPRIATE_GENRE = "Repeatedly playing inappropriate genre(s)";
    public String BAN_TYPE_NEGATIVE_ATTITUDE = "Negative attitude";
    /**
     * The durations are listed from shortest to longest. Nothing here ties a label to an actual
     * length of time, so any such mapping belongs to the caller.
     */
    public String BAN_DURATION_15MIN = "For 15 minutes";
    public String BAN_DURATION_HOUR = "For one hour";
    public String BAN_DURATION_DAY = "For one day";
    public String BAN_DURATION_FOREVER = "Forever";
}
