/*
 * Tracks the booth's current DJ, its lock and cycle flags, and the ordered wait list of user ids.
 */
package com.evnelix.plugdj.api.model

@Suppress("unused")
class PDJRoomBooth internal constructor() {
    var currentDJ = 0
    var isLocked = false
    var shouldCycle = false
    var waitingDJs = ArrayList<Int>()

    fun isOnWaitList(id: Int): Boolean {
        return waitingDJs.contains(id)
    }

    /**
     * Returns a 1-based position; for example, [7, 3] gives 2 for id 3, and a missing id gives -1.
     */
    fun getWaitListPositionOf(id: Int): Int {
        var position = 1
        for (integer in waitingDJs) {
            if (id == integer) {
                return position
            }
            position++
        }

        return -1
    }
}
