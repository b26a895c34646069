/*
 * Holds the mute dialog title, five reason labels and three duration labels, each a public,
 * reassignable string.
 */
package com.evnelix.plugdj.api.translation;

public final class PDJCommunityMuteSection extends Section {

    public String MUTE_TITLE = "Mute User";
    public String MUTE_TYPE_VIOLATING_COMMUNITY_RULES = "Violating community rules";
    public String MUTE_TYPE_VERBAL_ABUSE = "Verbal abuse or harassment";
    public String MUTE_TYPE_SPAMMING = "Spamming or trolling";
    public String MUTE_TYPE_OFFENSIVE_LANGUAGE = "Offensive language";
    public String MUTE_TYPE_NEGATIVE_ATTITUDE = "Negative attitude";
    /**
     * Mute durations stop at 45 minutes, whereas the ban labels add an hour, a day and forever.
     */
    public String MUTE_DURATION_15MIN = "For 15 minutes";
    public String MUTE_DURATION_30MIN = "For 30 minutes";
    public String MUTE_DURATION_45MIN = "For 45 minutes";
}
