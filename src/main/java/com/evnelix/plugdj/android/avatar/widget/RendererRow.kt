/*
 * Keeps a fixed number of sprite slots for one row and draws them left to right at the row's top
 * offset and scale. Empty slots still take up a cell, so every sprite keeps its column position.
 */
package com.evnelix.plugdj.android.avatar.widget

import android.graphics.Canvas
import android.graphics.Matrix

class RendererRow(val count: Int, private val scale: Float, private val cellSize: Int, private val top: Int, private val matrix: Matrix) {
    val renderers = arrayOfNulls<AvatarSprite>(count)

    fun setRenderer(index: Int, renderer: AvatarSprite) {
        renderers[index] = renderer
    }

    fun clearRenderer(index: Int) {
        renderers[index] = null
    }

    /**
     * Clears every slot equal to the sprite, not just the first one.
     */
    fun removeRenderer(columnRenderer: AvatarSprite) {
        var index = 0
        for (r in renderers) {
            if (columnRenderer == r) {
                clearRenderer(index)
            }
            index++
        }
    }

    val hasEmptySlot: Boolean
        get() = renderers.any { it == null }

    fun isSlotEmpty(index: Int) = renderers[index] == null

    fun draw(canvas: Canvas) {
        // Resetting gives an identity matrix, so translations from earlier draws do not build up.
        matrix.reset()
        canvas.setMatrix(matrix)

        // Center the row horizontally, starting one cell to the left of the first slot
        val width = (cellSize * scale).toInt() * renderers.size
        // Example: cellSize 40, scale 1.5, 3 slots gives 60px cells and a width of 180. On a 480px
        // canvas this gives x = (480-180)/2 - 60 = 90.
        canvas.translate((canvas.width - width) / 2 - cellSize * scale, top * 1.0f)
        for (renderer in renderers) {
            renderer?.drawFrame(canvas, scale)
            // The canvas advances for empty slots too, so the columns stay aligned.
            canvas.translate(cellSize * scale, 0.0f)
        }
    }
}
