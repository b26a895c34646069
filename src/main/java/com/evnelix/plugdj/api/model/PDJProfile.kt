/*
 * Groups a profile's avatar URI, history entries, string join date and user.
 */
package com.evnelix.plugdj.api.model

import java.net.URI

@Suppress("unused")
class PDJProfile internal constructor(val avatar_path: URI, val history: List<PDJHistory>, val join_date: JoinDate, val user: PDJProfileUser) {
    class JoinDate(val day: String, val month: String, val year: String)
}
