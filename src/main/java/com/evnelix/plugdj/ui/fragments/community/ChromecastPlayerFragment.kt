/*
 * Shows the cast connection status and the artwork of the room's current track, and keeps both up
 * to date. onCreateView inflates and restyles the layout, wires the cast button, shows the state
 * at start, and registers two listeners on the current PlugDJ instance. The session-manager
 * listener reacts to track advances. The connection-manager listener reacts to cast session
 * changes and room state updates. Both paths end in loadMediaArtwork, and onDestroyView removes
 * both listeners because they write into this fragment's views.
 */
package com.evnelix.plugdj.ui.fragments.community

import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import com.bumptech.glide.Glide
import com.google.android.gms.cast.framework.CastButtonFactory
import com.google.android.gms.cast.framework.CastContext
import com.evnelix.plugdj.PlugDJ
import com.evnelix.plugdj.PlugDJInstance
import com.evnelix.plugdj.R
import com.evnelix.plugdj.android.chromecast.CastDialogFactory
import com.evnelix.plugdj.api.appevents.AppEvent
import com.evnelix.plugdj.api.appevents.EmptyEvent
import com.evnelix.plugdj.api.appevents.CastSessionStartedEvent
import com.evnelix.plugdj.api.appevents.RoomStateEvent
import com.evnelix.plugdj.api.events.AdvanceEvent
import com.evnelix.plugdj.api.model.PDJMedia
import com.evnelix.plugdj.api.model.PDJRoomState
import com.evnelix.plugdj.api.websocket.model.EventHandler
import com.evnelix.plugdj.manager.AppEventManager
import com.evnelix.plugdj.manager.WebSocketEventDispatcher
import com.evnelix.plugdj.ui.fragments.BaseFragment
import com.evnelix.plugdj.ui.views.ColorableMediaRouteButton
import com.evnelix.plugdj.utils.Utils

class ChromecastPlayerFragment : BaseFragment() {

    /**
     * Resolved on first use, which is updateCastStatus during onCreateView; context!! throws if
     * the fragment is not attached by then.
     */
    private val castContext by lazy {
        CastContext.getSharedInstance(context!!)
    }

    private lateinit var artworkImageView: ImageView
    private lateinit var deviceTextView: TextView
    private lateinit var progressBar: ProgressBar
    private lateinit var chromecastButton: ColorableMediaRouteButton
    private lateinit var chromecastBar: View

    /**
     * On an AdvanceEvent, playback is asserted non-null with !!, so an advance that arrives
     * without playback throws instead of showing the placeholder.
     */
    private val roomEventListener = object : WebSocketEventDispatcher.WebSocketEventListener {
        override fun onAppEvent(dj: PlugDJ, x: EventHandler?, state: PDJRoomState, t: Any?) {
            if (x is AdvanceEvent) {
                val media = state.playback!!.media
                loadMediaArtwork(media)
            }
        }
    }

    /**
     * EmptyEvent and CastSessionStartedEvent only refresh the status text; a RoomStateEvent with
     * no playback or media passes null, which shows the placeholder image.
     */
    private val appEventListener = object: AppEventManager.AppEventListener {
        override fun onAppEvent(dj: PlugDJ, x: AppEvent, t: Any?) {
            if (x is EmptyEvent || x is CastSessionStartedEvent) {
                updateCastStatus()
            } else if (x is RoomStateEvent) {
                val media = x.state.playback?.media
                loadMediaArtwork(media)
            }
        }
    }

    private fun loadMediaArtwork(media: PDJMedia?) {
        if (media != null) {
            // Every "default" in the image URL becomes "maxresdefault", e.g. ".../default.jpg"
            // turns into ".../maxresdefault.jpg".
            val uri = Uri.parse(media.image.replace("default", "maxresdefault"))
            loadArtwork(uri)
        } else {
            artworkImageView.setImageResource(R.drawable.player_none)
        }
    }

    /**
     * request2 runs only if request1 fails, through error(); it maps "maxresdefault" back to
     * "hqdefault", so ".../maxresdefault.jpg" falls back to ".../hqdefault.jpg".
     */
    private fun loadArtwork(uri: Uri) {
        val request1 = Glide.with(context!!)
                .load(uri)
        val request2 = Glide.with(context!!)
                .load(Uri.parse(uri.toString().replace("maxresdefault", "hqdefault")))

        val requestBuilder = request1.error(request2)
        requestBuilder.into(artworkImageView)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_chromecast_player, container, false)
        artworkImageView = view.findViewById(R.id.artworkImageView)
        deviceTextView = view.findViewById(R.id.deviceTextView)
        chromecastBar = view.findViewById(R.id.chromecast_bar)
        progressBar = view.findViewById(R.id.progressBar)

        val pdj = PlugDJInstance.getCurrent()
        // With chromecastConnected set, the bar moves to the top, the artwork is fixed at 200dp
        // wide and centred, and the background is cleared; otherwise the inflated layout is left
        // as it is.
        if (pdj.androidOptions.chromecastConnected) {

            chromecastBar.setBackgroundResource(R.drawable.chromecast_bar_bg)
            artworkImageView.layoutParams.width = Utils.dpToPx(view.context, 200f).toInt()
            (chromecastBar.layoutParams as FrameLayout.LayoutParams).gravity = Gravity.TOP
            (artworkImageView.layoutParams as FrameLayout.LayoutParams).gravity =
                    Gravity.CENTER_HORIZONTAL

            view.setBackgroundColor(Color.TRANSPARENT)
        }

        chromecastButton = view.findViewById(R.id.chromecastButton)
        chromecastButton.tintRemoteIndicator(ContextCompat.getColor(view.context, R.color.plug_blue))
        chromecastButton.setDialogFactory(CastDialogFactory())

        CastButtonFactory.setUpMediaRouteButton(activity!!.applicationContext, chromecastButton)

        // Runs before any listener is registered, so a session that was already active shows its
        // status without waiting for an event.
        updateCastStatus()

        // Artwork loads only when a room state with playback exists, and listeners register only
        // when plugDJ is non-null, the same condition onDestroyView checks before unregistering.
        pdjActivity.plugDJ?.let {
            it.roomManager.roomState?.let {
                it.playback?.let {
                    loadMediaArtwork(it.media)
                }
            }
            it.sessionManager.register(roomEventListener, AdvanceEvent::class.java)
            it.connectionManager.register(appEventListener,
                    CastSessionStartedEvent::class.java,
                    EmptyEvent::class.java,
                    RoomStateEvent::class.java
            )
        }

        return view
    }

    /**
     * Listeners are removed before super.onDestroyView so no later event reaches the views of a
     * destroyed layout.
     */
    override fun onDestroyView() {
        pdjActivity.plugDJ?.let {
            it.sessionManager.unregister(roomEventListener)
            it.connectionManager.unregister(appEventListener)
        }
        super.onDestroyView()
    }

    /**
     * With no current session, the progress bar and text stay as they were; otherwise isConnecting
     * picks between a visible spinner with "Connecting to" and a hidden spinner with "Connected
     * to".
     */
    private fun updateCastStatus() {
        val castSession = castContext.sessionManager.currentCastSession
        if(castSession != null) {
            progressBar.visibility = if (castSession.isConnecting) View.VISIBLE else View.GONE
            deviceTextView.text =
                if (castSession.isConnecting) "Connecting to ${castSession.castDevice.friendlyName}"
                else "Connected to ${castSession.castDevice.friendlyName}"
        }
    }
}
