/*
 * Friend-join event that returns the user it was built with.
 */
package com.evnelix.plugdj.android.extension.api.impl

import com.evnelix.plugdj.api.event.PDJFriendJoin

class FriendJoinImpl(private val user: com.evnelix.plugdj.api.PDJUser) : PDJFriendJoin {
    override fun getUser() = user
}
