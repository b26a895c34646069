/*
 * Shows the playing track, its DJ and a countdown of the time left in a bar on a community screen.
 * onCreateView builds the view and registers the fragment for advance events with the session
 * manager and for room-state events with the connection manager. Those events, and onResume, all
 * lead to updateNowPlaying, which rewrites the title and DJ text from a PDJRoomState. A separate
 * repeating task works out the remaining time once a second and posts the label to the main
 * thread. The task starts in onCreateView and onResume and is cancelled in onStop, while the
 * registrations last until onDestroy.
 */
package com.evnelix.plugdj.ui.fragments.community

import android.os.Bundle
import android.text.Html
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import com.google.android.gms.analytics.HitBuilders
import com.evnelix.plugdj.PlugDJ
import com.evnelix.plugdj.PlugDJApplication
import com.evnelix.plugdj.R
import com.evnelix.plugdj.api.appevents.AppEvent
import com.evnelix.plugdj.api.appevents.RoomStateEvent
import com.evnelix.plugdj.api.events.AdvanceEvent
import com.evnelix.plugdj.api.model.PDJRoomState
import com.evnelix.plugdj.api.translation.PDJCommunitySection
import com.evnelix.plugdj.api.websocket.model.EventHandler
import com.evnelix.plugdj.manager.AppEventManager
import com.evnelix.plugdj.manager.WebSocketEventDispatcher
import com.evnelix.plugdj.ui.fragments.BaseFragment
import com.evnelix.plugdj.ui.views.PlugIconOnlyButton
import com.evnelix.plugdj.utils.TextBuilder
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

class SongBarFragment : BaseFragment(), WebSocketEventDispatcher.WebSocketEventListener, AppEventManager.AppEventListener {

    private lateinit var titleView: TextView
    private lateinit var djView: TextView
    private lateinit var timeView: TextView
    private lateinit var shareButton: PlugIconOnlyButton
    private lateinit var communitySection: PDJCommunitySection

    /**
     * Handle of the repeating countdown task. It is null until the first start, and after a cancel
     * it still holds the cancelled future.
     */
    private var progressTask: ScheduledFuture<*>? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        communitySection = PlugDJApplication.getTranslation().community

        val v = inflater.inflate(R.layout.fragment_community_songbar, container, false)

        titleView = v.findViewById(R.id.songtitle_tv) as TextView
        djView = v.findViewById(R.id.dj_tv) as TextView
        timeView = v.findViewById(R.id.songtime_tv) as TextView

        shareButton = v.findViewById(R.id.share_btn) as PlugIconOnlyButton
        shareButton.setOnClickListener {
            val plugDJ = PlugDJ.getInstance()
            val roomState = plugDJ.roomManager.roomState ?: return@setOnClickListener
            // Nothing is shared until a room state is loaded.
            pdjActivity.shareRoom(roomState.toRoom())
            // The analytics hit is sent only after shareRoom has been called with a loaded room
            // state.
            pdjActivity.pdjApplication.tracker.send(HitBuilders.EventBuilder().setCategory("Community").setAction("Share").setLabel("Main").build())
        }

        // update text view layouts
        titleView.post { titleView.layoutParams = LinearLayout.LayoutParams(titleView.width, titleView.height) }
        // Placeholder label shown until the first timer tick or the first state update.
        timeView.text = "00:00"

        val plugDJ = PlugDJ.getInstance()
        // The fragment is its own listener for both managers, and the two onAppEvent overloads
        // below filter for these event types.
        plugDJ!!.sessionManager.register(this, AdvanceEvent::class.java)
        val plugDJ2 = PlugDJ.getInstance()
        plugDJ2!!.connectionManager.register(this, RoomStateEvent::class.java)

        // onResume calls this again, which is harmless because startProgressTimer cancels any
        // running task first.
        startProgressTimer()

        // update Gravity after the layout is inflated
        v.post(BottomGravityRunnable(v))

        return v
    }

    /**
     * The whole bar is hidden in picture-in-picture mode and shown again when that mode ends.
     */
    override fun onPictureInPictureModeChanged(isInPictureInPictureMode: Boolean) {
        if (isInPictureInPictureMode) {
            this.view?.visibility = View.GONE
        } else {
            this.view?.visibility = View.VISIBLE
        }
        super.onPictureInPictureModeChanged(isInPictureInPictureMode)
    }

    /**
     * This is posted so it runs once the view is attached and has layout params from its parent.
     * Only a FrameLayout parent gets bottom gravity, and any other parent is left as it is.
     */
    private class BottomGravityRunnable(private val view: View) : Runnable {

        override fun run() {
            val lp = view.layoutParams
            if (lp is FrameLayout.LayoutParams) {
                lp.gravity = Gravity.BOTTOM
                view.layoutParams = lp
            }
        }
    }

    /**
     * Ignores every app event except RoomStateEvent and takes the state carried by the event.
     */
    override fun onAppEvent(instance: PlugDJ?, event: AppEvent?, data: Any?) {
        if (event is RoomStateEvent) {
            updateNowPlaying(event.state)
        }
    }

    /**
     * Ignores everything except AdvanceEvent and redraws from the room state passed with it.
     */
    override fun onAppEvent(instance: PlugDJ, event: EventHandler?, roomState: PDJRoomState, data: Any?) {
        if (event is AdvanceEvent) {
            updateNowPlaying(roomState)
        }
    }

    private fun updateNowPlaying(roomState: PDJRoomState) {
        // A state without playback is shown as nobody playing.
        val playback = roomState.playback
        val media = playback?.media

        if (media != null) {

            // For example, author "A" and title "B" give the text "A - B".
            val tb = TextBuilder(media.author)
                    .append(" - ")
                    .append(media.title)
                    .toString()

            titleView.text = tb
            titleView.isSelected = true

            // Display current DJ, if there is one
            val djid = roomState.booth.currentDJ
            val user = roomState.getUser(djid)
            if (user != null) {
                // The %username% placeholder in the translated text is replaced by the name
                // wrapped in a white font tag, and the result is then parsed as HTML.
                djView.text = Html.fromHtml(communitySection.CURRENT_DJ
                        .replace("%username%", "<font color='#FFFFFF'>" + user.username!! + "</font>", false))
            } else {
                djView.text = communitySection.CURRENT_DJ_UNKNOWN
            }

        } else {
            // The time label is cleared here, and the timer leaves it empty because it only writes
            // when media is present.
            titleView.text = communitySection.NOBODY_IS_PLAYING
            djView.text = communitySection.CURRENT_DJ_NONE
            timeView.text = ""
        }
    }

    /**
     * Redraws from the current room state so the bar is up to date when the fragment comes back.
     */
    override fun onResume() {
        startProgressTimer()

        val plugDJ = PlugDJ.getInstance()
        val roomState = plugDJ?.roomManager?.roomState
        if (roomState != null) {
            updateNowPlaying(roomState)
        }
        super.onResume()
    }

    /**
     * The countdown runs only between onResume or onCreateView and onStop, while event listening
     * lasts until onDestroy.
     */
    override fun onStop() {
        stopProgressTimer()
        super.onStop()
    }

    override fun onDestroy() {
        val plugDJ = PlugDJ.getInstance()
        plugDJ?.sessionManager?.unregister(this)
        plugDJ?.connectionManager?.unregister(this)

        super.onDestroy()
    }

    private fun startProgressTimer() {
        stopProgressTimer()

        // update timer label every second
        progressTask = PlugDJ.getScheduler().scheduleAtFixedRate(Runnable {
            val plugDJ = PlugDJ.getInstance()
            val roomState = plugDJ.roomManager.roomState
            if (roomState != null) {
                val playback = roomState.playback
                if (playback != null) {
                    val media = playback.media
                    if (media != null) {
                        // The start is the playback start in milliseconds plus lastActivityTime.
                        // For example, if that sum lies 30,000 ms before now and the duration is
                        // 200, then elapsed is 30 and 170 is formatted.
                        val startTime = playback.startTime!!.time + PlugDJ.getInstance().lastActivityTime
                        val now = System.currentTimeMillis()
                        val elapsed = (now - startTime) / 1000
                        val length = media.duration - elapsed

                        // A negative remaining time leaves the previous label unchanged.
                        if (length >= 0) {
                            val formattedTime = com.evnelix.plugdj.utils.Utils.formatTime(length.toInt())
                            // The task runs on the scheduler's thread, so the view is only touched
                            // through the main thread.
                            PlugDJ.runOnMainThread { timeView.text = formattedTime }
                        }
                    }
                }
            }
        }, 0, 1, TimeUnit.SECONDS)

    }

    private fun stopProgressTimer() {
        // Passing true allows a tick that is already running to be interrupted.
        progressTask?.cancel(true)
    }

}
