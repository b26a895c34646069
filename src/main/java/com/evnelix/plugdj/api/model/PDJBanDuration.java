package com.evnelix.plugdj.api.model;

import com.google.gson.annotations.SerializedName;

/**
 * Ban lengths, which Gson reads and writes as the one-letter codes h, d and f.
 */
public enum PDJBanDuration {

    @SerializedName("h")
    HOUR,

    @SerializedName("d")
    DAY,

    @SerializedName("f")
    FOREVER

}
