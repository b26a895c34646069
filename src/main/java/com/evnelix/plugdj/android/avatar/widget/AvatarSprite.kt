/*
 * Animates one user's avatar by stepping through the bitmaps of its frame sheet and drawing the
 * current one scaled onto a canvas. drawFrame takes the bitmap from nextFrame, which advances the
 * frame index according to the avatar type and walking state. It then draws the bitmap into bounds
 * that are sized from the sheet on first use. The sheet is read and written under a lock, and
 * replacing it discards those bounds.
 */
package com.evnelix.plugdj.android.avatar.widget

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect

import com.evnelix.plugdj.android.avatar.AvatarFrames
import com.evnelix.plugdj.android.avatar.AvatarItem
import com.evnelix.plugdj.android.avatar.AvatarType
import com.evnelix.plugdj.api.model.PDJUser

import java.util.Random

class AvatarSprite(val user: PDJUser, sheet: AvatarFrames?, avatar: AvatarItem, private val paint: Paint, walking: Boolean = false, private var frame: Float = 0f) {
    private var sheetRef: AvatarFrames? = sheet
    private val lock = Any()

    private var bounds: Rect? = null

    var sheet: AvatarFrames?
        get() {
            synchronized(lock) { return sheetRef }
        }
        set(sheet) {
            synchronized(lock) {
                bounds = null
                sheetRef = sheet
            }
        }


    var avatar: AvatarItem = avatar
    var walking = walking
        set(value) {
            field = value
            // Walking frames start at index 4 and idle frames start at 0.
            frame = if (value) 4f else 0f
        }

    private fun nextFrame(): Bitmap {
        val result: Bitmap = sheet!!.frames[frame.toInt()]
        if (avatar.type == AvatarType.NORMAL) {

            // Normal avatars loop from 4 to 23 while walking. When idle they rest at 0, leave it
            // with a 1-in-25 chance per call, then step through 1, 2 and 3 and return to 0.
            if (walking && frame == 23f) {
                frame = 4f
            } else if (walking) {
                frame += 1f
            } else if (!walking && frame == 3f) {
                frame = 0f
            } else if (!walking && frame < 1) {
                if (random.nextInt(25) == 0) frame += 1f
            } else if (!walking && frame >= 1) {
                frame += 1f
            }
        } else if (avatar.type == AvatarType.DJ) {
            // DJ avatars loop from 0 to 19; other types keep their current frame.
            frame = when (frame) {
                19f -> 0f
                else -> frame + 1f
            }
        }
        return result
    }

    fun drawFrame(canvas: Canvas, f: Float) {
        if (sheet == null) return

        // Thread.interrupted also clears the interrupt flag when it skips the draw.
        if (Thread.interrupted()) {
            return
        }

        val frame = nextFrame()
        // The size is fixed by the f of the first call after a sheet is set: delay 200, duration
        // 300 and f 1.1 give 220 by 330.
        if (bounds == null) {
            val w = (sheet!!.delay * f).toInt()
            val h = (sheet!!.duration * f).toInt()
            bounds = Rect(0, 0, w, h)
        }
        canvas.drawBitmap(frame, null, bounds!!, paint)
    }

    companion object {
        private val random = Random()
    }
}
