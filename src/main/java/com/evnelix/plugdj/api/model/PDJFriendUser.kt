/*
 * Represents a friend as a user together with the room they are in, and renders the name as HTML.
 * colorAsHtmlColor maps the global role to a hex colour, and getFormatedUsername reuses that
 * colour, adds a role icon tag, and wraps the username in a font tag. The icon and colour come
 * from separate when blocks, so a new role needs an entry in both.
 */
package com.evnelix.plugdj.api.model

import java.util.Date

class PDJFriendUser(
        avatarID: String,
        badge: String,
        gRole: PDJGlobalRole,
        silver: Boolean,
        sub: Int,
        joined: Date,
        language: String,
        id: Int,
        guest: Boolean,
        slug: String,
        level: Int,
        username: String,

        var room: PDJFriendRoom) : PDJUser(avatarID, badge, gRole, guest, id, joined, language, level, silver, slug, sub, username) {

    override val colorAsHtmlColor: String get() {
        // Grey fallback used for NONE and for any role not matched below.
        var color = "#777f92"
        if (gRole != PDJGlobalRole.NONE) {
            when (gRole) {
                PDJGlobalRole.PROMOTER -> color = "#1abc9c"
                PDJGlobalRole.PLOT -> color = "#e67e22"
                PDJGlobalRole.SITE_MODERATOR -> color = "#e74c3c"
                PDJGlobalRole.BRAND_AMBASSADOR -> color = "#89be6c"
                PDJGlobalRole.ADMIN -> color = "#42a5dc"
                else -> {}
            }
        }
        return color
    }

    fun isOnline(): Boolean = room != null

    fun getFormatedUsername(ignoreOffline: Boolean): String {
        val s = StringBuilder()
        val color = colorAsHtmlColor

        // Roles without an icon add nothing, so the result then starts with the space before the
        // font tag.
        if (gRole != PDJGlobalRole.NONE) {
            when (gRole) {
                PDJGlobalRole.PROMOTER -> s.append("<img src='promoter'> ")
                PDJGlobalRole.PLOT -> s.append("<img src='plot'> ")
                PDJGlobalRole.SITE_MODERATOR -> s.append("<img src='moderator'> ")
                PDJGlobalRole.BRAND_AMBASSADOR -> s.append("<img src='ba'> ")
                PDJGlobalRole.ADMIN -> s.append("<img src='admin'> ")
                else -> {}
            }
        }

        // An offline friend is drawn in #718691 unless ignoreOffline is true, in which case the
        // role colour is kept.
        val colorLetter = if (!this.isOnline() && !ignoreOffline) "#718691" else color

        // An online ADMIN named x yields "<img src='admin'>  <font color='#42a5dc'>x</font>", with
        // two spaces between the tags.
        return s.append(" <font color='$colorLetter'>").append(username).append("</font>").toString()
    }
}
