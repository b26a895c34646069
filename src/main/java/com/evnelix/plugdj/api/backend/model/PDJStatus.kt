/*
 * Lists the statuses the backend can report. Gson maps each JSON string to a constant through its
 * SerializedName, so "ban" becomes Banned and "cantRemovePlayingPlaylist" becomes
 * CannotRemovePlayingPlaylist.
 */
package com.evnelix.plugdj.api.backend.model

import com.google.gson.annotations.SerializedName

/**
 * Contains values for handling statuses returned from
 * backend requests
 */
public enum class PDJStatus {
    @SerializedName("ok")
    OK,
    @SerializedName("alreadyGuest")
    AlreadyGuest,
    @SerializedName("forbidden")
    Forbidden,
    @SerializedName("badLogin")
    BadLogin,
    @SerializedName("notFound")
    NotFound,
    @SerializedName("ban")
    Banned,
    @SerializedName("boothLocked")
    BoothLocked,
    @SerializedName("notAuthorized")
    NotAuthorized,
    @SerializedName("permissionError")
    PermissionError,
    @SerializedName("requestError")
    RequestError,
    @SerializedName("csrfTokenExpired")
    CSRFTokenExpired,
    @SerializedName("noValidPlaylist")
    NoValidPlaylist,
    @SerializedName("cantRemovePlayingPlaylist")
    CannotRemovePlayingPlaylist,
    @SerializedName("maintenanceMode")
    MaintenanceMode,
    @SerializedName("roomCapacity")
    RoomCapacity,
    @SerializedName("csrfTokenInvalid")
    CSRFTokenInvalid,
    /**
     * Unknown has no JSON name and serves as the default status in ApiResponse.
     */
    Unknown;

    companion object{
         /**
          * getStatus is a JvmStatic entry point for Java callers and returns whatever parse
          * returns.
          */
         @JvmStatic
        fun getStatus(status:String):PDJStatus{
             return parse(status)
         }

        fun parse(status:String):PDJStatus{

            return Unknown
        }
    }
}
