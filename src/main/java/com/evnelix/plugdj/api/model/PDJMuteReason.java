package com.evnelix.plugdj.api.model;

import com.google.gson.annotations.SerializedName;

/**
 * Reasons for a mute; each constant's Gson name is the string form of its numeric reason, so
 * SPAMMING is read and written as "3" and getReason returns 3.
 */
public enum PDJMuteReason {

    @SerializedName("1")
    VIOLATING_COMMUNITY_RULES(1),

    @SerializedName("2")
    VERBAL_ABUSE(2),

    @SerializedName("3")
    SPAMMING(3),

    @SerializedName("4")
    OFFENSIVE_LANGUAGE(4),

    @SerializedName("5")
    NEGATIVE_ATTITUDE(5);

    private final int reason;

    PDJMuteReason(int reason) {

        this.reason = reason;

    }

    public final int getReason() {

        return reason;

    }

}
