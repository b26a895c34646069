/*
 * Holds an advance event's playback, current DJ and waiting DJ list as a PDJAdvance, returning
 * each constructor value unchanged.
 */
package com.evnelix.plugdj.android.extension.api.impl

import com.evnelix.plugdj.api.PDJPlayback
import com.evnelix.plugdj.api.event.PDJAdvance

class AdvanceInfo(private val playback: PDJPlayback, private val currentDJ: Int, private val waitingdjs: List<Int>) : PDJAdvance {

    override fun getCurrentDJ() = currentDJ

    override fun getPlayback() = playback

    override fun getWaitingDJs() = waitingdjs
}
