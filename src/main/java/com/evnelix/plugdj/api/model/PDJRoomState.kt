/*
 * Keeps the live state of one room: booth, grab and vote maps, mutes, playback, role, and the user
 * and staff lists. Lookups and counts are derived from this state on each call. When getUser is
 * asked for the PlugDJ instance's own id and finds no match, it builds that entry from `me` with
 * the current role and adds it to users. toRoom flattens meta and the current media into a PDJRoom
 * summary.
 */
package com.evnelix.plugdj.api.model

import com.evnelix.plugdj.PlugDJ
import java.util.concurrent.ConcurrentHashMap

class PDJRoomState(
        val booth: PDJRoomBooth,
        val grabs: Map<Int, Int>,
        var meta: PDJRoomMeta,
        val mutes: ConcurrentHashMap<Int, Long>,
        var playback: PDJPlayback?,
        var role: PDJRoomRole = PDJRoomRole.NONE,
        users: RoomUserList,
        var staff: MutableList<PDJRoomUser>,
        val votes: Map<Int, Int>) {

    /**
     * Only the getter is synchronized, so iterating or adding to the returned list happens outside
     * that lock.
     */
    @get:Synchronized var users = users

    var isReady = false

    /**
     * Empty state, with no playback and role NONE.
     */
    @Suppress("unused")
    constructor() : this(PDJRoomBooth(),
            emptyMap(),
            PDJRoomMeta(),
            ConcurrentHashMap(),
            null,
            PDJRoomRole.NONE,
            RoomUserList(),
            mutableListOf(),
            emptyMap())

    fun getUser(id: Int): PDJRoomUser? {
        for (user in users)
            if (user.id == id) return user
        // We are not in the user list yet, so add ourselves
        if (PlugDJ.getInstance().me.id == id) {
            PlugDJ.logDebug("Trying to create me!")
            val me = PlugDJ.getInstance().me
            PlugDJ.logDebug("my grole ${me.gRole}")
            // The !! throws if me.avatarID is null.
            val user = PDJRoomUser(
                    me.avatarID!!,
                    me.badge,
                    me.gRole,
                    me.guest,
                    me.id,
                    me.joined,
                    me.language,
                    me.level,
                    me.isSilver,
                    me.slug,
                    me.sub,
                    me.username,
                    role
            )
            // Adding the entry means later calls find it in the loop instead of creating another.
            users.add(user)
            return user
        }
        return null
    }
    fun getStaffUser(userID: Int): PDJRoomUser? {
        staff?.let { list ->
            for (user in list)
                if (user.id == userID) return user
        }
        return null
    }
    fun getGrabsCount(): Int {
        return grabs.size
    }
    fun getWootsCount(): Int {
        var woots = 0
        // For example, votes {5:1, 7:-1, 9:1} gives 2 woots and 1 meh; any other value counts
        // toward neither.
        for (vote in votes.values) {
            if (vote == 1) woots++
        }
        return woots
    }
    fun getMehsCount(): Int {
        var mehs = 0
        for (vote in votes.values) {
            if (vote == -1) mehs++
        }
        return mehs
    }
    fun getAutoCompleteUsernames(): Array<String> {
        val list = mutableListOf<String>()
        for (user in users) {
            // Null names become "Unknown", so the array has one entry per user.
            val name = user.username ?: "Unknown"
            list.add(name)
        }
        return list.toTypedArray()
    }

    fun toRoom(): PDJRoom {
        // With no playback, a blank placeholder is used, so the title becomes " - ".
        val media = playback?.media ?: PDJMedia("", PDJMediaType.YOUTUBE, 0, "", "", "")
        return PDJRoom(
                -1,
                media.cid,
                "???",
                meta.isFavorite,
                media.format,
                0,
                meta.hostName,
                meta.id,
                media.image,
                media.author + " - " + media.title,
                meta.name,
                false,
                meta.population,
                meta.slug
        )
    }
}
