/*
 * Shows a small floating video panel at the bottom right of a parent view, holding the shared
 * video player. show() builds the layout once, adds it to the parent and subscribes to
 * AdvanceEvent, and hide() reverses both. While the panel is shown, each advance event replays the
 * current playback. A transparent overlay inside the panel handles touches: dragging left fades
 * the panel and past about half the free width dismisses it. A quick tap opens the community
 * screen.
 */
package com.evnelix.plugdj.ui.views

import android.animation.Animator
import android.graphics.Color
import android.os.Build
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.evnelix.plugdj.PlugDJ
import com.evnelix.plugdj.PlugDJInstance
import com.evnelix.plugdj.api.events.AdvanceEvent
import com.evnelix.plugdj.api.model.PDJRoomState
import com.evnelix.plugdj.api.websocket.model.EventHandler
import com.evnelix.plugdj.manager.WebSocketEventDispatcher
import com.evnelix.plugdj.utils.Utils

class VideoPanel(private val plugDJ: PlugDJ, private val parentView: ViewGroup) : PDJVideoPlayer.DetachListener {
    private lateinit var containerLayout: FrameLayout
    /**
     * True only between show() and hide(); advance events are ignored otherwise.
     */
    var isAttached = false
        private set
    private var videoPlayer: PDJVideoPlayer? = null
    private val elevation: Float
    private val containerRightMargin: Int
    private val bottomMargin: Int
    private val gravity: Int
    val panelWidth: Int
    private val panelHeight: Int
    /**
     * Raw touch X at ACTION_DOWN minus the container's left margin, so later moves are measured
     * from the press point.
     */
    private var startX = 0
    /**
     * Last clamped right margin from a drag, never below 25.
     */
    private var dragOffset = 0
    private var dismissing = false
    private var touchDownTime: Long = 0
    private var rootLayout: FrameLayout? = null
    private val appListener: WebSocketEventDispatcher.WebSocketEventListener = object : WebSocketEventDispatcher.WebSocketEventListener {
        override fun onAppEvent(instance: PlugDJ?, event: EventHandler?, state: PDJRoomState?, payload: Any?) {
            if (event is AdvanceEvent) {
                if (isAttached) {
                    videoPlayer?.let {
                        // Plays only if the player is still parented to this container, since it
                        // may have been attached somewhere else.
                        if (it.getParent() == containerLayout) it.play(state!!.playback)
                    }
                }
            }
        }
    }

    var listener: PanelListener? = null

    /**
     * The player reports it was detached, so the panel removes itself as well.
     */
    override fun onVideoPlayerDetached() {
        hide()
    }

    interface PanelListener {
        fun onHide()
        fun onDismiss()
    }

    /**
     * Pixel sizes are computed once from the parent's context and reused on every show().
     */
    init {
        videoPlayer = null
        elevation = Utils.dpToPx(parentView.context, 5f)
        containerRightMargin = Utils.dpToPx(parentView.context, 5f).toInt()
        bottomMargin = Utils.dpToPx(parentView.context, 50f).toInt()
        gravity = Gravity.BOTTOM
        panelWidth = Utils.dpToPx(parentView.context, 200f).toInt()
        panelHeight = Utils.dpToPx(parentView.context, 110f).toInt()
    }

    fun show() {
        // The view tree is built only on the first show(); later calls re-add the same rootLayout
        // that hide() removed.
        if (rootLayout == null) {
            rootLayout = FrameLayout(parentView.context)
            val rootParams: FrameLayout.LayoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, panelHeight)
            rootParams.bottomMargin = bottomMargin
            rootParams.gravity = gravity
            rootLayout!!.setLayoutParams(rootParams)
            containerLayout = FrameLayout(parentView.context)
            // setElevation exists only from API 21.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                containerLayout.setElevation(elevation)
            }
            containerLayout.setBackgroundColor(Color.BLACK)
            val containerParams: FrameLayout.LayoutParams = FrameLayout.LayoutParams(
                    panelWidth, panelHeight)
            containerParams.gravity = Gravity.RIGHT
            containerParams.rightMargin = containerRightMargin
            containerLayout.setLayoutParams(containerParams)
            attachPlayer()
            // Added after the player, so it sits on top and receives the touches.
            val touchView: View = View(parentView.context)
            // Dragging sideways fades the panel and dismisses it past the halfway point; a short tap counts as a click.
            touchView.setOnTouchListener(View.OnTouchListener { v, event ->
                PlugDJ.logDebug("?????")
                val x: Float = event.getRawX()
                when (event.getAction()) {
                    MotionEvent.ACTION_DOWN -> {
                        val params: FrameLayout.LayoutParams = containerLayout.getLayoutParams() as FrameLayout.LayoutParams
                        startX = (x - params.leftMargin).toInt()
                        touchDownTime = System.currentTimeMillis()
                        dismissing = false
                    }
                    MotionEvent.ACTION_MOVE -> {
                        val params: FrameLayout.LayoutParams = containerLayout.getLayoutParams() as FrameLayout.LayoutParams
                        // With a zero left margin this is how far the finger moved left: down at
                        // 600 and now at 400 gives a margin of 200.
                        params.rightMargin = (x - startX).toInt() * -1
                        if (params.rightMargin < 25) {
                            params.rightMargin = 25
                        }
                        containerLayout.setLayoutParams(params)
                        dragOffset = params.rightMargin
                        PlugDJ.logDebug("w: " + (rootLayout!!.getWidth() - panelWidth) + " d: " + dragOffset)
                        PlugDJ.logDebug("" + dragOffset * 100 / (rootLayout!!.getWidth() - panelWidth))
                        // Integer percent of the free width: with a root of 1080 and a panel of
                        // 550, an offset of 300 gives 300*100/530 = 56, which is above 51, so it
                        // dismisses.
                        dismissing = dragOffset * 100 / (rootLayout!!.getWidth() - panelWidth) > 51
                        // Fades with distance: an offset of 300 gives alpha 0.45.
                        val alpha: Float = 0.75f - dragOffset / 1000.0f
                        PlugDJ.logDebug("alpha: $alpha")
                        containerLayout.setAlpha(alpha)
                    }
                    MotionEvent.ACTION_UP -> {
                        PlugDJ.logDebug("done")
                        if (dismissing) {
                            // Slides the panel 1000 px to the left over 250 ms, then stops
                            // playback, notifies the listener and hides. Translation, alpha and
                            // margin are restored so the next show() starts from the original
                            // layout.
                            containerLayout.animate().translationXBy(-1000f).setDuration(250).setListener(object : Animator.AnimatorListener {
                                override fun onAnimationStart(animation: Animator) {}
                                override fun onAnimationEnd(animation: Animator) {
                                    videoPlayer?.stopPlayback()
                                    listener?.onDismiss()
                                    hide()
                                    containerLayout.setTranslationX(0f)
                                    containerLayout.setAlpha(1.0f)
                                    containerLayout.setLayoutParams((containerLayout.getLayoutParams() as FrameLayout.LayoutParams).apply { rightMargin = containerRightMargin })
                                }

                                override fun onAnimationCancel(animation: Animator) {}
                                override fun onAnimationRepeat(animation: Animator) {}
                            })
                        } else {
                            // A drag that is not a dismissal snaps back to a margin of 25 at full
                            // opacity.
                            containerLayout.setAlpha(1.0f)
                            val params: FrameLayout.LayoutParams = containerLayout.getLayoutParams() as FrameLayout.LayoutParams
                            params.rightMargin = 25
                            containerLayout.setLayoutParams(params)
                            val dt: Long = System.currentTimeMillis() - touchDownTime
                            PlugDJ.logDebug("CLICK TIME: $dt")
                            // A press shorter than 110 ms counts as a tap and fires
                            // CommunityClickListener.
                            if (dt < 110) {
                                touchView.performClick()
                            }
                        }
                    }
                    else -> {
                    }
                }
                // Consuming every event keeps the MOVE and UP events coming to this view.
                true
            })
            touchView.setOnClickListener(CommunityClickListener(touchView))
            containerLayout.addView(touchView)
            rootLayout!!.addView(containerLayout)
            rootLayout!!.setBackgroundColor(Color.TRANSPARENT)
        }
        // Runs on every call, so calling show() twice without hide() would add the same view
        // twice.
        parentView.addView(rootLayout)
        plugDJ.getSessionManager().register(appListener, AdvanceEvent::class.java)
        isAttached = true
    }

    fun attachPlayer() {
        // The player is fetched lazily and cached; if none is available, nothing is attached.
        if (videoPlayer == null) videoPlayer = PlugDJInstance.getVideoPlayer()
        val player = videoPlayer
        if (player != null) {
            player.attachTo(containerLayout, this)
            // Resumes only a paused player, so playback already running continues as it is.
            if (!player.isMediaPlaying) {
                player.resume()
            }
        }
    }

    /**
     * Hiding does not stop playback; only the dismiss animation does that.
     */
    fun hide() {
        listener?.onHide()
        plugDJ.getSessionManager().unregister(appListener)
        parentView.removeView(rootLayout)
        isAttached = false
    }
}
