/*
 * Shows a preview of one media item inside a dialog-style activity, with a white clear icon and a
 * translated title. The item's format and id come from the bundle chosen in onCreate. Format 1
 * loads the id into a YouTube player fragment. Any other format hands the id to a SoundCloud
 * fragment as its track id.
 */
package com.evnelix.plugdj.ui

import android.graphics.Color
import android.os.Bundle
import com.google.android.youtube.player.YouTubeInitializationResult
import com.google.android.youtube.player.YouTubePlayer
import com.google.android.youtube.player.YouTubePlayerSupportFragment
import com.evnelix.plugdj.PlugDJApplication
import com.evnelix.plugdj.R
import com.evnelix.plugdj.ui.fragments.SoundCloudFragment
import com.evnelix.plugdj.ui.views.DialogActivity

class PreviewActivity: DialogActivity() {
    private var playerFragment: YouTubePlayerSupportFragment? = null
    var player: YouTubePlayer? = null
    private var fullscreen = false

    /**
     * Picture-in-picture is allowed only while fullscreen is true; nothing in this class changes
     * it from false.
     */
    override val isPipAllowed: Boolean
        get() = fullscreen

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Skips all setup when the activity is already finishing after the base onCreate, so no
        // views or fragments are touched.
        if(isFinishing) return

        logoButton.setIcon(R.drawable.icon_clear)
        logoButton.setTint(Color.parseColor("#FFFFFF"))

        setToolbarTitle(PlugDJApplication.getTranslation().preview.ACTIVITY_TITLE)

        // A recreation bundle takes priority over the launch extras when it holds the format.
        // The !! throws if neither exists.
        val extras = (savedInstanceState?.takeIf { it.containsKey("format") } ?: intent.extras)!!
        val format = extras.getInt("format")
        val cid = extras.getString("cid")

        // Format 1 is played with the YouTube player
        if(format == 1) {
            playerFragment = YouTubePlayerSupportFragment.newInstance()
            // The API key comes from the youtube.apiKey system property, with a fallback string
            // when it is unset.
            playerFragment?.initialize(System.getProperty("youtube.apiKey", "YOUR_YOUTUBE_API_KEY"), object : YouTubePlayer.OnInitializedListener {
                override fun onInitializationSuccess(provider: YouTubePlayer.Provider, youTubePlayer: YouTubePlayer, b: Boolean) {
                    // When the player was restored (b true), the video is not loaded or played
                    // again.
                    if (!b) {
                        player = youTubePlayer
                        player?.setPlayerStyle(YouTubePlayer.PlayerStyle.DEFAULT)
                        player?.setShowFullscreenButton(false)
                        player?.loadVideo(cid)
                        player?.play()
                    }
                }

                // Failure is ignored, so player stays null and no video plays.
                override fun onInitializationFailure(arg0: YouTubePlayer.Provider, arg1: YouTubeInitializationResult) {}
            })

            setFragment(playerFragment!!)
        } else {
            // For example, format 2 falls here and cid becomes the SoundCloud track id.
            val fragment = SoundCloudFragment()
            fragment.trackId = cid
            setFragment(fragment)
        }
    }
}
