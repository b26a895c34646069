/*
 * Waitlist event that returns the given list of ids, uncopied.
 */
package com.evnelix.plugdj.android.extension.api.impl

import com.evnelix.plugdj.api.event.PDJWaitlistUpdate

class WaitlistUpdateImpl(private val waitlist: List<Int>) : PDJWaitlistUpdate {
    override fun getWaitingDJs() = waitlist
}
