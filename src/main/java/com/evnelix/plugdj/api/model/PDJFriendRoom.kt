/*
 * A friend's room: id and name may be null, the slug may not.
 */
package com.evnelix.plugdj.api.model

class PDJFriendRoom(val id: Int?, val name: String?, val slug: String)
