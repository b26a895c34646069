/*
 * Wraps a room state model for the extension API. Booth and meta wrappers are built lazily on
 * first request and then reused. Users are wrapped once at construction, so later changes to the
 * model's user list are not seen. Grabs and votes come back as read-only views of the live model
 * maps.
 */
package com.evnelix.plugdj.android.extension.api.impl

import com.evnelix.plugdj.api.PDJPlayback
import com.evnelix.plugdj.api.PDJRoomState
import com.evnelix.plugdj.api.PDJUser

import java.util.Collections

class RoomStateImpl(private val state: com.evnelix.plugdj.api.model.PDJRoomState) : PDJRoomState {

    /**
     * Created on first getBooth call and reused afterwards, so it keeps the booth present at that
     * moment.
     */
    private val boothCopy: BoothImpl by lazy { BoothImpl(state.booth) }
    private val metaCopy: MetaImpl by lazy { MetaImpl(state.meta) }
    private var playback: com.evnelix.plugdj.api.model.PDJPlayback? = null
    private var playbackCopy: PDJPlayback? = null
    /**
     * Filled only by the init block below.
     */
    private val users: MutableList<PDJUser> = ArrayList()

    init {
        state.users.forEach { user -> users.add(UserImpl(user)) }
    }

    override fun getBooth() = boothCopy

    override fun getGrabs() = Collections.unmodifiableMap(state.grabs)

    override fun getMeta() = metaCopy

    override fun getPlayback(): PDJPlayback? {
        // Rebuild the wrapper only when the underlying playback has changed; no playback gives null
        if (playback != state.playback) {
            playback = state.playback
            playbackCopy = playback?.let { PlaybackImpl(it) }
        }
        return playbackCopy
    }

    override fun getRole() = state.role.id

    /**
     * Returns the internal list itself, not a copy or read-only view.
     */
    override fun getUsers() = users

    override fun getVotes() = Collections.unmodifiableMap(state.votes)
}
