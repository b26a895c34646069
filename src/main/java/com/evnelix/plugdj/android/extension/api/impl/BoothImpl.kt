/*
 * Adapts a room booth model to the booth interface by forwarding each getter to the wrapped model.
 */
package com.evnelix.plugdj.android.extension.api.impl

import com.evnelix.plugdj.api.model.PDJRoomBooth

import java.util.Collections

class BoothImpl(private val booth: PDJRoomBooth) : com.evnelix.plugdj.api.PDJBooth {
    override fun getCurrentDJ() = booth.currentDJ

    override fun isLocked() = booth.isLocked

    override fun shouldCycle() = booth.shouldCycle

    /**
     * The waiting list is a read-only view, so callers see the model's later changes but cannot
     * edit it.
     */
    override fun getWaitingDJs() = Collections.unmodifiableList(booth.waitingDJs)
}
