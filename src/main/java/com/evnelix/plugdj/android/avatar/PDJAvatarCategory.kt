/*
 * Names an avatar category and holds only that name.
 */
package com.evnelix.plugdj.android.avatar

class PDJAvatarCategory(val name: String)
{
}
