/*
 * Groups badges under a category key and name; the list starts empty.
 */
package com.evnelix.plugdj.android.badge

class BadgeCategory(val category: String, val name: String) {
    val badges = ArrayList<Badge>()
}
