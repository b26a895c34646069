package com.evnelix.plugdj.api.model

import com.google.gson.annotations.SerializedName

import java.net.URI
import java.util.Date

/**
 * Basic init message with csrf token, webSocketAddress and current time
 */
class PDJInit(

        @SerializedName("c") val csrf: String,
        @SerializedName("s") val webSocketAddress: URI,
        @SerializedName("t") val time: Date)
