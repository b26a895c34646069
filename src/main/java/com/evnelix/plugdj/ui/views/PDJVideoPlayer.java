/*
 * A FrameLayout that plays the current room playback either as YouTube video, through a
 * YouTubePlayerView, or as SoundCloud audio, through a SoundCloudPlayer, and keeps a spinner,
 * thumbnail and error text in step with both. The constructor inflates the layout. initPlayer must
 * run before play, pause, resume or reload do anything, because they act only once onPlayerReady
 * has stored the YouTubePlayer and the exo player exists. play picks the player by media format
 * and starts at the elapsed position. The listener callbacks update videoPlaying and the views.
 * attachTo moves this view between containers and notifies the previous container's
 * DetachListener.
 */
package com.evnelix.plugdj.ui.views;

import android.content.Context;
import android.content.res.Configuration;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.exoplayer.ExoPlaybackException;
import com.google.android.exoplayer.ExoPlayer;
import com.evnelix.plugdj.PlugDJ;
import com.evnelix.plugdj.PlugDJInstance;
import com.evnelix.plugdj.R;
import com.evnelix.plugdj.api.appevents.VideoPlayerStateEvent;
import com.evnelix.plugdj.api.model.PDJMedia;
import com.evnelix.plugdj.api.model.PDJMediaType;
import com.evnelix.plugdj.api.model.PDJPlayback;
import com.evnelix.plugdj.utils.PlaybackUtils;
import com.evnelix.plugdj.utils.SoundCloudPlayer;

import me.zhanghai.android.materialprogressbar.MaterialProgressBar;

import xyz.pelvitro.youtubeapi.YouTubeListener;
import xyz.pelvitro.youtubeapi.YouTubePlayer;
import xyz.pelvitro.youtubeapi.YouTubePlayer.PlayerState;
import xyz.pelvitro.youtubeapi.YouTubePlayer.Quality;
import xyz.pelvitro.youtubeapi.YouTubePlayerView;

public class PDJVideoPlayer extends FrameLayout {

	/**
	 * UNINITIALIZED until initPlayer runs, INITIALIZING while the YouTube player loads,
	 * INITIALIZED from onPlayerReady on; reload and destroy do not reset it.
	 */
	public enum State {
		UNINITIALIZED, INITIALIZING, INITIALIZED
	}

	/**
	 * The playback last passed to play; play uses it to skip a repeat request, and stopPlayback
	 * and the YouTube error callback clear it.
	 */
	private com.evnelix.plugdj.api.model.PDJPlayback playback;

	private DetachListener detachListener;

	private MaterialProgressBar progressBar;
	private SoundCloudPlayer exoPlayer;

	private Quality videoQuality = Quality.MEDIUM;

	/**
	 * Set by play, resume and the YouTube PLAYING callback, cleared by the other callbacks;
	 * isMediaPlaying requires it together with a player's own playing state.
	 */
	public boolean videoPlaying = false;
	private State playerState = State.UNINITIALIZED;

	public interface DetachListener {
		void onVideoPlayerDetached();
	}

	/**
	 * True only from onPlayerReady until reload or destroy.
	 */
	private boolean playerReady = false;

	private YouTubePlayerView youTubeView;
	private YouTubePlayer youTubePlayer;

	private View rootView;
	private ImageView thumbnailView;
	private TextView errorMessageView;

	private PDJMedia currentMedia;

	public PDJVideoPlayer(Context context) {
		super(context);
		this.initView();
	}

	/**
	 * Inflates the player layout and adds it to this view.
	 */
	private void initView() {
		PlugDJ.logDebug("initView");
		// Inflated with a null parent and then added with addView, so the root gets this
		// FrameLayout's default layout params.
		rootView = ((LayoutInflater) getContext().getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.fragment_player, null);
		youTubeView = (YouTubePlayerView) rootView.findViewById(R.id.yt_player);

		thumbnailView = (ImageView) rootView.findViewById(R.id.image_iv);
		thumbnailView.setImageResource(R.drawable.player_none);
		thumbnailView.setVisibility(GONE);

		progressBar = (MaterialProgressBar) rootView.findViewById(R.id.progressbar);
		progressBar.setVisibility(View.VISIBLE);

		this.errorMessageView = (TextView) rootView.findViewById(R.id.ytErrorMessage_tv);
		this.addView(rootView);
	}

	/**
	 * False while either player is missing, so it stays false until YouTube initialisation
	 * completes.
	 */
	public boolean isMediaPlaying() { return youTubePlayer != null && exoPlayer != null && (youTubePlayer.isPlaying() || exoPlayer.isPlaying()) && videoPlaying; }

	/**
	 * Only the YouTube player is paused; the exo player is left as is.
	 */
	public void pause() {
		PlugDJ.logDebug("pause videoplayer");
		if (youTubePlayer != null && exoPlayer != null) {
			videoPlaying = false;
			youTubePlayer.pauseVideo();
		}
	}

	public PDJMedia getCurrentMedia() {
		return currentMedia;
	}

	public void resume() {
		if (youTubePlayer != null && exoPlayer != null) {
			PlugDJ.logDebug("Resuming playback.");
			videoPlaying = true;
			youTubePlayer.playVideo();
		}
	}

	/**
	 * Full teardown when both players exist; if YouTube never became ready, only the exo player is
	 * released. After the first branch youTubeView is null, so initPlayer cannot be called again
	 * on this instance.
	 */
	public void destroy() {
		if (youTubePlayer != null && exoPlayer != null) {
			videoPlaying = false;
			playerReady = false;
			exoPlayer.release();
			youTubeView.destroy();

			youTubePlayer = null;
			exoPlayer = null;
			youTubeView = null;
			PlugDJ.logDebug("Player destroyed!");
		} else if (exoPlayer != null) {
			exoPlayer.release();
			exoPlayer = null;
		}
	}

	/**
	 * Kept for later loadVideo calls in play, and applied at once if the YouTube player is already
	 * ready.
	 */
	public void setVideoQuality(Quality videoQuality) {
		this.videoQuality = videoQuality;
		if(youTubePlayer != null) {
			PlugDJ.logDebug("New default quality: " + videoQuality);
			youTubePlayer.setVideoQuality(videoQuality);
		}
	}

	private void initExoPlayer() {
		// This listener only toggles the spinner and error text; exo errors are printed and change
		// no state.
		exoPlayer = new SoundCloudPlayer(new ExoPlayer.Listener() {
			@Override
			public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {

				switch (playbackState) {
					case ExoPlayer.STATE_BUFFERING:
						errorMessageView.setVisibility(GONE);
						progressBar.setVisibility(View.VISIBLE);
						break;
					case ExoPlayer.STATE_ENDED:
						progressBar.setVisibility(View.VISIBLE);
						break;
					case ExoPlayer.STATE_IDLE:
						progressBar.setVisibility(View.VISIBLE);
						break;
					case ExoPlayer.STATE_PREPARING:
						errorMessageView.setVisibility(GONE);
						progressBar.setVisibility(View.VISIBLE);
						break;
					case ExoPlayer.STATE_READY:
						errorMessageView.setVisibility(GONE);
						progressBar.setVisibility(View.GONE);
						break;

				}
			}

			@Override
			public void onPlayWhenReadyCommitted() {

			}

			@Override
			public void onPlayerError(ExoPlaybackException e) {
				e.printStackTrace();
			}
		});
	}

	/**
	 * The exo player is created synchronously, but youTubePlayer stays null until the asynchronous
	 * onPlayerReady callback delivers it.
	 */
	public void initPlayer() {
		playerState = State.INITIALIZING;
		initExoPlayer();
		this.youTubeView.initializeYoutubePlayer(new YouTubeListener() {
			@Override
			public void onPlayerStateChange(YouTubePlayer youTubePlayer, PlayerState playerState) {
				PlugDJ.logDebug("YouTubePlayerStateChanged: " + playerState);
				switch (playerState) {
					case BUFFERING:
						videoPlaying = false;
						progressBar.setVisibility(View.VISIBLE);
						break;
					// Stopping and clearing after the end leaves the spinner up until play loads
					// the next media.
					case ENDED:
						videoPlaying = false;
						progressBar.setVisibility(View.VISIBLE);
						youTubePlayer.stopVideo();
						youTubePlayer.clearVideo();
						break;
					case PAUSED:
						videoPlaying = false;
						progressBar.setVisibility(View.GONE);
						break;
					case PLAYING:
						videoPlaying = true;
						progressBar.setVisibility(View.GONE);
						break;
					// When the stored playback is YouTube, resume starts it from the unstarted
					// state; for SoundCloud the empty YouTube load stays unstarted.
					case UNSTARTED:
						videoPlaying = false;
						if (playback != null && playback.getMedia() != null && playback.getMedia().getFormat() == PDJMediaType.YOUTUBE) {
							resume();
						}
						progressBar.setVisibility(View.VISIBLE);
						break;
					case CUED:
						videoPlaying = false;
						progressBar.setVisibility(View.GONE);

						break;
				}
			}

			@Override
			public void onPlayerReady(YouTubePlayer youTubePlayer) {
				PlugDJ.logDebug("YouTubePlayer is ready!");
				PDJVideoPlayer.this.youTubePlayer = youTubePlayer;
				playerReady = true;
				playerState = State.INITIALIZED;
				// Announces readiness through the connection manager with this view as the event
				// payload.
				PlugDJ.getInstance().getConnectionManager().publish(new VideoPlayerStateEvent(PDJVideoPlayer.this));
			}

			@Override
			public void onError(YouTubePlayer youTubePlayer, int errorCode) {

				PlugDJ.logDebug("YouTubePlayerError: " + errorCode);

				// Each known code maps to its own message and any other code shows the raw number.
				// Clearing playback afterwards makes the duplicate check in play fail, so the same
				// media can be requested again.
				youTubePlayer.stopVideo();
				youTubePlayer.clearVideo();
				if (errorCode == 150) {
					errorMessageView.setText("This video is unavailable.");
				} else if(errorCode == 100) {
					errorMessageView.setText("The video requested was not found.\n This error occurs when a video has been removed (for any reason) or has been marked as private.");
				} else if(errorCode == 101) {
					errorMessageView.setText("The owner of the requested video does not allow it to be played in embedded players.");
				} else if(errorCode == -2) {
					errorMessageView.setText("No suitable video stream is available.");
				} else if(errorCode == 2) {
					errorMessageView.setText("Video not found.");
				} else {
					errorMessageView.setText("YouTubePlayerError: Code " + errorCode);
				}
				PDJVideoPlayer.this.playback = null;
				errorMessageView.setVisibility(VISIBLE);
			}

			@Override
			public void onPlaybackQualityChange(YouTubePlayer youTubePlayer, Quality quality) {
				PlugDJ.logInfo("YouTube quality changed to: " + quality.name());
			}

		});
	}

	public boolean isPlayerReady() {
		return playerReady;
	}

	public void stop() {
		stopPlayback();
	}

	public void play(PDJPlayback playback) {
		PlugDJInstance plugDJInstance = PlugDJInstance.getCurrent();
		// When the video stream is off or snoozed, the call does nothing and the current state is
		// kept.
		if (!plugDJInstance.getPlayerSettings().videoStream || plugDJInstance.getPlayerSettings().snoozed) { return; }

		// Skips only when the cid and the start time both match the stored playback and media is
		// actually playing; the same track with a new start time reloads.
		if(this.playback != null && playback != null && playback.getMedia() != null && this.playback.getMedia() != null && playback.getMedia().getCid().equals(this.playback.getMedia().getCid()) && this.playback.getStartTime().equals(playback.getStartTime()) && isMediaPlaying()) {
			PlugDJ.logDebug("Nope, already playing this media!");
			return;
		}

		// Stored even when the players are not ready yet, in which case nothing is loaded.
		// playback must not be null, because getMedia is called on it unchecked.
		this.playback = playback;

		PDJMedia media = playback.getMedia();

		// Both players are stopped and the old error is hidden before any new media loads, so the
		// previous track never overlaps the new one.
		if (youTubePlayer != null && exoPlayer != null) {
			youTubePlayer.stopVideo();
			youTubePlayer.clearVideo();
			exoPlayer.stop();
			errorMessageView.setVisibility(View.GONE);
			currentMedia = media;
			if (media != null) {
				PlugDJ.logDebug("Should play something");
				thumbnailView.setVisibility(View.GONE);
				// Position within the current playback, in milliseconds
				int time = (int) PlaybackUtils.getElapsedMillis(playback);
				// For example, 95,400 ms elapsed becomes 95 whole seconds for YouTube through
				// integer division, while SoundCloud gets the full 95,400 ms.
				if (media.getFormat() == PDJMediaType.YOUTUBE) {
					PlugDJ.logInfo("Loading YT media " + media.getCid() + " quality: " + videoQuality);
					youTubePlayer.loadVideo(media.getCid(), time / 1000, videoQuality);
				} else if(media.getFormat() == PDJMediaType.SOUNDCLOUD) {
					// An empty YouTube load blanks the video area while the audio plays through
					// the exo player behind the SoundCloud thumbnail.
					youTubePlayer.loadVideo("");
					thumbnailView.setImageResource(R.drawable.soundcloud);
					thumbnailView.setVisibility(VISIBLE);
					exoPlayer.setTrackId(media.getCid());
					exoPlayer.playFrom(time);
				} else {
					PlugDJ.logDebug("Unsupported format! " + media.getFormat());
				}
			} else {
				youTubePlayer.loadVideo("");
				PlugDJ.logDebug("Nobody is playing :)");
				progressBar.setVisibility(View.GONE);
				thumbnailView.setImageResource(R.drawable.player_none);
				thumbnailView.setVisibility(VISIBLE);
			}
			// Set even for an unsupported format or an empty booth, because no player callback
			// corrects it in those paths.
			videoPlaying = true;
		}
	}

	/**
	 * Safe to call before initialisation because each player is checked separately; it also clears
	 * playback, so the next play always reloads.
	 */
	public void stopPlayback() {
		PlugDJ.logDebug("PDJVideoPlayer stopped.");
		if(exoPlayer != null) {
			exoPlayer.stop();
		}
		if (youTubePlayer != null) {
			youTubePlayer.stopVideo();
		}
		videoPlaying = false;
		playback = null;
	}

	/**
	 * Builds a fresh exo player and reloads the YouTube view; playerReady becomes true again only
	 * through onPlayerReady.
	 */
	public void reload() {
		if (youTubePlayer != null && youTubeView != null && exoPlayer != null) {
			playerReady = false;
			exoPlayer.stop();
			youTubePlayer.stopVideo();
			exoPlayer.release();
			initExoPlayer();
			youTubeView.reloadPlayer();
		}
	}

	@Override
	protected void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(null);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		PlugDJ.logDebug("onAttachedToWindow");
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		PlugDJ.logDebug("onDetachedFromWindow");
	}

	public void attachTo(ViewGroup container, DetachListener listener) { attachTo(container, 0, listener); }

	/**
	 * When the container is already the parent, only the listener is swapped and index is ignored;
	 * otherwise the old parent loses this view and its listener is told before the new container
	 * takes it at index.
	 */
	public void attachTo(ViewGroup container, int index, DetachListener listener) {
		PlugDJ.logDebug(getParent() + "");
		PlugDJ.logDebug(container + "");
		if (getParent() == container) {
			// No need to remove and readd again, just assign listener
			detachListener = listener;
		} else {
			if (getParent() != null) {
				((ViewGroup) getParent()).removeView(this);
				if (detachListener != null) {
					PlugDJ.logDebug("onVideoPlayerDetached(): " + detachListener.getClass().getName());
					detachListener.onVideoPlayerDetached();
				}
			}
			detachListener = listener;
			container.addView(this, index);
		}
	}

	public State getPlayerState() {
		return playerState;
	}
}
