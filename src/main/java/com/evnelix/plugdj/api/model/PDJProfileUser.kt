/*
 * Profile user that passes only badge, role, level, id, fans and username to PDJUser, with null or
 * false for the rest. It adds HTML output: a color per global role and escaped, colored username
 * markup.
 */
package com.evnelix.plugdj.api.model

@Suppress("unused")
class PDJProfileUser(badge: String, gRole: PDJGlobalRole, level: Int,
                                        id: Int, fans: Int, username: String, var blurb: String?) : PDJUser(null, badge,
        gRole, false, id, null, null, level, false, null, fans, username) {

    override val colorAsHtmlColor: String
        get() {
            // NONE and any role not listed here fall through to the grey default below.
            if (gRole != PDJGlobalRole.NONE) {
                when (gRole) {
                    PDJGlobalRole.PROMOTER -> return "#1abc9c"
                    PDJGlobalRole.PLOT -> return "#e67e22"
                    PDJGlobalRole.SITE_MODERATOR -> return "#e74c3c"
                    PDJGlobalRole.BRAND_AMBASSADOR -> return "#89be6c"
                    PDJGlobalRole.ADMIN -> return "#42a5dc"
                    else -> {
                    }
                }
            }
            return "#777f92"
        }

    val formatedUsername: String
        get() {
            val sb = StringBuilder()

            // Only BRAND_AMBASSADOR and ADMIN get an image tag; other roles add nothing.
            if (gRole != PDJGlobalRole.NONE) {
                if (gRole == PDJGlobalRole.BRAND_AMBASSADOR) {
                    sb.append("<img src='ba'> ")
                } else if (gRole == PDJGlobalRole.ADMIN) {
                    sb.append("<img src='admin'> ")
                }
            }

            // White, unless the role is BRAND_AMBASSADOR or ADMIN, which reuse their colors from
            // colorAsHtmlColor.
            var color = "#FFFFFF"

            if (gRole != PDJGlobalRole.NONE) {
                if (gRole == PDJGlobalRole.BRAND_AMBASSADOR) {
                    color = "#89be6c"
                } else if (gRole == PDJGlobalRole.ADMIN) {
                    color = "#42a5dc"
                }
            }

            // Example: an ADMIN named a<b gives "<img src='admin'>  <small><font
            // color='#42a5dc'>a&lt;b</font>", with two spaces from both appends.
            sb.append(" <small><font color='").append(color).append("'>").append(escapeHtml(username)).append("</font>")
            return sb.toString()
        }

    /**
     * Escapes the five HTML-special characters so a username is shown as text, not markup; null
     * input yields the literal "null".
     */
    private fun escapeHtml(text: String?): String {
        if (text == null) return "null"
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
}
