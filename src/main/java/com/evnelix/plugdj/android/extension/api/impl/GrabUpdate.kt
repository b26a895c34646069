/*
 * Presents the user given at construction as a PDJGrabUpdate event, returned as is.
 */
package com.evnelix.plugdj.android.extension.api.impl

import com.evnelix.plugdj.api.PDJUser
import com.evnelix.plugdj.api.event.PDJGrabUpdate

class GrabUpdate(private val user: PDJUser) : PDJGrabUpdate {
    override fun getUser() = user
}
