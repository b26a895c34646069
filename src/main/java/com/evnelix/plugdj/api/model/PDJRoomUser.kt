package com.evnelix.plugdj.api.model

import com.evnelix.plugdj.PlugDJ
import java.util.Date

class PDJRoomUser(
        avatarID: String,
        badge: String?,
        gRole: PDJGlobalRole,
        guest: Boolean,
        id: Int,
        joined: Date?,
        language: String?,
        level: Int,
        silver: Boolean,
        slug: String?,
        sub: Int,
        username: String?,
        var role: PDJRoomRole):
        PDJUser(avatarID, badge, gRole, guest, id, joined, language, level, silver, slug, sub, username),
        Comparable<PDJRoomUser> {
    /**
     * Two room users are equal when their ids match, whatever their other fields. Other types fall
     * back to the superclass check.
     */
    override fun equals(other: Any?): Boolean {
        if (other is PDJRoomUser) {
            return this.id == other.id
        }
        return super.equals(other)
    }

    override fun hashCode(): Int = id
    /**
     * Later checks overwrite earlier ones. A global role beats a room role, which beats silver or
     * sub status. Only when none apply is the local user told apart from everyone else.
     */
    override val colorAsHtmlColor: String get() {
        var color: String? = null
        if (silver) {
            if (sub == 1)
                color = "#c1973b" // gold
            else
                color = "#8391ae" // silver
        }
        // If we are a rdj, bouncer, or mod, just set us as a mod anyway
        // TODO: Differ between MOD, RDJ, Bouncer
        if (role.id != 0)
            color = "#ac76ff" // mod
        if (gRole != PDJGlobalRole.NONE) {
            when (gRole) {
                PDJGlobalRole.PROMOTER -> color = "#1abc9c" // turq
                PDJGlobalRole.PLOT -> color = "#e67e22" // carrot
                PDJGlobalRole.SITE_MODERATOR -> color = "#e74c3c" // sanguine
                PDJGlobalRole.BRAND_AMBASSADOR -> color = "#89be6c" // amulet
                PDJGlobalRole.ADMIN -> color = "#42a5dc" // curious blue
                else -> {}
            }
        }
        if (color == null) {
            // Own color for ourselves, default color for everyone else
            val myID = PlugDJ.getInstance().me.id
            color = if (myID == this.id) "#ffdd6f" else "#777f92"
        }
        return color
    }
    fun getChatRoles(): String {
        // Setup our HTML string
        val roles = StringBuilder()
        // Show our subscriber status
        if (silver && gRole != PDJGlobalRole.ADMIN) { // Don't show the subscriber badge if we are admin
            // A sub of 0 gets the silver badge and any other value gets the gold one.
            if (sub == 0) {
                // They are a silver subscriber
                roles.append("<img src='silversub'> ")
            } else {
                // They are a gold subscriber
                roles.append("<img src='sub'> ")
            }
        }
        if (gRole != PDJGlobalRole.NONE) {
            when (gRole) {
                PDJGlobalRole.PROMOTER -> roles.append("<img src='promoter'> ")
                PDJGlobalRole.PLOT -> roles.append("<img src='plot'> ")
                PDJGlobalRole.SITE_MODERATOR -> roles.append("<img src='moderator'> ")
                PDJGlobalRole.BRAND_AMBASSADOR -> roles.append("<img src='ba'> ")
                PDJGlobalRole.ADMIN -> roles.append("<img src='admin'> ")
                else -> {}
            }
        }
        if (role != PDJRoomRole.NONE) {
            if (role == PDJRoomRole.RDJ)
                roles.append("<img src='rdj'> ")
            else if (role == PDJRoomRole.BOUNCER)
                roles.append("<img src='bouncer'> ")
            else if (role == PDJRoomRole.MANAGER)
                roles.append("<img src='manager'> ")
            else if (role == PDJRoomRole.CO_HOST || role == PDJRoomRole.HOST)
                roles.append("<img src='host'> ") // TODO: Differentiate between CO_HOST and HOST
        }
        // Always ends with a trailing space, even when no badge was added.
        roles.append(" ")
        return roles.toString()
    }
    /**
     * A negative result sorts this user first. Higher room role ids come first, e.g. role id 3
     * against 1 gives -1. The blocks below can overwrite the score, so the last block that applies
     * decides the result.
     */
    override fun compareTo(other: PDJRoomUser): Int {
        var score: Int
        // Compare room roles (mod, etc)
        if (role.id < other.role.id) score = 1
        else if (role == other.role) {
            // If they are the same role sort by name
            val name1 = username?.toLowerCase() ?: ""
            val name2 = other.username?.toLowerCase() ?: ""
            score = name1.compareTo(name2)
        } else score = -1

        // Compare global roles (PROMOTER, etc)
        if ((!(gRole.id >= PDJGlobalRole.SITE_MODERATOR.id) || !(other.gRole.id >= PDJGlobalRole.SITE_MODERATOR.id)) // If we are mod or higher, we don't care what we are, we are maximum status
                && !(role != PDJRoomRole.NONE) && !(other.role != PDJRoomRole.NONE)) { // If we are a room pleb then continue!

            // Compare room level roles (subscribers, silvers, etc)
            if (!(sub == 1) && !(other.sub == 1)) {
                // Compare room level roles (normal silvers)
                if (isSilver || other.isSilver) {
                    // Boolean comparison treats false as less than true, so the silver user sorts
                    // first.
                    if (isSilver < other.isSilver) {
                        // If we are just a normal pleb then other takes some cake!
                        score = 1
                    } else if (isSilver == other.isSilver) {
                        // If they are a normal silver too then do standard alphabetical sorting
                        val name1 = this.username?.toLowerCase() ?: ""
                        val name2 = other.username?.toLowerCase() ?: ""
                        score = name1.compareTo(name2)
                    } else {
                        // If they are just simply plain jane pleb status then step back!
                        score = -1
                    }
                }
            } else if (sub < other.sub) {
                // If we are just a normal pleb then other takes some cake!
                score = 1
            } else if (sub == other.sub) {
                // If they are a normal sub too then do standard alphabetical sorting
                val name1 = this.username?.toLowerCase() ?: ""
                val name2 = other.username?.toLowerCase() ?: ""
                score = name1.compareTo(name2)
            } else {
                // If they are just simply plain jane pleb status then step back!
                score = -1
            }
        }


        // Compare roles and sort by name
        if (gRole.id >= PDJGlobalRole.SITE_MODERATOR.id || other.gRole.id >= PDJGlobalRole.SITE_MODERATOR.id) {
            if (gRole.id < other.gRole.id) score = 1
            else if (gRole == other.gRole) {
                // If they are the same role sort by name
                val name1 = this.username?.toLowerCase() ?: ""
                val name2 = other.username?.toLowerCase() ?: ""
                score = name1.compareTo(name2)
            } else score = -1
        }

        return score
    }
    /**
     * Prints the JSON form.
     */
    override fun toString(): String { return toJson() }

    companion object {
        @JvmStatic
        fun create(json: String): PDJRoomUser {
            return PlugDJ.gson.fromJson(json, PDJRoomUser::class.java)
        }
        @JvmStatic
        fun create(user: PDJUser): PDJRoomUser {
            // An instance that is already a room user is returned as is. Otherwise a copy is made
            // with no room role, and a null avatarID throws.
            return if (user is PDJRoomUser) user
                    else PDJRoomUser(
                    user.avatarID!!,
                    user.badge,
                    user.gRole,
                    user.guest,
                    user.id,
                    user.joined,
                    user.language,
                    user.level,
                    user.silver,
                    user.slug,
                    user.sub,
                    user.username,
                    PDJRoomRole.NONE
            )
        }

    }
}
