/*
 * Holds a user's profile fields, copied from the constructor parameters in init, and serializes
 * itself through JsonConvertible.toJson. The display color is parsed from colorAsHtmlColor, which
 * throws here, so a subclass must override it before color is read.
 */
package com.evnelix.plugdj.api.model

import android.graphics.Color
import com.evnelix.plugdj.utils.JsonConvertible
import java.util.Date

open class PDJUser(avatarID: String?, badge: String?, gRole: PDJGlobalRole, guest: Boolean, id: Int, joined: Date?, language: String?, level: Int, silver: Boolean, slug: String?, sub: Int, username: String?) : JsonConvertible {

    var avatarID: String? = null
    var badge: String? = null
    var gRole: PDJGlobalRole = PDJGlobalRole.NONE
        get() = if (field == null && isGuest) PDJGlobalRole.NONE else field
    var guest: Boolean = false
    var id: Int = 0
    val joined: Date?
    var language: String? = null
    var level: Int = 0
    var silver: Boolean = false
    var slug: String? = null
    var sub: Int = 0
    var username: String? = null

    val isGuest: Boolean
        get() = guest

    val isSilver: Boolean
        get() = silver

    override fun toJson(): String {
        return JsonConvertible.toJson(this)
    }

    open val colorAsHtmlColor: String
        get() = throw NotImplementedError()

    /**
     * Color.parseColor turns an HTML color string into an ARGB int, for example "#FF0000" gives
     * opaque red, and throws on unrecognised strings.
     */
    val color: Int
        get() = Color.parseColor(colorAsHtmlColor)

    /**
     * The property initializers run before this block, so these assignments replace their
     * defaults; joined, a val, is assigned only here.
     */
    init {
        this.avatarID = avatarID
        this.badge = badge
        this.gRole = gRole
        this.guest = guest
        this.id = id
        this.joined = joined
        this.language = language
        this.level = level
        this.silver = silver
        this.slug = slug
        this.sub = sub
        this.username = username
    }
}
