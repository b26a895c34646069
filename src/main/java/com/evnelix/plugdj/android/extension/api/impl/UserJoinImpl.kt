/*
 * User-join event that returns the user it was built with.
 */
package com.evnelix.plugdj.android.extension.api.impl

import com.evnelix.plugdj.api.event.PDJUserJoin

class UserJoinImpl(private val user: com.evnelix.plugdj.api.PDJUser) : PDJUserJoin {
    override fun getUser() = user
}
