/*
 * Carries the room state given at construction as a PDJRoomJoin event, unchanged.
 */
package com.evnelix.plugdj.android.extension.api.impl

import com.evnelix.plugdj.api.PDJRoomState
import com.evnelix.plugdj.api.event.PDJRoomJoin

class RoomJoin(private val state: PDJRoomState) : PDJRoomJoin {
    override fun getRoomState() = state
}
