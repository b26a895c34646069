/*
 * Room metadata filled by Gson, with the JSON key favorite mapped onto isFavorite.
 */
package com.evnelix.plugdj.api.model

import com.google.gson.annotations.SerializedName

@Suppress("unused")
class PDJRoomMeta internal constructor() {
    var description: String? = null
    var guests = 0
    var hostID = 0
    /**
     * Reading hostName, name or slug before they are assigned throws.
     */
    lateinit var hostName: String
    @SerializedName("favorite")
    var isFavorite = false
    lateinit var name: String
    var population = 0
    lateinit var slug: String
    var welcome: String? = null
    /**
     * Both start at -1 until assigned.
     */
    var id = -1
    var minChatLevel = -1
}
