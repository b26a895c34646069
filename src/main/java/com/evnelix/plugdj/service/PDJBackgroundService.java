/*
 * Runs the app's foreground service: it holds a partial wake lock, posts an ongoing media-style
 * notification whose buttons send token-stamped broadcasts back to its own receiver, and can host
 * a draggable, resizable overlay window into which the shared video player is attached. onCreate
 * sets things up in a fixed order: receiver, wake lock, channel, first notification,
 * startForeground, then listeners on the connection and session managers. onDestroy undoes that
 * setup. Room state is read from the PlugDJ singleton or from event payloads rather than kept in
 * fields. cachedArt, videoPlayer and the overlay views are shared between the notification
 * builder, the event listeners and the touch handlers.
 */
package com.evnelix.plugdj.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v7.graphics.Palette;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evnelix.plugdj.PlugDJ;
import com.evnelix.plugdj.PlugDJApplication;
import com.evnelix.plugdj.R;
import com.evnelix.plugdj.api.appevents.CloseFloatingWindowEvent;
import com.evnelix.plugdj.api.appevents.RoomStateEvent;
import com.evnelix.plugdj.api.appevents.SettingUpdateEvent;
import com.evnelix.plugdj.api.appevents.VideoPlayerAttachEvent;
import com.evnelix.plugdj.api.appevents.VideoPlayerStateEvent;
import com.evnelix.plugdj.api.appevents.WebSocketConnectedEvent;
import com.evnelix.plugdj.api.events.AdvanceEvent;
import com.evnelix.plugdj.api.events.GrabEvent;
import com.evnelix.plugdj.api.events.VoteEvent;
import com.evnelix.plugdj.api.model.PDJMe;
import com.evnelix.plugdj.api.model.PDJMedia;
import com.evnelix.plugdj.api.model.PDJPlayback;
import com.evnelix.plugdj.api.model.PDJPlaylist;
import com.evnelix.plugdj.api.model.PDJRoomState;
import com.evnelix.plugdj.api.translation.PDJCommunitySection;
import com.evnelix.plugdj.api.translation.PDJOtherSection;
import com.evnelix.plugdj.api.websocket.model.EventHandler;
import com.evnelix.plugdj.PlugDJInstance;
import com.evnelix.plugdj.manager.AppEventManager;
import com.evnelix.plugdj.manager.WebSocketEventDispatcher;
import com.evnelix.plugdj.manager.RoomManager;
import com.evnelix.plugdj.ui.CommunityActivity;
import com.evnelix.plugdj.ui.DashboardActivity;
import com.evnelix.plugdj.ui.views.PDJVideoPlayer;
import com.evnelix.plugdj.ui.views.PlugIconOnlyButton;
import com.evnelix.plugdj.utils.Utils;
import com.evnelix.plugdj.utils.TextBuilder;

import java.util.UUID;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Foreground service that shows the media notification with the vote, grab and quit actions
 * and hosts the floating video player window.
 */
public class PDJBackgroundService extends Service implements WebSocketEventDispatcher.WebSocketEventListener, PDJVideoPlayer.DetachListener {

	/**
	 * Custom broadcast actions fired by the notification buttons; the receiver registered in
	 * onCreate listens for these four plus the screen-off and user-present system broadcasts.
	 */
	private static final String ACTION_WOOT = "com.evnelix.plugdj.ACTION_WOOT";
	private static final String ACTION_GRAB = "com.evnelix.plugdj.ACTION_GRAB";
	private static final String ACTION_MEH = "com.evnelix.plugdj.ACTION_MEH";
	private static final String ACTION_QUIT_DJING = "com.evnelix.plugdj.ACTION_QUIT_DJING";
	/**
	 * Extra that carries actionToken; the receiver drops any of the four custom actions whose
	 * extra does not match.
	 */
	private static final String EXTRA_ACTION_TOKEN = "com.evnelix.plugdj.EXTRA_ACTION_TOKEN";
	/**
	 * Channel id, created in onCreate on Android O and later, where a notification posted to a
	 * channel that does not exist is not shown.
	 */
	private static final String NOTIFICATION_CHANNEL = "pdjbg";
	/**
	 * Shared by startForeground, notify and cancel, so each update replaces the same foreground
	 * notification.
	 */
	private static final int NOTIFICATION_ID = 1;
	/**
	 * Vote values passed to RoomManager.vote and compared against the current user's entry in the
	 * room's vote map.
	 */
	private static final int VOTE_WOOT = 1;
	private static final int VOTE_MEH = -1;

	/**
	 * Set at the end of onCreate and cleared first in onDestroy, so getInstance returns null
	 * before setup finishes, after teardown, or when onCreate stopped early.
	 */
	private static PDJBackgroundService instance;
	
	private final IBinder binder = new LocalBinder();
	/**
	 * Fresh random value per service instance, stamped on each action intent so that broadcasts
	 * not built by this instance's notification are ignored.
	 */
	private final String actionToken = UUID.randomUUID().toString();
	private PlugIconOnlyButton snoozeButton;
	private NotificationManager notificationManager;
	private PendingIntent contentIntent;
	private Notification notification;
	private PlugDJ plugDJ;
	private RelativeLayout overlayLayout;
	/**
	 * Pending task that hides the overlay controls; showOverlay cancels and replaces it.
	 */
	private ScheduledFuture hideFuture;
	private WindowManager windowManager;
	private AppEventManager.AppEventListener roomStateListener;
	private FrameLayout floatingWindow;
	private TextView communityNameView, mediaNameView;
	private PlugIconOnlyButton logoButton, closeButton, refreshButton;
	private PowerManager powerManager;
	/**
	 * Partial wake lock acquired in onCreate and released in onDestroy, keeping the CPU running
	 * while the screen is off.
	 */
	private PowerManager.WakeLock wakeLock;
	private PDJOtherSection otherStrings = PlugDJApplication.getTranslation().getOther();
	private PDJCommunitySection communityStrings = PlugDJApplication.getTranslation().getCommunity();
	private PDJVideoPlayer videoPlayer;
	/**
	 * Last album art handed to showNotification; reused when a later call passes no art but
	 * non-empty text, and cleared on each AdvanceEvent.
	 */
	private Bitmap cachedArt;
	
	public static PDJBackgroundService getInstance() {
		return instance;
	}
	
	/**
	 * Returned from onBind so clients in the same process can call this service's methods
	 * directly.
	 */
	public class LocalBinder extends Binder {
		public PDJBackgroundService getService() {
			return PDJBackgroundService.this;
		}
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The system will not recreate the service after killing it; it runs again only when
		// started or bound anew.
		return START_NOT_STICKY;
	}
	
	public void setContentIntent(PendingIntent contentIntent) {
		this.contentIntent = contentIntent;
	}
	
	@SuppressWarnings("deprecation")
	private boolean isScreenOn() {
		// isInteractive exists from API 20; older releases only offer the deprecated isScreenOn.
		return Build.VERSION.SDK_INT >= 20 ? powerManager.isInteractive() : powerManager.isScreenOn();
	}
	
	/**
	 * Builds the text from the current track and the room name and passes null art, so
	 * showNotification falls back to cachedArt; the playback must have media, since title and
	 * author are trimmed without a null check.
	 */
	public void updateNotification(PDJRoomState roomState, Bitmap albumArt) {
		PDJMedia media = roomState.getPlayback().getMedia();
		showNotification(media.getTitle().trim(), media.getAuthor().trim(), roomState.getMeta().getName().trim(), null);
	}
	
	public void showNotification(String title, String text, String subText, Bitmap albumArt) {
		// Art is cached whenever it is given; refreshNotification passes "" as text, so it never
		// picks up cached art and always takes the synchronous build path below.
		if (albumArt != null) cachedArt = albumArt;
		if (albumArt == null && !text.equals("")) albumArt = cachedArt;
		PlugDJ plugDJ = PlugDJ.getInstance();
		final Intent wootIntent = new Intent(ACTION_WOOT);
		final Intent grabIntent = new Intent(ACTION_GRAB);
		final Intent mehIntent = new Intent(ACTION_MEH);
		final Intent quitIntent = new Intent(ACTION_QUIT_DJING);
		// setPackage limits delivery to this app, and the token lets the receiver match each
		// intent to this service instance.
		wootIntent.setPackage(getPackageName()).putExtra(EXTRA_ACTION_TOKEN, actionToken);
		grabIntent.setPackage(getPackageName()).putExtra(EXTRA_ACTION_TOKEN, actionToken);
		mehIntent.setPackage(getPackageName()).putExtra(EXTRA_ACTION_TOKEN, actionToken);
		quitIntent.setPackage(getPackageName()).putExtra(EXTRA_ACTION_TOKEN, actionToken);
		// setOnlyAlertOnce and a null sound keep the frequent re-posts made through this method
		// silent after the first one.
		final NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL)
		.setSmallIcon(R.drawable.icon_notification)
		.setContentTitle(title.trim())
		.setContentText(text.trim())
		.setSubText(subText.trim())
		.setColor(getResources().getColor(R.color.plug_blue))
		.setPriority(NotificationCompat.PRIORITY_MAX)
		.setColorized(true)
		.setShowWhen(false)
		.setOnlyAlertOnce(true)
		.setSound(null)
		.setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
		.setStyle(new android.support.v4.media.app.NotificationCompat.MediaStyle())
		.setOngoing(true);
		if (albumArt != null) builder.setLargeIcon(albumArt);
		if (contentIntent != null) builder.setContentIntent(contentIntent);
		// Buttons appear only while in a room as a non-guest user: the current DJ gets a single
		// quit action, and everyone else gets woot, grab and meh once a track is playing.
		if (plugDJ.getRoomManager().getRoomState() != null) {
			final PDJMe me = plugDJ.getUserManager().getCurrentUser();
			if (!me.isGuest()) {
				final int id = me.getId();
				final PDJRoomState roomState = plugDJ.getRoomManager().getRoomState();
				if (roomState.getBooth().getCurrentDJ() == id) {
					// All four PendingIntents share request code 3; they stay distinct because
					// their actions differ, and FLAG_UPDATE_CURRENT refreshes the token extra on
					// an existing one.
					builder.addAction(R.drawable.icon_quit_djing, "Quit DJ'ing", PendingIntent.getBroadcast(this, 3, quitIntent, PendingIntent.FLAG_UPDATE_CURRENT));
				} else if (roomState.getPlayback().getMedia() != null) {
					// A missing vote entry counts as 0, so neither woot nor meh is highlighted.
					final int vote = (roomState.getVotes().get(id) == null ? 0 : roomState.getVotes().get(id));
					final boolean grabbed = (roomState.getGrabs().get(id) != null);
					// An option already chosen shows its active icon with a null intent, so
					// tapping it does nothing; for example, vote 1 with no grab gives an active,
					// inert woot while grab and meh stay inactive and clickable.
					builder.addAction(vote == VOTE_WOOT ? R.drawable.icon_like2 : R.drawable.icon_like2_inactive, "Woot!", vote != VOTE_WOOT ? PendingIntent.getBroadcast(this, 3, wootIntent, PendingIntent.FLAG_UPDATE_CURRENT) : null);
					builder.addAction(grabbed ? R.drawable.icon_grab2 : R.drawable.icon_grab2_inactive, "Grab", !grabbed ? PendingIntent.getBroadcast(this, 3, grabIntent, PendingIntent.FLAG_UPDATE_CURRENT) : null);
					builder.addAction(vote == VOTE_MEH ? R.drawable.icon_dislike2 : R.drawable.icon_dislike2_inactive, "Meh", vote != VOTE_MEH ? PendingIntent.getBroadcast(this, 3, mehIntent, PendingIntent.FLAG_UPDATE_CURRENT) : null);
				}
			}
		}
		// On Android O and later with art, tinting waits for Palette's asynchronous dominant
		// swatch, so both the notification field and the posted notification change only when the
		// callback runs; without art the build and post happen at once.
		if (albumArt != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			Palette.from(albumArt).generate(new Palette.PaletteAsyncListener() {
				public void onGenerated(Palette p) {
					final Palette.Swatch swatch = p.getDominantSwatch();
					if (swatch != null) builder.setColor(swatch.getRgb());
					notification = builder.build();
					notificationManager.notify(NOTIFICATION_ID, notification);
				}
			});
		} else {
			// onCreate takes this synchronous branch, which matters because startForeground reads
			// the notification field right after.
			notification = builder.build();
			notificationManager.notify(NOTIFICATION_ID, notification);
		}
	}

    /**
     * Reposts with empty texts and no art, so only the room-dependent buttons and the tap target
     * carry information.
     */
    public void refreshNotification() {
        showNotification("", "", "", null);
    }
	
	/**
	 * Without a PlugDJ instance the service stops before registering anything; onDestroy then sees
	 * a null notificationManager and skips releasing the receiver, wake lock and window.
	 */
	@Override
	public void onCreate() {
		if ((plugDJ = PlugDJ.getInstance()) == null) {
			stopSelf();
			return;
		}
		PlugDJ.logInfo("Starting PDJBackgroundService...");
        powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // Screen-off and user-present drive pausing and resuming the floating player; the four
        // custom actions come from the notification buttons.
        final IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_OFF);
		filter.addAction(Intent.ACTION_USER_PRESENT);
		filter.addAction(ACTION_WOOT);
		filter.addAction(ACTION_MEH);
		filter.addAction(ACTION_GRAB);
		filter.addAction(ACTION_QUIT_DJING);
		registerReceiver(actionReceiver, filter);
        windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        wakeLock = ((PowerManager) getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "PlugDJLock");
        wakeLock.acquire();
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        final Intent notificationIntent = new Intent(this, DashboardActivity.class);
        notificationIntent.setAction("main");
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Default tap target that brings DashboardActivity forward; SINGLE_TOP reuses it when it
        // is already on top.
        contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
		// The channel has to exist before refreshNotification posts to it below; a null sound
		// keeps updates quiet.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			final NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL, "Media Notification", NotificationManager.IMPORTANCE_DEFAULT);
			channel.setDescription("Keeps plug.dj app in background");
			channel.setShowBadge(false);
			channel.setSound(null, null);
			notificationManager.createNotificationChannel(channel);
		}
        // Must run before startForeground, which needs the notification field this call fills.
        refreshNotification();
        startForeground(NOTIFICATION_ID, notification);
        // One listener handles all five app event types listed below; it is kept so onTaskRemoved
        // or onDestroy can unregister it.
        roomStateListener = plugDJ.getConnectionManager().register((plugDJ, event, specific) -> {
                if (event instanceof VideoPlayerAttachEvent) {
					PlugDJ.logDebug("Is screen on? " + isScreenOn());
					// With the screen off the attach is ignored, so the window stays hidden and
					// nothing starts playing.
					if (isScreenOn()) {
						final VideoPlayerAttachEvent eventInfo = (VideoPlayerAttachEvent) event;
						final PDJRoomState roomState = PlugDJ.getInstance().getRoomManager().getRoomState();
						if (roomState != null) {
							updateMediaText(roomState);
							communityNameView.setText(roomState.getMeta().getName());
						}
						videoPlayer = eventInfo.getPlayer();
						PlugDJ.logDebug("Video Player: " + videoPlayer);
						// attachTo receives this service as its DetachListener, so a later detach
						// calls onVideoPlayerDetached and closes the window.
						videoPlayer.attachTo(floatingWindow, 0, PDJBackgroundService.this);
						PlugDJ.logDebug("Video Player 2: " + videoPlayer);
						floatingWindow.setVisibility(View.VISIBLE);
						registerAdvanceListener();
						PlugDJ.logDebug("Video Player 3: " + videoPlayer);
						// Autoplay happens only when the user has not snoozed and the player is
						// idle; while snoozed, the snooze button is hidden instead.
						if (!PlugDJInstance.getCurrent().getAndroidOptions().snoozed && !videoPlayer.isMediaPlaying() && roomState != null) videoPlayer.play(roomState.getPlayback());
						if (PlugDJInstance.getCurrent().getAndroidOptions().snoozed) {
							snoozeButton.setVisibility(View.GONE);
						}
					}
                } else if (event instanceof CloseFloatingWindowEvent) {
                    if (floatingWindow != null) closeFloatingWindow();
                } else if (event instanceof VideoPlayerStateEvent) {
                	final VideoPlayerStateEvent eventInfo = (VideoPlayerStateEvent) event;
					final PDJRoomState roomState = plugDJ.getRoomManager().getRoomState();
					// Replays the current room playback on the player that reported the state
					// change.
					if (roomState != null) eventInfo.getPlayer().play(roomState.getPlayback());
				} else if (event instanceof RoomStateEvent) {
                	// Window text follows room state only while a player is attached; the attach
                	// path sets it from the latest state anyway.
                	if (videoPlayer != null) {
                		final RoomStateEvent eventInfo = (RoomStateEvent) event;
                		updateMediaText(eventInfo.getState());
                		communityNameView.setText(eventInfo.getState().getMeta().getName());
					}
				} else if (event instanceof SettingUpdateEvent && ((SettingUpdateEvent) event).getValue() instanceof Boolean) {
                	final SettingUpdateEvent eventInfo = (SettingUpdateEvent) event;
                	if (eventInfo.getSettingName().equalsIgnoreCase("FLOATING_WINDOW")) {
                		if ((Boolean) eventInfo.getValue()) {
							if (floatingWindow != null) removeFloatingWindow();
							initFloatingWindow();
							registerAdvanceListener();
						} else {
							removeFloatingWindow();
						}
					}
				}
		}, VideoPlayerAttachEvent.class, CloseFloatingWindowEvent.class, VideoPlayerStateEvent.class, RoomStateEvent.class, SettingUpdateEvent.class);
		instance = this;
        // At startup the window is prebuilt only below Android O; on newer releases it is built
        // when the FLOATING_WINDOW setting is switched on.
        if (PlugDJInstance.getCurrent().getAndroidOptions().floatingWindow && Build.VERSION.SDK_INT < Build.VERSION_CODES.O) initFloatingWindow();
        plugDJ.getConnectionManager().register(joinListener, WebSocketConnectedEvent.class);
        // Keeps the notification in step with track changes and with the user's own votes and
        // grabs.
        plugDJ.getSessionManager().register(playbackListener, new Class[] {AdvanceEvent.class, VoteEvent.class, GrabEvent.class});
	}
	
	/**
	 * This service then receives AdvanceEvent through onAppEvent until unregisterRoomListener
	 * runs.
	 */
	private void registerAdvanceListener() {
		plugDJ.getSessionManager().register(this, AdvanceEvent.class);
	}
	
	private void unregisterRoomListener() {
		// Unregisters this service object itself; playbackListener is a separate listener object
		// and is not passed here.
		if (plugDJ != null) plugDJ.getSessionManager().unregister(this);
	}
	
	/**
	 * Detaches the player and hides the window but leaves it in the window manager, so a later
	 * attach can reuse it; advance handling stops either way.
	 */
	private void closeFloatingWindow() {
		PlugDJ.logDebug("Floating Window Closed");
        if (floatingWindow != null) {
            floatingWindow.removeView(videoPlayer);
            videoPlayer = null;
            floatingWindow.setVisibility(View.GONE);
        }
		unregisterRoomListener();
	}

    /**
     * After this, floatingWindow is null, so the window has to be built again by
     * initFloatingWindow.
     */
    private void removeFloatingWindow() {
        closeFloatingWindow();
        // removeViewImmediate detaches synchronously, so a fresh window can be added right after,
        // as the settings handler does.
        if (windowManager != null && floatingWindow != null) windowManager.removeViewImmediate(floatingWindow);
        floatingWindow = null;
    }
	
	/**
	 * Swiping the app away unregisters the room listener and exits the PlugDJ instance; nulling
	 * the field stops onDestroy from unregistering it a second time.
	 */
	@Override
	public void onTaskRemoved(Intent rootIntent) {
		PlugDJ.logDebug("onTaskRemoved()");
		final PlugDJInstance plugDJInstance = PlugDJInstance.getCurrent();
		if (roomStateListener != null && plugDJInstance != null) {
	        plugDJInstance.getConnectionManager().unregister(roomStateListener);
	        roomStateListener = null;
	        plugDJInstance.exit(this);
		}
	}

	@Override
	public void onDestroy() {
		instance = null;
		if (roomStateListener != null && plugDJ != null) {
			plugDJ.getConnectionManager().unregister(roomStateListener);
			roomStateListener = null;
		}
		if (plugDJ != null) plugDJ.getConnectionManager().unregister(joinListener);
		if (plugDJ != null) plugDJ.getSessionManager().unregister(playbackListener);
        // notificationManager is set only after the receiver and wake lock in onCreate, so a
        // non-null value shows both exist and must be released.
        if (notificationManager != null) {
            notificationManager.cancel(NOTIFICATION_ID);
            wakeLock.release();
            removeFloatingWindow(); //in case it wasn't removed already
            unregisterReceiver(actionReceiver);
        }
		super.onDestroy();
	}

	/**
	 * Builds the overlay at its minimum size in the bottom-right corner and adds it hidden; the
	 * touch handlers below capture params and the size limits computed here.
	 */
	private void initFloatingWindow() {
		PlugDJ.logDebug("initWindow");
        final DisplayMetrics metrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(metrics);
		final int minWidth = (int) Utils.dpToPx(getApplicationContext(), 200.0F);
		final int minHeight = (int) Utils.dpToPx(getApplicationContext(), 110.0F);
		final int maxWidth = metrics.widthPixels;
		final int maxHeight = metrics.heightPixels;
		// Android O and later require TYPE_APPLICATION_OVERLAY for app overlays; earlier releases
		// use TYPE_SYSTEM_ALERT.
		final int windowType = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
		// NOT_FOCUSABLE leaves key input with whatever is behind the window, and TURN_SCREEN_ON
		// asks the display to wake when the window is shown.
		final WindowManager.LayoutParams params = new WindowManager.LayoutParams(minWidth, minHeight, windowType, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON, PixelFormat.TRANSLUCENT);
		params.gravity = Gravity.LEFT | Gravity.TOP;
		// With left-top gravity, screen size minus window size gives the bottom-right corner; for
		// example, a 1080x1920 screen and a 500x275 minimum give x 580 and y 1645.
		params.x = maxWidth - minWidth;
		params.y = maxHeight - minHeight;
		PlugDJ.logDebug("x: " + params.x + " y: " + params.y);
		PlugDJ.logDebug("maxWidth " + maxWidth);
		PlugDJ.logDebug("maxHeight " + maxHeight);
		final LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        floatingWindow = new FrameLayout(this);
        floatingWindow.setBackgroundColor(Color.BLACK);
        final View overlay = inflater.inflate(R.layout.window_player, null);
        overlayLayout = overlay.findViewById(R.id.overlay);
        communityNameView = overlay.findViewById(R.id.communityName_tv);
        mediaNameView = overlay.findViewById(R.id.mediaName_tv);
        logoButton = overlay.findViewById(R.id.logo);
        closeButton = overlay.findViewById(R.id.close_btn);
        refreshButton = overlay.findViewById(R.id.refresh_btn);
        snoozeButton = overlay.findViewById(R.id.snooze_btn);
        PlugDJ.logDebug("Z: " + mediaNameView);
        PlugDJ.logDebug("Z: " + logoButton);
        // Starting an activity from a service context requires FLAG_ACTIVITY_NEW_TASK; CLEAR_TASK
        // drops the activities already in that task.
        logoButton.setOnClickListener(v -> {
			final Intent intent = new Intent(PDJBackgroundService.this, CommunityActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(intent);
		});
        closeButton.setOnClickListener(v -> {
        	if (videoPlayer != null) videoPlayer.stopPlayback();
        	closeFloatingWindow();
			});
        // Clears the snooze flag, reloads the player and shows the snooze button again.
        refreshButton.setOnClickListener(v -> {
			PlugDJInstance.getCurrent().getAndroidOptions().snoozed = false;
			if (videoPlayer != null) videoPlayer.reload();
			snoozeButton.setVisibility(View.VISIBLE);
		});
        // The snooze flag lives in the Android options, so later attach events skip autoplay until
        // refresh clears it; the next AdvanceEvent shows the button again.
        snoozeButton.setOnClickListener(v -> {
			snoozeButton.setVisibility(View.GONE);
			PlugDJInstance.getCurrent().getAndroidOptions().snoozed = true;
			videoPlayer.stop();
		});
        // The window can be built before a room is joined; it then shows the connecting text until
        // room events arrive.
        final PDJRoomState roomState = PlugDJ.getInstance().getRoomManager().getRoomState();
        if (roomState == null) {
        	communityNameView.setText(communityStrings.PLUGGING_YOU_IN);
        } else {
        	updateMediaText(roomState);
	        communityNameView.setText(roomState.getMeta().getName());
        }

        // dragging the overlay moves the floating window
        overlay.setOnTouchListener(new View.OnTouchListener() {

            private int downX;
            private int downY;
            private int startWindowX;
            private int startWindowY;

            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {

                    case MotionEvent.ACTION_DOWN:
                    	downX = (int) event.getRawX();
                    	downY = (int) event.getRawY();
                        startWindowX = params.x;
                        startWindowY = params.y;
                        // A touch also reveals the controls and restarts their hide timer.
                        showOverlay();
                        break;

                    case MotionEvent.ACTION_MOVE:
                        // The window moves by the finger's raw screen displacement since
                        // touch-down; for example, down at raw x 300, moved to 340, with window x
                        // 580 gives x 620.
                        final int x = (int) event.getRawX() - downX;
                        final int y = (int) event.getRawY() - downY;
                        params.x = x + startWindowX;
                        params.y = y + startWindowY;
                        PlugDJ.logDebug("NEW x: " + params.x + " y: " + params.y);
                        windowManager.updateViewLayout(floatingWindow, params);
                        break;

                    default:
                        break;
                }
                // Returning true for every event keeps the rest of the gesture coming to this
                // listener.
                return true;
            }
        });

		// dragging the resize button changes the window size, falling back to the minimum when out of bounds
		overlay.findViewById(R.id.resize_btn).setOnTouchListener(new View.OnTouchListener() {
			
			private int downX;
			private int downY;
			private int startWidth;
			private int startHeight;

			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				
				case MotionEvent.ACTION_DOWN:
					downX = (int) event.getRawX();
					downY = (int) event.getRawY();
					// Resizing starts from the overlay's current measured size.
					startWidth = overlay.getMeasuredWidth();
					startHeight = overlay.getMeasuredHeight();
					break;

				case MotionEvent.ACTION_MOVE: 
					final int deltaX = (int) event.getRawX() - downX;
					final int deltaY = (int) event.getRawY() - downY;
					int width = startWidth + deltaX;
					int height = startHeight + deltaY;
					// A size outside the allowed range snaps back to the minimum rather than being
					// clamped; for example, start width 600 dragged by -200 with minimum 500 gives
					// 400, which becomes 500.
					if (width < minWidth || width > maxWidth) width = minWidth;
					if (height < minHeight || height > maxHeight) height = minHeight;
					params.width = width;
					params.height = height;
					windowManager.updateViewLayout(floatingWindow, params);
					break;
					
				default:
					break;
				}
				return true;
			}

		});
        // The window is added fully built and then hidden, until a VideoPlayerAttachEvent shows
        // it.
        floatingWindow.addView(overlay);
        windowManager.addView(floatingWindow, params);
        showOverlay();
        floatingWindow.setVisibility(View.GONE);
	}
	
	/**
	 * Shows the controls and schedules them to hide after five seconds; each call cancels the
	 * previous timer, so repeated touches keep them up. The hide is posted to the view so that the
	 * visibility change runs on its UI thread.
	 */
	private void showOverlay() {
		overlayLayout.setVisibility(View.VISIBLE);
		if (hideFuture != null) hideFuture.cancel(true);
		hideFuture = PlugDJ.getScheduler().schedule(() -> overlayLayout.post(() -> {
            overlayLayout.setVisibility(View.GONE);
            hideFuture = null;
        }), 5L, TimeUnit.SECONDS);
	}

    private BroadcastReceiver actionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			// System screen broadcasts carry no token and pass through; a custom action is dropped
			// unless it carries this instance's token.
			if (!Intent.ACTION_USER_PRESENT.equals(action) && !Intent.ACTION_SCREEN_OFF.equals(action)
					&& !actionToken.equals(intent.getStringExtra(EXTRA_ACTION_TOKEN))) {
				return;
			}
			switch (intent.getAction()) {
			case Intent.ACTION_USER_PRESENT:
				// Unlocking restarts the current room playback in the attached player; screen-off
				// stops it.
				if (videoPlayer != null) {
					final PDJRoomState roomState =  PlugDJ.getInstance().getRoomManager().getRoomState();
					if (roomState != null) videoPlayer.play(roomState.getPlayback());
				}
				break;
			case Intent.ACTION_SCREEN_OFF:
				if (videoPlayer != null) videoPlayer.stopPlayback();
				break;
			case ACTION_WOOT:
				PlugDJ.logInfo("should woot");
				PlugDJ.getInstance().getRoomManager().vote(VOTE_WOOT);
				break;
			case ACTION_MEH:
				PlugDJ.logInfo("should meh");
				PlugDJ.getInstance().getRoomManager().vote(VOTE_MEH);
				break;
			case ACTION_GRAB:
				PlugDJ.logInfo("should grab");
				// Grabbing needs an active playlist. The current track's history id goes to
				// activatePlaylist, whose callback refetches that playlist's media, and the toast
				// is shown without waiting for the result.
				final PDJPlaylist playlist = PlugDJ.getInstance().getSettingsManager().getActivePlaylist();
				if (playlist != null) {
					final int playlistId = playlist.getId();
					final String historyId = PlugDJ.getInstance().getRoomManager().getRoomState().getPlayback().getHistoryID();
					PlugDJ.getInstance().getRoomManager().activatePlaylist(playlistId, historyId,
							result -> PlugDJ.getInstance().getSettingsManager().fetchPlaylistMedia(playlistId));
					Toast toast = new Toast(PDJBackgroundService.this);
					LayoutInflater inflater = (LayoutInflater) getSystemService(Service.LAYOUT_INFLATER_SERVICE);
					View view = inflater.inflate(R.layout.toast_added_to_playlist, null);
					toast.setView(view);
					toast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 200);
					toast.setDuration(Toast.LENGTH_LONG);
					toast.show();
	        	} else {
	        		Toast.makeText(PDJBackgroundService.this, "You can't grab without a playlist!", Toast.LENGTH_LONG).show();
				}
				break;
			case ACTION_QUIT_DJING:
				PlugDJ.logInfo("should quit djing");
				PlugDJ.getInstance().getRoomManager().fetchPlayback();
            	break;
            default:
            	break;
        	}
        }
    };

    /**
     * After a websocket reconnect, refreshes the room when the manager still reports it as joined,
     * so room state is reloaded over the new connection.
     */
    private AppEventManager.AppEventListener joinListener = (dj, event, specific) -> {
			if (event instanceof WebSocketConnectedEvent && plugDJ != null && plugDJ.getRoomManager().getState() == RoomManager.State.JOINED) {
				plugDJ.getRoomManager().refresh();
			}
	};
	
	/**
	 * An advance drops the previous track's cached art; vote and grab events repost the
	 * notification only when the current user has an entry.
	 */
	private WebSocketEventDispatcher.WebSocketEventListener playbackListener = new WebSocketEventDispatcher.WebSocketEventListener() {
		@Override
		public void onAppEvent(PlugDJ plugDJ, EventHandler event, PDJRoomState roomState, Object specific) {
			if (event instanceof AdvanceEvent) cachedArt = null;
			if (event instanceof VoteEvent) {
				final PDJMe me = plugDJ.getUserManager().getCurrentUser();
				// Entries for other users do not change this user's buttons, so those events cause
				// no repost.
				if (roomState.getVotes().get(me.getId()) != null) updateNotification(roomState, cachedArt);
			}
			if (event instanceof GrabEvent) {
				final PDJMe me = plugDJ.getUserManager().getCurrentUser();
				if (roomState.getGrabs().containsKey(me.getId())) updateNotification(roomState, cachedArt);
			}
		}
	};
	
	/**
	 * Updates the window text, shows the snooze button again, and plays the new track when the
	 * screen is on and a player is attached.
	 */
	@Override
	public void onAppEvent(PlugDJ plugDJ, EventHandler event, PDJRoomState roomState, Object specific) {
		if (event instanceof AdvanceEvent) {
			final PDJPlayback playback = roomState.getPlayback();
			updateMediaText(roomState);
			snoozeButton.setVisibility(View.VISIBLE);
			if (isScreenOn() && videoPlayer != null) videoPlayer.play(playback);
		}
	}
	
	/**
	 * Writes "author - title" for a playing track, the nobody-playing text when there is no media,
	 * and an error text when playback is missing; a null state leaves the view unchanged.
	 */
	private void updateMediaText(PDJRoomState state) {
		if (state != null) {
			final PDJPlayback playback = state.getPlayback();
			if (playback != null) {
				final PDJMedia media = playback.getMedia();
				if (media != null) {
					String text = new TextBuilder(media.getAuthor()).append(" - ").append(media.getTitle()).toString();
					mediaNameView.setText(text);
					// Selection lets a TextView with marquee ellipsizing scroll long titles.
					mediaNameView.setSelected(true);
				} else {
					mediaNameView.setText(communityStrings.NOBODY_IS_PLAYING);
				}
			} else {
				mediaNameView.setText("!! Something went wrong !!");
			}
		}
	}

	/**
	 * Called by the player when it leaves the window, because attachTo registered this service as
	 * its DetachListener.
	 */
	@Override
	public void onVideoPlayerDetached() {
		closeFloatingWindow();
	}

}
