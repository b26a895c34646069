/*
 * Ignored-user record whose equality and hash use only the id, ignoring username.
 */
package com.evnelix.plugdj.api.model

class IgnoredUser(val id: Int, val username: String){
    override fun equals(other: Any?): Boolean {
        return when(other){
            is IgnoredUser -> other.id == id
            else -> super.equals(other)
        }
    }

    override fun hashCode(): Int = id
}
