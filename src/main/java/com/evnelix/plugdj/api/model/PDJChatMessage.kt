/*
 * Base chat message holding sender fields, text and a text-or-image type, with a lazily formatted
 * lowercase time.
 */
package com.evnelix.plugdj.api.model

import com.evnelix.plugdj.PlugDJ
import java.text.SimpleDateFormat
import java.util.Date

open class PDJChatMessage(internal final override val rs: PDJRoomState?,
                          override val un: String?,
                          override val uid: Int,
                          override val sub: Int,
                          val message: String,
                          val messageType: Message.Type) : PDJChat() {

    /**
     * Formatted once with PlugDJ.timeFormat on first read, then reused.
     */
    val time : String by lazy{
        SimpleDateFormat(PlugDJ.timeFormat).format(rawTime).toLowerCase()
    }

    class Message(val cid: String,
                  val message: String,
                  val type: Type
    ){
        enum class Type{
            TEXT, IMAGE
        }
    }

    /**
     * Returns a new current Date on every read, so the cached time reflects the first read.
     */
    override val rawTime: Date
        get() = Date()

}
