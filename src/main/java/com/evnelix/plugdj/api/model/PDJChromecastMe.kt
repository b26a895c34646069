/*
 * Copies the current user's id, name, subscription, guest flag and global role id into a "me"
 * model, plus the PlugDJ client's last activity time.
 */
package com.evnelix.plugdj.api.model

import com.evnelix.plugdj.PlugDJ

class PDJChromecastMe(me: PDJMe, pdj: PlugDJ) : PDJChromecastModel("me") {

    val username: String?
    val userId: Int
    val sub: Int
    val guest: Boolean
    val gRole: Int
    val timeDifference: Long

    init {
        this.gRole = me.gRole.id

        this.username = me.username
        this.userId = me.id
        this.sub = me.sub
        this.guest = me.guest
        // Stores lastActivityTime exactly as read, with no subtraction applied.
        this.timeDifference = pdj.lastActivityTime
    }


}
