package com.evnelix.plugdj.api.model

import com.google.gson.annotations.SerializedName

/**
 * A playlist as the backend lists it. The media list is filled locally once the playlist's media
 * have been fetched; until then it is empty while count holds the backend's number.
 */
class PDJPlaylist(val id: Int = 0,
                  var name: String? = null,
                  var count: Int = 0,
                  @SerializedName("active") var isActive: Boolean = false) {

    @Transient
    val mediaList: MutableList<PDJMedia> = ArrayList()

    /**
     * Returns the media with the given id, or null if the local list does not hold it.
     */
    fun getMedia(mediaId: Int): PDJMedia? = mediaList.firstOrNull { it.id == mediaId }
}
