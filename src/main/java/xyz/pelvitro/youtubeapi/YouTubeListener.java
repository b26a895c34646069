/*
 * Callbacks that YouTubePlayer posts through the WebView for ready, state, error and quality
 * events, each given the player.
 */
package xyz.pelvitro.youtubeapi;

public interface YouTubeListener {
    void onPlayerStateChange(YouTubePlayer player, YouTubePlayer.PlayerState state);
    void onError(YouTubePlayer player,int error);
    void onPlayerReady(YouTubePlayer player);
    void onPlaybackQualityChange(YouTubePlayer player, YouTubePlayer.Quality quality);
}
