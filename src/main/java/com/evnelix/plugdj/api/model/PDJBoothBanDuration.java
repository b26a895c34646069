package com.evnelix.plugdj.api.model;

import com.google.gson.annotations.SerializedName;

/**
 * Booth ban lengths, which Gson reads and writes as the one-letter codes s, m, l and f.
 */
public enum PDJBoothBanDuration {

    @SerializedName("s")
    SHORT,

    @SerializedName("m")
    MEDIUM,

    @SerializedName("l")
    LONG,

    @SerializedName("f")
    FOREVER

}
