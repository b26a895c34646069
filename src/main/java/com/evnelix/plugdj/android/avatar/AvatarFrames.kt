/*
 * Bundles frame bitmaps with delay and duration values; frames is reassignable only inside the
 * class.
 */
package com.evnelix.plugdj.android.avatar

import android.graphics.Bitmap

class AvatarFrames(private val avatar: AvatarItem, frames: Array<Bitmap>, val delay: Int, val duration: Int)
{
    var frames: Array<Bitmap> = frames
        private set
}
