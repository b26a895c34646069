package com.evnelix.plugdj.api.model

import java.util.ArrayList

class RoomUserList() : ArrayList<PDJRoomUser>() {

	/**
	 * ArrayList.addAll does not call add, so duplicate ids here are kept.
	 */
	constructor(collection: Collection<PDJRoomUser>) : this() {
		addAll(collection)
	}

	// Replaces an existing entry with the same user id
	@Synchronized override fun add(element: PDJRoomUser): Boolean {
		if (contains(element)) {
			// Removal by id only runs when contains, which uses PDJRoomUser equality, reports a
			// match.
			find { other -> other.id == element.id }?.let { remove(it) }
		}
		return super.add(element)
	}

	/**
	 * The usernames offered after "@" in the chat box; users without a name are left out.
	 */
	fun getAutoCompleteUsernames(): List<String> = mapNotNull { it.username }

}
