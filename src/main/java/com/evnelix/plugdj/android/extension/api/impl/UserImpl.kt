/*
 * Adapts a room user model to the user interface, forwarding fields and reducing roles to their
 * ids.
 */
package com.evnelix.plugdj.android.extension.api.impl

import com.evnelix.plugdj.api.model.PDJRoomUser

import java.util.Date

class UserImpl(private val roomUser: PDJRoomUser) : com.evnelix.plugdj.api.PDJUser {
    override fun getAvatarId() = roomUser.avatarID

    override fun getBadge() = roomUser.badge

    override fun getGlobalRoleId() = roomUser.gRole.id

    override fun getId() = roomUser.id

    override fun getJoinedDate(): Date? = roomUser.joined

    override fun getLanguage() = roomUser.language

    override fun getLevel() = roomUser.level

    override fun getRoleId() = roomUser.role.id

    override fun isSilver() = roomUser.isSilver

    /**
     * Requires both flags: a user with sub 1 who is not silver yields false.
     */
    override fun isSubscriber() = isSilver() && roomUser.sub == 1

    override fun getUsername() = roomUser.username
}
