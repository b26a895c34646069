/*
 * Identifies an avatar by a category name and an id.
 */
package com.evnelix.plugdj.android.avatar

class PDJAvatarInfo(val category: String, val id: String)
{
}
