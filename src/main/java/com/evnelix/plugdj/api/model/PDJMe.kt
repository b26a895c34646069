/*
 * Extends the base user with the current user's blurb, pp, xp and settings, and chooses a name
 * colour from silver status, subscription and global role. The role check runs after the silver
 * check, so the role can replace the silver colour.
 */
package com.evnelix.plugdj.api.model

import java.util.Date

class PDJMe(avatarID: String,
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

            var blurb: String,
            var pp: Int,
            var xp: Int,
            val settings: PDJSettings) : PDJUser(avatarID, badge, gRole, guest, id, joined, language, level, silver, slug, sub, username) {

    override val colorAsHtmlColor: String get() {
        var color = "#777f92"
        if (silver) {
            color = if (sub == 1) "#c1973b" else "#8391ae"
        }
        // A silver BRAND_AMBASSADOR ends up #90ad28, not silver's colour; other non-zero roles
        // apart from ADMIN keep whatever colour was set above.
        if (gRole.id != 0) {
            if (gRole === PDJGlobalRole.BRAND_AMBASSADOR) {
                color = "#90ad28"
            } else if (gRole === PDJGlobalRole.ADMIN) {
                color = "#30c7fb"
            }
        }
        return color
    }
}
