package com.evnelix.plugdj.api.model;

import com.google.gson.annotations.SerializedName;

/**
 * Mute lengths, which Gson reads and writes as o, s, m and l; getLenght returns 0, 900, 1800 and
 * 2700 for these.
 */
public enum PDJMuteDuration {

    @SerializedName("o")
    UNMUTE(0),
    @SerializedName("s")
    SHORT(15 * 60),
    @SerializedName("m")
    MEDIUM(30 * 60),
    @SerializedName("l")
    LONG(45 * 60);

    private final long lenght;

    PDJMuteDuration(long lenght) {

        this.lenght = lenght;

    }

    public final long getLenght() {

        return lenght;

    }

}
