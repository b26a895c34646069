/*
 * Bridges Java and the player page inside a WebView. Commands go out as javascript: URLs posted to
 * the WebView, and the page calls back through the @JavascriptInterface methods. Those callbacks
 * update cached fields (state, quality, duration, current time and video id) and post the listener
 * calls through the WebView, so the listener can touch views. The getters only return these cached
 * values and never query the page, so they reflect only what the page last reported. Every command
 * assumes the loaded page defines a global player object.
 */
package xyz.pelvitro.youtubeapi;

import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.util.Locale;

public class YouTubePlayer {
    /**
     * Static, so one setting covers every player, and YouTubePlayerView also reads it when it is
     * built.
     */
    private static boolean debugMode =false;
    public enum Quality{
        DEFAULT,
        TINY,
        SMALL,
        MEDIUM,
        LARGE,
        HD720,
        HD1080,
        HIGHRES;

    }
    public enum PlayerState{
        UNSTARTED(-1),
        ENDED(0),
        PLAYING(1),
        PAUSED(2),
        BUFFERING(3),
        CUED(5);
        int state;

        PlayerState(int state){
            this.state=state;
        }

        public int getState() {
            return state;
        }
        /**
         * Linear scan of the six constants; an id with no constant, such as 4, returns null.
         */
        public static PlayerState getById(int id){
            for(PlayerState state:values())
                if(state.getState() == id)
                    return state;
            return null;
        }
    }
    String videoId;
    Quality quality=Quality.DEFAULT;
    Quality defaultQuality = Quality.DEFAULT;
    PlayerState playerState = PlayerState.UNSTARTED;

    /**
     * The values -1 and 0 hold until the page calls setCurrentTime and setDuration; the units are
     * whatever the page sends.
     */
    int currentTime=-1;
    int duration=0;

    boolean muted = false;
    WebView wv;
    YouTubeListener listener;

    public YouTubePlayer(WebView wv, YouTubeListener youTubeListener) {
        this.wv = wv;
        listener=youTubeListener;
    }

    public void setVideoQuality(Quality quality) {
        // Outside PLAYING and BUFFERING the request is dropped, and the stored quality stays as it
        // was.
        if (getPlayerState()==PlayerState.PLAYING || getPlayerState()==PlayerState.BUFFERING){
            this.quality = quality;
            callJS("player.setPlaybackQuality('"+this.quality.name().toLowerCase()+"');");
        }
    }

    public void setDefaultVideoQuality(Quality quality) {
        this.defaultQuality = quality;
    }

    public void loadVideo(String videoId) {
        loadVideo(videoId, 0);
    }

    public void playVideo() {
        callJS("player.playVideo();");
        // Resuming the WebView here undoes the onPause that pauseVideo or stopVideo applied.
        wv.onResume();
    }

    public void pauseVideo() {
        callJS("player.pauseVideo();");
        wv.onPause();
    }

    public void stopVideo() {
        callJS("player.stopVideo();");
        wv.onPause();
    }
    public void clearVideo() {
        callJS("player.clearVideo();");
    }

    public void loadVideo(String videoId, int startSeconds) {
        loadVideo(videoId, startSeconds, getDefaultVideoQuality());
    }

    public void loadVideo(final String videoId, int startSeconds, Quality defaultQuality) {
        this.videoId = videoId;
        // escape the id so it cannot break out of the JavaScript string literal
        String escapedId = videoId == null ? null : videoId.replace("\\", "\\\\").replace("'", "\\'");
        // Example: id abc, 30 seconds and HD720 give player.loadVideoById('abc', 30, 'hd720');. A
        // null id becomes the text null inside the quotes.
        callJS("player.loadVideoById('"+escapedId+"', "+startSeconds+", '"+defaultQuality.name().toLowerCase()+"');");
        // Set before the page confirms it; onPlaybackQualityChange later replaces it with what the
        // page reports.
        this.quality = defaultQuality;
        wv.onResume();
    }

    public void seekTo(int seconds){
        seekTo(seconds, true);
    }

    public void seekTo(int seconds,boolean allowSeekAhead){
        callJS("player.seekTo(" + seconds + ", " + allowSeekAhead + ");");
    }

    public void mute() {
        callJS("player.mute();");
        muted=true;
    }

    public void unMute() {
        callJS("player.unMute();");
        muted=false;
    }

    public boolean isMuted() {
        return muted;
    }

    public boolean isPlaying(){
        return getPlayerState().getState()==1;
    }

    public PlayerState getPlayerState() {
        return playerState;
    }

    public Quality getVideoQuality() {
        return quality;
    }

    public Quality getDefaultVideoQuality() {
        return defaultQuality;
    }

    public int getDuration() {
        return duration;
    }

    public int getCurrentTime() {
        return currentTime;
    }

    public String getVideoId() {
        return videoId;
    }

    /**
     * The page calls this on a WebView background thread, and the post moves the listener call
     * onto the thread that owns the view.
     */
    @JavascriptInterface
    public void onPlayerReady(){
        wv.post(new Runnable() {
            @Override
            public void run() {
                listener.onPlayerReady(YouTubePlayer.this);
            }
        });
    }

    @JavascriptInterface
    public void onPlayerStateChange(int state){
        // A state id with no constant is ignored, so the last known state stays.
        if (PlayerState.getById(state) == null)
            return;
        playerState = PlayerState.getById(state);
        // Captured now because playerState may change again before the posted runnable runs.
        final PlayerState newState = playerState;
        // Clearing the id on ENDED makes getVideoId return null until the next loadVideo.
        if(state == PlayerState.ENDED.getState())
            videoId = null;
        wv.post(new Runnable() {
            @Override
            public void run() {
                listener.onPlayerStateChange(YouTubePlayer.this,newState);
                d("onPlayerStateChange: "+newState.name());
            }
        });
    }
    @JavascriptInterface
    public void onError(final int error){
        wv.post(new Runnable() {
            @Override
            public void run() {
                d("onError: "+error);
                listener.onError(YouTubePlayer.this,error);
            }
        });
    }

    @JavascriptInterface
    public void onPlaybackQualityChange(final String quality){
        wv.post(new Runnable() {
            @Override
            public void run() {
                // The page sends lowercase names such as 'hd720'. Locale.US keeps the uppercasing
                // independent of the device locale. A name with no matching constant (e.g.
                // 'hd1440', 'auto') counts as DEFAULT.
                try {
                    YouTubePlayer.this.quality =Quality.valueOf(quality.toUpperCase(Locale.US));
                } catch (IllegalArgumentException e) {
                    YouTubePlayer.this.quality = Quality.DEFAULT;
                }
                d("onPlaybackQualityChange: "+quality);
                listener.onPlaybackQualityChange(YouTubePlayer.this, YouTubePlayer.this.quality);
            }
        });
    }

    @JavascriptInterface
    public void setDuration(int duration){
        this.duration=duration;
    }

    @JavascriptInterface
    public void setCurrentTime(int time){
        this.currentTime=time;
    }

    /**
     * Each call is posted, so the scripts run in the order they were sent, after any view work
     * already queued. Each string is loaded as a javascript: URL and runs in the current page.
     */
    private void callJS(final String... jsFunctions) {
        wv.post(new Runnable() {
            @Override
            public void run() {
                if(wv!=null)
                    for(String js:jsFunctions){
                        d("calling: "+js);
                        wv.loadUrl("javascript:"+js);
                    }
            }
        });
    }

    /**
     * Logs only while the shared static debug flag is on.
     */
    protected void d(String message){
        if(isDebugMode()){
            Log.d("YouTubeAPI", message);
        }
    }

    public static boolean isDebugMode() {
        return debugMode;
    }

    public static void setDebugMode(boolean debugMode) {
        YouTubePlayer.debugMode = debugMode;
    }
}
