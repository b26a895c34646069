/*
 * Ban reasons, each tied to a numeric type code from 1 to 5.
 */
package com.evnelix.plugdj.api.model

import com.google.gson.annotations.SerializedName

enum class PDJBanReason (val type: Int){

    /**
     * Gson maps each constant to its code in string form.
     */
    @SerializedName("1")
    SPAMMING_OR_TROLLING(1),

    @SerializedName("2")
    VERBAL_ABUSE_OR_OFFENSIVE_LANGUAGE(2),

    @SerializedName("3")
    PLAYING_OFFENSIVE_VIDEOS_OR_SONGS(3),

    @SerializedName("4")
    REPEATEDLY_PLAYING_INAPPROPRIATE_GENRE(4),

    @SerializedName("5")
    NEGATIVE_ATTITUDE(5);

    companion object {
        @JvmStatic
        fun getBanReasonByTypeId(id: Int): PDJBanReason?
        {
            // Linear search by code; returns null when nothing matches, e.g. 6.
            return values().firstOrNull { it.type == id }
        }
    }
}
