/*
 * Pairs avatar names and a type with a file, and checks that the file exists.
 */
package com.evnelix.plugdj.android.avatar

import java.io.File

class AvatarItem(val name: String, val rawName: String, val file: File, val type: AvatarType) {
    fun hasFile() = file.exists()
}
