/*
 * Immutable record of one badge: name, type, sort order, count and file.
 */
package com.evnelix.plugdj.android.badge

import java.io.File

class Badge(val name: String, val type: String, val sortOrder: Int, val count: Int, val file: File)
