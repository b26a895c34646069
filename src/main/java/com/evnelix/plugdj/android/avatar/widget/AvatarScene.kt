/*
 * Lays out avatar sprites in three rows of slots across a fixed scene height and paints them onto
 * a canvas. Callers use prepareSprites and then placeSprite to put a sprite into a random empty
 * slot. drawScene then paints the background, each row, the hovered sprite and the selected
 * sprite, in that order. One Matrix is shared with every row, and each drawing step resets it and
 * sets it on the canvas before translating, so positions are absolute rather than cumulative.
 * clearSprites drops every sprite's sheet, so later draws of those sprites are skipped.
 */
package com.evnelix.plugdj.android.avatar.widget

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.Rect

import com.evnelix.plugdj.PlugDJ
import com.evnelix.plugdj.utils.Utils

import java.util.Random

/**
 * Scene to render sprites
 *
 * Low level rendering
 */
class AvatarScene (context: Context, private val width: Int) {
    private var hovered: AvatarSprite? = null
    private var selected: AvatarSprite? = null
    private var background: Bitmap? = null

    private var padding = 85
    private var firstRowY = 0f
    private var selectedY = 0f

    private val rows = mutableListOf<RendererRow>()
    private val textPaint = Paint()

    private val bitmapPaint = Paint()
    /**
     * Handed to every row, so the rows and this class transform through the same object; reset it
     * before any absolute placement.
     */
    private val matrix = Matrix()

    init {
        // The 85 above is always overwritten here with a density-based value.
        padding = Utils.dpToPx(context, 33.333332f).toInt()
        val sceneHeight = Utils.dpToPx(context, 240f).toInt()
        PlugDJ.logDebug("scene height: $sceneHeight")
        rows.add(RendererRow(getSlotWidth(77), 0.65f, padding, (sceneHeight / 2.88).toInt(), matrix))
        rows.add(RendererRow(getSlotWidth(83), 0.7f, padding, (sceneHeight / 2.571428571428571).toInt(), matrix))
        rows.add(RendererRow(getSlotWidth(98), 0.75f, padding, (sceneHeight / 2.25).toInt(), matrix))

        firstRowY = (sceneHeight / 2.117647058823529).toFloat()
        selectedY = (sceneHeight / 1.674418604651163).toFloat()
        for (row in rows) {
            PlugDJ.logDebug("ROW SIZE: ${row.count}")
        }
        textPaint.color = Color.WHITE
        textPaint.style = android.graphics.Paint.Style.FILL
        textPaint.textSize = 20f
        bitmapPaint.isAntiAlias = true
        bitmapPaint.isFilterBitmap = true
        bitmapPaint.isDither = true
    }

    /**
     * Integer division: a width of 1080 gives 1080 / 77 = 14 for the first row.
     */
    private fun getSlotWidth(i: Int): Int {
        return width / i
    }

    fun getHovered() = hovered

    fun setHovered(sprite: AvatarSprite?) {
        hovered = sprite
    }

    fun getSelected() = selected

    fun setSelected(sprite: AvatarSprite?) {
        selected = sprite
    }

    fun setBackground(bitmap: Bitmap?) {
        background = bitmap
    }

    fun getBitmapPaint() = bitmapPaint

    /**
     * Empty slots are null entries and are skipped, so the list holds only placed sprites.
     */
    fun getAllSprites(): List<AvatarSprite> {
        val result = mutableListOf<AvatarSprite>()
        for (row in rows) {
            for (renderer in row.renderers) {
                if (renderer != null) {
                    result.add(renderer)
                }
            }
        }
        return result
    }

    fun applyMatrix(canvas: Canvas) {
        canvas.setMatrix(matrix)

    }

    fun drawScene(canvas: Canvas) {
        // CLEAR mode ignores the colour and leaves the canvas fully transparent before drawing.
        canvas.drawColor(Color.BLACK, PorterDuff.Mode.CLEAR)
        drawBackground(canvas)


        for (row in rows) {
            row.draw(canvas)
        }

        // Hovered and then selected are drawn after the rows, so they appear over them, with the
        // selected sprite on top.
        drawHovered(canvas, 0.8f)

        drawSelected(canvas, 1.1f)
        // Leaves the canvas untransformed for anything drawn after the scene.
        matrix.reset()
        canvas.setMatrix(matrix)
    }

    private fun drawBackground(canvas: Canvas) {
        val bg = background
        if (bg != null) {
            matrix.reset()
            canvas.setMatrix(matrix)
            val w = canvas.width
            // The bitmap is scaled down on narrow canvases: a 1000x400 bitmap on a 900-pixel-wide
            // canvas becomes 800x320 and is drawn from x = 50. With y = height - 320 + 50, its
            // bottom 50 pixels fall below the canvas.
            val factor = if (w < 1080) 0.8f else 1f
            val targetW = bg.width * factor
            val targetH = bg.height * factor
            canvas.translate((w - targetW) / 2, canvas.height - targetH + 50f)
            canvas.drawBitmap(bg, null, Rect(0, 0, targetW.toInt(), targetH.toInt()), null)
            matrix.reset()
            canvas.setMatrix(matrix)
        }
    }

    private fun drawSelected(canvas: Canvas, f: Float) {
        val renderer = selected
        if (renderer != null) {
            val sheet = renderer.sheet
            if (sheet != null) {
                matrix.reset()
                canvas.setMatrix(matrix)
                // The sheet's delay scaled by f is the sprite's drawn width, so this centres it:
                // with width 1080, delay 200 and f 1.1, x = (1080 - 220) / 2 = 430.
                canvas.translate(((canvas.width - (sheet.delay * f).toInt()) / 2).toFloat(), selectedY)
                renderer.drawFrame(canvas, f)
            }
        }
    }

    private fun drawHovered(canvas: Canvas, f: Float) {
        val renderer = hovered
        if (renderer != null) {
            val sheet = renderer.sheet
            if (sheet != null) {
                matrix.reset()
                canvas.setMatrix(matrix)
                canvas.translate((canvas.width / 4).toFloat(), firstRowY)
                renderer.drawFrame(canvas, 0.8f)

            }
        }
    }

    fun hasEmptySlot(): Boolean {
        for (row in rows) {
            if (row.hasEmptySlot)
                return true
        }
        return false
    }

    fun placeSprite(renderer: AvatarSprite): Boolean {
        var rowIndex: Int
        var slotIndex: Int
        // Creates a new generator seeded with the clock on every call.
        val rnd = Random(System.currentTimeMillis())
        // Keeps drawing random row and slot pairs until one is empty; it returns false only when
        // no row reports an empty slot.
        while (hasEmptySlot()) {
            rowIndex = rnd.nextInt(rows.size)
            val row = rows[rowIndex]
            slotIndex = rnd.nextInt(row.count)
            if (row.isSlotEmpty(slotIndex)) {
                row.setRenderer(slotIndex, renderer)
                return true
            }
        }

        return false
    }

    /**
     * Asks every row to drop this sprite, ahead of placing it again.
     */
    fun prepareSprites(renderer: AvatarSprite) {
        for (row in rows) {
            row.removeRenderer(renderer)
        }
    }

    fun clearSprites() {
        // Setting sheet to null also discards the sprite's cached bounds, and drawFrame then
        // returns without drawing.
        if (selected != null) selected!!.sheet = null
        if (hovered != null) hovered!!.sheet = null

        for (row in rows) {// free resources
            for (sprite in row.renderers) {
                sprite?.sheet = null
            }
        }
    }
}
