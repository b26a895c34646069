package com.evnelix.plugdj.api.model;

import com.google.gson.annotations.SerializedName;

/**
 * Media source types; Gson uses the string form of each numeric type, so YOUTUBE is read and
 * written as "1".
 */
public enum PDJMediaType {

    @SerializedName("1")
    YOUTUBE(1),

    @SerializedName("2")
    SOUNDCLOUD(2);

    private final int type;

    PDJMediaType(int type) {

        this.type = type;

    }

    public final int getType() {

        return type;

    }

}
