/*
 * Generic Gson envelope holding a response's data, optional meta and status, which stays Unknown
 * when the status is absent.
 */
package com.evnelix.plugdj.api.backend.model

import com.google.gson.annotations.SerializedName

open class ApiResponse <K : Any,V>{
    @SerializedName("data")
    lateinit var data:K

        @SerializedName("meta")
    @JvmField
    var meta:V?=null

    @SerializedName("status")
    var status:PDJStatus=PDJStatus.Unknown


}
