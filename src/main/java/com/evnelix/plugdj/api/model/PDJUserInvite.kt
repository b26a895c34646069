/*
 * Models a user entry in an invite, adding the invite time and a status code where 1 means online,
 * and renders the user's silver, sub and global role flags as HTML. The color property and the
 * formatted username both start from a default color, apply the silver/sub choice, then let a
 * global role replace it, so role wins over subscription. Invites compare equal, and hash, by id
 * alone.
 */
package com.evnelix.plugdj.api.model

import java.util.Date

class PDJUserInvite(avatarID: String, gRole: PDJGlobalRole, id: Int, joined: Date,
                    sub: Int, username: String,
                    val timestamp: Date, val status: Int)
    : PDJUser(avatarID, null, gRole, false, id, joined, null, 0,
        false, null, sub, username) {

    /**
     * Example: silver with sub 1 gives "#c1973b", but role ADMIN then replaces it with "#42a5dc";
     * not silver with role NONE keeps the grey default.
     */
    override val colorAsHtmlColor: String get() {
        var color = "#777f92"
        if (this.silver) {
            color = if (this.sub == 1)
                "#c1973b"
            else
                "#8391ae"
        }
        if (this.gRole != PDJGlobalRole.NONE) {
            when(this.gRole) {
                PDJGlobalRole.SITE_MODERATOR -> color = "#e74c3c"
                PDJGlobalRole.BRAND_AMBASSADOR -> color = "#89be6c"
                PDJGlobalRole.PROMOTER -> color = "#1abc9c"
                PDJGlobalRole.PLOT -> color = "#e67e22"
                PDJGlobalRole.ADMIN -> color = "#42a5dc"
                else -> {}
            }
        }
        return color
    }

    fun isOnline(): Boolean {
        return status == 1
    }

    /**
     * Returns role and subscription icons followed by the colored, escaped name; a silver admin
     * gets only the admin icon. Unlike colorAsHtmlColor, any sub other than 0 picks gold, and the
     * default is white. Example: silver, sub 2, role NONE gives "<img src='sub'>  <font
     * color='#c1973b'>name</font>", with two spaces.
     */
    fun getFormatedUsername(): String {
        var color = "#FFFFFF"
        val stringBuilder = StringBuilder()
        if (this.silver && this.gRole != PDJGlobalRole.ADMIN) {
            if (this.sub == 0) {
                stringBuilder.append("<img src='silversub'> ")
            } else {
                stringBuilder.append("<img src='sub'> ")
                color = "#c1973b"
            }
        }
        if (this.gRole != PDJGlobalRole.NONE) {
            when(this.gRole) {
                PDJGlobalRole.SITE_MODERATOR -> {
                    stringBuilder.append("<img src='moderator'> ")
                    color = "#e74c3c"
                }
                PDJGlobalRole.BRAND_AMBASSADOR -> {
                    stringBuilder.append("<img src='ba'> ")
                    color = "#89be6c"
                }
                PDJGlobalRole.PROMOTER -> {
                    stringBuilder.append("<img src='promoter'> ")
                    color = "#1abc9c"
                }
                PDJGlobalRole.PLOT -> {
                    stringBuilder.append("<img src='plot'> ")
                    color = "#e67e22"
                }
                PDJGlobalRole.ADMIN -> {
                    stringBuilder.append("<img src='admin'> ")
                    color = "#42a5dc"
                }
                else -> {}
            }
        }
        // The username is escaped because it is placed inside HTML markup; "a<b" becomes "a&lt;b".
        stringBuilder.append(" <font color='")
                .append(color).append("'>")
                .append(escapeHtml(this.username ?: ""))
                .append("</font>")
        return stringBuilder.toString()
    }

    /**
     * Works one character at a time, so input already containing "&amp;" is escaped again to
     * "&amp;amp;".
     */
    private fun escapeHtml(text: String): String {
        val out = StringBuilder(text.length)
        for (c in text) {
            when (c) {
                '&' -> out.append("&amp;")
                '<' -> out.append("&lt;")
                '>' -> out.append("&gt;")
                '"' -> out.append("&quot;")
                '\'' -> out.append("&#39;")
                else -> out.append(c)
            }
        }
        return out.toString()
    }

    /**
     * Two invites with the same id are equal whatever their other fields; hashCode returns id so
     * equal invites hash alike.
     */
    override fun equals(other: Any?): Boolean {
        if (other is PDJUserInvite) {
            return (this.id == other.id)
        }
        return super.equals(other)
    }

    override fun hashCode(): Int = id
}
