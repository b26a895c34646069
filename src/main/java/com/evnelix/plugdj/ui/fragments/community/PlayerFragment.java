/*
 * Hosts one app-wide PDJVideoPlayer inside a transparent FrameLayout and keeps it playing the
 * room's current media. The player is taken from, or stored into, PlugDJInstance, so it outlives
 * this fragment. onStart and onResume attach it beneath a view that catches taps. onStop and
 * onDestroy weigh screen, keyguard and feature settings to decide whether to stop it or leave it
 * running. Playback waits until the player is ready: a VideoPlayerStateEvent subscribes the
 * fragment to AdvanceEvent, and each advance plays the new media unless the fragment is stopped or
 * picture-in-picture is allowed. Tapping the container cycles its height through four sizes
 * derived from 16:9.
 */
package com.evnelix.plugdj.ui.fragments.community;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;

import com.evnelix.plugdj.PlugDJ;
import com.evnelix.plugdj.PlugDJInstance;
import com.evnelix.plugdj.api.appevents.AppEvent;
import com.evnelix.plugdj.api.appevents.CloseFloatingWindowEvent;
import com.evnelix.plugdj.api.appevents.ReloadPlayerEvent;
import com.evnelix.plugdj.api.appevents.StopPlaybackEvent;
import com.evnelix.plugdj.api.appevents.VideoPlayerStateEvent;
import com.evnelix.plugdj.api.events.AdvanceEvent;
import com.evnelix.plugdj.api.model.PDJPlayback;
import com.evnelix.plugdj.api.model.PDJRoomState;
import com.evnelix.plugdj.api.websocket.model.EventHandler;
import com.evnelix.plugdj.manager.AppEventManager;
import com.evnelix.plugdj.manager.WebSocketEventDispatcher;
import com.evnelix.plugdj.ui.CommunityActivity;
import com.evnelix.plugdj.ui.views.PDJVideoPlayer;
import com.evnelix.plugdj.utils.LifecycleListener;

import xyz.pelvitro.youtubeapi.YouTubePlayer;

/**
 * Receives three kinds of input: web-socket room events (AdvanceEvent), app events
 * (VideoPlayerStateEvent here, and stop/reload through busListener), and show/hide callbacks from
 * LifecycleListener.
 */
public class PlayerFragment extends Fragment implements WebSocketEventDispatcher.WebSocketEventListener, AppEventManager.AppEventListener, LifecycleListener {
    /**
     * On hide, the room's media is restarted if the player is idle, subject to the checks in
     * resumePlayback.
     */
    @Override
    public void onHide() {
        resumePlayback();
    }

    /**
     * On show, the player is halted only while it still sits in this fragment's container, so a
     * player attached to another parent keeps running.
     */
    @Override
    public void onShow() {
        if (player != null && player.getParent() == container) {
            player.pause();
            player.stopPlayback();
            PlugDJ.logDebug("Stopped and paused!");
        }
    }

    /**
     * MICRO removes half of the 16:9 height, SMALL a third, MEDIUM a sixth and LARGE nothing; see
     * updateLayout.
     */
    public enum PlayerSize {
        MICRO,
        SMALL,
        MEDIUM,
        LARGE
    }

    /**
     * Shared instance that PlugDJInstance also holds.
     */
    private PDJVideoPlayer player;
    /**
     * Root view returned by onCreateView, so getView() yields it; the player is inserted at index
     * 0 under the click view.
     */
    private FrameLayout container;
    private PlayerSize size = PlayerSize.LARGE;
    /**
     * Guards against registering for AdvanceEvent more than once.
     */
    private boolean advanceSubscribed = false;
    /**
     * True from onStop until the next onStart; while set, advances, resumes and reload events do
     * not start media.
     */
    private boolean stopped = false;
    /**
     * Captured when the fragment is constructed and not re-read on each call.
     */
    private PlugDJInstance ins = PlugDJInstance.getCurrent();
    /**
     * True only while actionReceiver is registered, so unregistering happens only after a
     * registration.
     */
    private boolean inPictureInPicture = false;

    /**
     * Keeps a repeated onCreateView on the same fragment from registering for
     * VideoPlayerStateEvent a second time.
     */
    private boolean readyListening = false;
    /**
     * Registered only during picture-in-picture. The refresh action clears compactChat and reloads
     * the player, snooze sets compactChat and stops it, and any other action is ignored.
     */
    private BroadcastReceiver actionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case "com.evnelix.plugdj.REFRESH_ACTION":
                    PlugDJInstance.getCurrent().getFeatureSettings().compactChat = false;
                    player.reload();
                    break;
                case "com.evnelix.plugdj.SNOOZE_ACTION":
                    PlugDJInstance.getCurrent().getFeatureSettings().compactChat = true;
                    player.stop();
                    break;
            }
        }
    };
    /**
     * Kept apart from the fragment's own onAppEvent, which handles only VideoPlayerStateEvent. A
     * stop is always applied, but a reload is skipped while the fragment is stopped.
     */
    private AppEventManager.AppEventListener busListener = new AppEventManager.AppEventListener() {
        @Override
        public void onAppEvent(PlugDJ context, AppEvent event, @Nullable Object o) {
            if (event instanceof StopPlaybackEvent) {
                player.stopPlayback();
            }
            else if (event instanceof ReloadPlayerEvent && !isStopped()) {
                player.reload();
            }
        }
    };

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Not retained, so a configuration change builds a new fragment that picks up the shared
        // player again below.
        setRetainInstance(false);

        YouTubePlayer.setDebugMode(false);
        this.container = new FrameLayout(getContext());
        this.container.setBackgroundColor(Color.TRANSPARENT);

        PlugDJ.logDebug("PlayerViewCreated " + toString());

        // Reuses the app-wide player when one exists. A player that is not ready is destroyed and
        // replaced, and the replacement is stored back so later fragments share it.
        if (PlugDJInstance.getVideoPlayer() == null) {
            player = new PDJVideoPlayer(PlugDJInstance.getCurrent().getContext());
            PlugDJInstance.setVideoPlayer(player);
        } else {
            player = PlugDJInstance.getVideoPlayer();
            if (player != null && !player.isPlayerReady()) {
                PlugDJ.logDebug("Creating new instance as previous is broken!");
                player.destroy();
                player = new PDJVideoPlayer(PlugDJInstance.getCurrent().getContext());
                PlugDJInstance.setVideoPlayer(player);
            }
        }

        // Tapping the player cycles through the available sizes
        View clickView = new View(getContext());
        // Order is MICRO to SMALL to MEDIUM to LARGE and back to MICRO, followed by a height
        // recalculation.
        clickView.setOnClickListener((v) -> {
            PlugDJ.logDebug("click");
            if (size == PlayerSize.MICRO)
                size = PlayerSize.SMALL;
            else if (size == PlayerSize.SMALL)
                size = PlayerSize.MEDIUM;
            else if (size == PlayerSize.MEDIUM)
                size = PlayerSize.LARGE;
            else if (size == PlayerSize.LARGE)
                size = PlayerSize.MICRO;

            updateLayout();
        });

        // Added first; the player is later inserted at index 0, so this view stays on top and
        // receives the taps.
        this.container.addView(clickView);

        PlugDJ.logDebug("Player Status: ready? " + player.getPlayerState());
        // A ready player can take advances at once; otherwise the fragment waits for
        // VideoPlayerStateEvent, whose handler calls subscribeAdvance.
        if (player != null && player.isPlayerReady()) {
            subscribeAdvance();
        } else if (!readyListening) {
            ins.getConnectionManager().register(this, VideoPlayerStateEvent.class);
            readyListening = true;
        }

        // Unregistered again in onDestroy.
        ins.getConnectionManager().register(busListener, StopPlaybackEvent.class, ReloadPlayerEvent.class);
        return this.container;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // Initial sizing; updateLayout defers its work until the container has a parent.
        updateLayout();
        super.onViewCreated(view, savedInstanceState);
    }

    private void updateLayout() {
        // Posted so it runs after layout, when the parent's width is known; if the view or its
        // parent is gone by then, nothing changes.
        this.container.post(() -> {
            View view = getView();
            if (view == null)
                return;
            ViewParent parent = view.getParent();
            if (parent == null)
                return;

            ViewGroup.LayoutParams lp = this.container.getLayoutParams();
            ViewGroup vg = (ViewGroup) getView().getParent();

            if (getView().getParent() != null) {
                // 16:9 height, reduced depending on the chosen size
                lp.height = Math.round(vg.getWidth() / 16f * 9);
                // For a 1080 px wide parent the full height is round(607.5) = 608. MICRO subtracts
                // 304 (height 304), SMALL 202 (406), MEDIUM 101 (507), and LARGE leaves h at 0
                // (608).
                int h = 0;

                switch (size) {
                    case MICRO:
                        h = (int) (lp.height / 2f);
                        break;
                    case SMALL:
                        h = lp.height / 3;
                        break;
                    case MEDIUM:
                        h = lp.height / 6;
                        break;
                }

                // The width is passed through unchanged; only the height is reduced.
                setContainerSize(lp.width, lp.height - h);
            }
        });
    }

    private void setContainerSize(int w, int h) {
        ViewGroup.LayoutParams lp = this.container.getLayoutParams();
        lp.width = w;
        lp.height = h;
        // Reassigning the params is what makes the container relayout at the new size.
        this.container.setLayoutParams(lp);
    }

    @Override
    public void onPictureInPictureModeChanged(boolean isInPictureInPictureMode) {
        // Entering picture-in-picture registers the refresh/snooze receiver and lets the container
        // fill the window. Leaving it unregisters the receiver only if it was registered, then
        // restores the 16:9 sizing.
        if (isInPictureInPictureMode) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.evnelix.plugdj.REFRESH_ACTION");
            filter.addAction("com.evnelix.plugdj.SNOOZE_ACTION");
            inPictureInPicture = true;
            getActivity().registerReceiver(actionReceiver, filter);

            setContainerSize(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        } else {
            if (inPictureInPicture) {
                getActivity().unregisterReceiver(actionReceiver);
            }
            updateLayout();
            inPictureInPicture = false;
        }
        super.onPictureInPictureModeChanged(isInPictureInPictureMode);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // isInPictureInPictureMode needs API 24, so older devices always get the 16:9 layout. In
        // picture-in-picture the container fills the width and wraps its height.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            if (getActivity().isInPictureInPictureMode())
                setContainerSize(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            else
                updateLayout();
        }
        else
            updateLayout();
    }

    public PDJVideoPlayer getPlayer() {
        return player;
    }

    /**
     * Registers with the session manager once; repeated calls only keep the flag set.
     */
    public void subscribeAdvance() {
        if (!advanceSubscribed) {
            PlugDJInstance.getInstance().getSessionManager().register(this, AdvanceEvent.class);
        }
        advanceSubscribed = true;
    }

    /**
     * Removes this fragment from both managers, covering VideoPlayerStateEvent on the connection
     * manager and AdvanceEvent on the session manager.
     */
    public void unsubscribe() {
        advanceSubscribed = false;
        if (ins != null) {
            ins.getConnectionManager().unregister(this);
            ins.getSessionManager().unregister(this);
        }
    }

  @Override
  public void onAppEvent(PlugDJ context, EventHandler event,
        PDJRoomState roomState, @Nullable Object sender) {
    // A null event is handled like an advance and plays the room's current playback. Nothing is
    // played while the fragment is stopped or while the activity allows picture-in-picture.
    if ((event instanceof AdvanceEvent) || (event == null)) {
      PDJPlayback playback = roomState.getPlayback();
      PlugDJ.logDebug("Player: onAdvance");
      if (!isStopped()
            && !(((CommunityActivity) getActivity()).isPipAllowed())) {
        playMedia(playback);
        PlugDJ.logDebug("Player: play();");
      }
    }
  }

    public boolean isStopped() {
        return stopped;
    }

    @SuppressLint("NewApi")
    private boolean isScreenOn() {
        // isInteractive exists from API 20; older releases use isScreenOn.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH ? ((CommunityActivity) getActivity()).getPowerManager().isInteractive() : ((CommunityActivity) getActivity()).getPowerManager().isScreenOn();
    }

    @Override
    public void onStart() {
        // Cleared first so the playback paths below and later resumes are allowed again.
        stopped = false;

        if (ins != null) {

            ins.getConnectionManager().publish(new CloseFloatingWindowEvent());
            if (player != null) {
                // The player is attached only when it has no parent, at index 0 so it stays under
                // the click view. A player whose state is not INITIALIZED is initialized after
                // attaching.
                if (player.getParent() == null) {
                    ((ViewGroup) getView()).addView(player, 0);
                    if (player.getPlayerState() != PDJVideoPlayer.State.INITIALIZED) {
                        PlugDJ.logDebug("onStart() - player not initialized");
                        player.initPlayer();
                    }
                }
            }

            PlugDJ.logDebug("onStart() is screen on? " + isScreenOn() + " " + this.toString());

            if (player != null) {
                PDJRoomState rs = ins.getRoomManager().getRoomState();
                if (rs != null) {
                    // Sizing and playback run on the main thread, using the same
                    // picture-in-picture sizing as onConfigurationChanged. The room state fetched
                    // above is what gets played, and no picture-in-picture check applies here.
                    PlugDJ.runOnMainThread(() -> {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            if (getActivity().isInPictureInPictureMode())
                                setContainerSize(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                            else
                                updateLayout();
                        }
                        else
                            updateLayout();
                        playMedia(rs.getPlayback());
                    });
                }
            }
        }

        super.onStart();
    }

    @Override
    public void onStop() {
        PlugDJInstance pdj = PlugDJInstance.getCurrent();
        // Set before the checks so advances arriving after this point are ignored.
        stopped = true;

        PlugDJ.logDebug("onStop()");

      if ((pdj != null) && (player != null)) {
        PlugDJ.logDebug("onPostStop() i screen locked? " + (((CommunityActivity) getActivity()).getKeyguardManager().isKeyguardLocked()));
        // Net result of the three branches: with the screen on, playback stops exactly when the
        // player is still in this container. With the screen off, it stops unless the lockScreen
        // setting is on and the keyguard is locked.
        if (pdj.getFeatureSettings().floatingWindow && !pdj.getFeatureSettings().videoStream && isScreenOn() && !(((CommunityActivity) getActivity()).getKeyguardManager().isKeyguardLocked()) && player.getParent() == container) {
          PlugDJ.logDebug("1");
          player.stopPlayback();
        } else if (!isScreenOn()) {
          PlugDJ.logDebug("2");
          if (!(pdj.getFeatureSettings().lockScreen)) {
            player.stopPlayback();
          } else if (!(((CommunityActivity) getActivity()).getKeyguardManager().isKeyguardLocked())) {
            player.stopPlayback();
          }
        } else if (player.getParent() == container) {
          PlugDJ.logDebug("3");
          PlugDJ.logDebug("Player stopped");
          player.stopPlayback();
        }
      }

        PlugDJ.logDebug("onStop " + this.toString());
        super.onStop();
    }

    @Override
    public void onDestroy() {
        PlugDJInstance pdj = PlugDJInstance.getCurrent();
        PlugDJ.logDebug("onDestroy");
        // Event registrations and, if registered, the picture-in-picture receiver are released
        // before the player is touched.
        unsubscribe();
        if (inPictureInPicture) {
            getActivity().unregisterReceiver(actionReceiver);
            inPictureInPicture = false;
        }
        if (pdj != null)
            pdj.getConnectionManager().unregister(busListener);

        if (pdj != null && player != null) {
            // The player is stopped and detached only if it still sits in this container and
            // either the floating-window setting is off or the keyguard is locked; otherwise it
            // stays attached.
            if ((!pdj.getFeatureSettings().floatingWindow || (((CommunityActivity) getActivity()).getKeyguardManager().isKeyguardLocked())) && player.getParent() != null && player.getParent() == container) {
                player.stopPlayback();
                container.removeView(player);
            }
            // A locked keyguard with the screen on also stops playback, whether or not the player
            // was detached above.
            if (((CommunityActivity) getActivity()).getKeyguardManager().isKeyguardLocked() && (isScreenOn())) {
                player.stopPlayback();
            }
        }

        // Drops only this fragment's reference; this code does not clear the player stored in
        // PlugDJInstance.
        player = null;
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        PlugDJ.logDebug("onDestroyView");
    }

    @Override
    public void onResume() {
        super.onResume();

        PlugDJ.logDebug("onResume " + this.toString());
        // The first resume attempt happens only when the device is unlocked. After attachTo, a
        // second attempt runs regardless of the keyguard, and it does nothing if media is already
        // playing.
        if (!(((CommunityActivity) getActivity()).getKeyguardManager().isKeyguardLocked())) {
            resumePlayback();
        }

        if (container != null && player != null) {
            player.attachTo(container, 0, null);
            resumePlayback();
            updateLayout();
        }
    }

    @Override
    public void onAppEvent(PlugDJ context, AppEvent event, @Nullable Object sender) {
        // The player's ready signal; from here on, advances start playback.
        if (event instanceof VideoPlayerStateEvent) {
            PlugDJ.logDebug("onPlayerReadyEvent");
            subscribeAdvance();
        }
    }

    /**
     * Replays the room's current playback only when the player is idle, the fragment is not
     * stopped and picture-in-picture is not allowed. A null room state leaves the player as it is.
     */
    private void resumePlayback() {
        // The video may be stopped while it should be playing.
        // If so, then resume it!
        if (player != null && !player.isMediaPlaying()) {
            PDJRoomState roomState = ins.getRoomManager().getRoomState();
            if (roomState != null && !isStopped() && !(((CommunityActivity) getActivity()).isPipAllowed())) {
                PlugDJ.logDebug("Should be playing, resuming!");
                playMedia(roomState.getPlayback());
            }
        }
    }

    private void playMedia(PDJPlayback playback) {
        // While a Chromecast session is active nothing plays locally, and every playback path in
        // this fragment goes through this check.
        if (!ins.getFeatureSettings().chromecastConnected) {
            player.play(playback);
        } else {
            PlugDJ.logInfo("Media won;t be played! Chromecast session is active!");
        }
    }
}
