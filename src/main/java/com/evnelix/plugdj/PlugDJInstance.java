/*
 * Android-side PlugDJ session object that adds Android managers, subscribes itself to session and
 * connection events, and turns those events into notifications, toasts, stored settings,
 * reconnects, restarts or a full exit. getOrCreate hands out the shared static instance under
 * INSTANCE_LOCK and reuses it only when the session string matches. restart and exit tear down
 * extensions, the video player, the room, caches, the socket and the background service in a fixed
 * order; restart then relaunches InitActivity. Settings live in the SharedPreferences stores
 * "account", "settings" and "feedback": loadSettings copies "settings" into AndroidOptions, and
 * each SettingUpdateEvent writes both the field and the stored value. The file helpers back the
 * base class's file calls with app-private directories and plain stream copies.
 */
package com.evnelix.plugdj;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.onesignal.OneSignal;
import com.evnelix.plugdj.android.ChatImagesListener;
import com.evnelix.plugdj.android.avatar.AvatarManager;
import com.evnelix.plugdj.android.avatar.AvatarManager2;
import com.evnelix.plugdj.android.badge.Badge2;
import com.evnelix.plugdj.android.badge.BadgeManager;
import com.evnelix.plugdj.android.chromecast.ChromecastHandler;
import com.evnelix.plugdj.android.extension.ExtensionManager;
import com.evnelix.plugdj.api.PDJExtension;
import com.evnelix.plugdj.api.appevents.AppEvent;
import com.evnelix.plugdj.api.appevents.RoomUserEvent;
import com.evnelix.plugdj.api.appevents.BooleanEvent;
import com.evnelix.plugdj.api.appevents.FeedbackRequestEvent;
import com.evnelix.plugdj.api.appevents.UserFlagEvent;
import com.evnelix.plugdj.api.appevents.ErrorRequestEvent;
import com.evnelix.plugdj.api.appevents.EmptyEventE;
import com.evnelix.plugdj.api.appevents.RoomEvent;
import com.evnelix.plugdj.api.appevents.SettingUpdateEvent;
import com.evnelix.plugdj.api.backend.BackendApi;
import com.evnelix.plugdj.api.events.AdvanceEvent;
import com.evnelix.plugdj.api.events.BanEvent;
import com.evnelix.plugdj.api.events.FriendRequestEvent;
import com.evnelix.plugdj.api.events.KillSessionEvent;
import com.evnelix.plugdj.api.events.ModAddDJEvent;
import com.evnelix.plugdj.api.events.ModBanEvent;
import com.evnelix.plugdj.api.events.ModMoveDJEvent;
import com.evnelix.plugdj.api.events.ModMuteEvent;
import com.evnelix.plugdj.api.events.ModRemoveDJEvent;
import com.evnelix.plugdj.api.events.ModSkipEvent;
import com.evnelix.plugdj.api.events.ModStaffEvent;
import com.evnelix.plugdj.api.events.ModWaitListBanEvent;
import com.evnelix.plugdj.api.events.NameChangedEvent;
import com.evnelix.plugdj.api.events.NameChangedRoomEvent;
import com.evnelix.plugdj.api.events.PlugMaintenanceAlertEvent;
import com.evnelix.plugdj.api.events.PlugMaintenanceModeEvent;
import com.evnelix.plugdj.api.events.PlugMessageEvent;
import com.evnelix.plugdj.api.events.SkipEvent;
import com.evnelix.plugdj.api.model.PDJChatActionType;
import com.evnelix.plugdj.api.model.PDJPlayback;
import com.evnelix.plugdj.api.model.PDJRoomState;
import com.evnelix.plugdj.api.model.PDJUserInvite;
import com.evnelix.plugdj.api.translation.Lang;
import com.evnelix.plugdj.api.translation.PDJChatActionsSection;
import com.evnelix.plugdj.api.translation.PDJOtherSection;
import com.evnelix.plugdj.api.translation.PDJSettingsSection;
import com.evnelix.plugdj.api.websocket.WebSocketClient;
import com.evnelix.plugdj.api.websocket.model.EventHandler;
import com.evnelix.plugdj.manager.AppEventManager;
import com.evnelix.plugdj.manager.SocketManager;
import com.evnelix.plugdj.manager.WebSocketEventDispatcher;
import com.evnelix.plugdj.manager.InitManager;
import com.evnelix.plugdj.manager.ManagerInitializer;
import com.evnelix.plugdj.manager.RoomManager;
import com.evnelix.plugdj.service.OnboardingNotifications;
import com.evnelix.plugdj.service.PDJBackgroundService;
import com.evnelix.plugdj.service.PDJCacheService;
import com.evnelix.plugdj.service.task.FriendInvitesTask;
import com.evnelix.plugdj.ui.CommunityActivity;
import com.evnelix.plugdj.ui.InfoActivity;
import com.evnelix.plugdj.ui.InitActivity;
import com.evnelix.plugdj.ui.views.PDJVideoPlayer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import lombok.SneakyThrows;
import xyz.pelvitro.dhttp.RestCall;

/**
 * Implements both listener interfaces, so one object gets session events through
 * onAppEvent(PlugDJ, EventHandler, PDJRoomState, Object) and connection-manager events through
 * onAppEvent(PlugDJ, AppEvent, Object).
 */
public class PlugDJInstance extends PlugDJ implements WebSocketEventDispatcher.WebSocketEventListener, AppEventManager.AppEventListener {
    /**
     * Static, and reassigned by every constructor call. Any method reads the sections fetched when
     * the latest instance was built, even after the app's translation has been reloaded.
     */
    private static PDJSettingsSection settingsSection;
    private static PDJOtherSection otherSection;
    /**
     * Static, so the player outlives any one instance. restart and exit are the only paths here
     * that destroy it and set it back to null.
     */
    @SuppressLint("StaticFieldLeak")
    private static PDJVideoPlayer videoPlayer;
    /**
     * Guards only the check-and-replace in getOrCreate. destroyInstance clears the static instance
     * without taking it.
     */
    private static final Object INSTANCE_LOCK = new Object();
    /**
     * Public and written outside this file. Here it decides whether a chat mention plays a sound
     * directly or posts a notification.
     */
    public static boolean inForeground = false;
    /**
     * Handle of the repeating minute counter, or null while tracking is stopped.
     * stopSpentTimeTracking depends on that null to know whether anything is running.
     */
    private ScheduledFuture spentTimeTask;
    /**
     * In-memory copy of "spentTime" from the "feedback" store. It is reloaded on every start, so
     * the count carries over between runs.
     */
    private int spentMinutes = 0;
    /**
     * The application context, not the one passed in, so this long-lived object never holds on to
     * an Activity.
     */
    private Context appContext;
    /**
     * Unlike the other two sections this one is per instance, but it is filled from the same
     * translation in the constructor.
     */
    private PDJChatActionsSection chatActionsSection;

    @Override
    public PlugDJ.Options getOptions() {
        // Routes every base-class options lookup to the Android subclass of the options object the
        // constructor installs.
        return getAndroidOptions();
    }

    /**
     * The order matters. Options are replaced before any manager or handler can read them, and
     * managers are registered before the typed getters are used. Event registration comes last,
     * once the translation sections that the handlers print are in place.
     */
    protected PlugDJInstance(Context context, String session) throws IOException {
        super(session);
        options = new PlugDJInstance.AndroidOptions();
        appContext = context.getApplicationContext();
        // Each manager is registered under its own class, which is how the typed getters below
        // find it again.
        registerManager(new ExtensionManager(this));
        registerManager(new ChromecastHandler(this));
        registerManager(new AvatarManager(this));
        registerManager(new BadgeManager(this));
        registerManager(new AvatarManager2(this));
        otherSection = PlugDJApplication.getTranslation().getOther();
        chatActionsSection = PlugDJApplication.getTranslation().getChatActions();
        settingsSection = PlugDJApplication.getTranslation().getSettings();
        registerEvents();
        // These six types are exactly the ones the AppEvent overload of onAppEvent branches on. A
        // type added here also needs a branch there to have any effect.
        getConnectionManager()
                .register(this, RoomUserEvent.class,
                UserFlagEvent.class, SettingUpdateEvent.class, BooleanEvent.class,
                EmptyEventE.class, RoomEvent.class);
    }

    public static PlugDJInstance getCurrent() {
        // Casts the base-class static instance. Yields null when no instance exists, such as right
        // after destroyInstance.
        return (PlugDJInstance) PlugDJ.getInstance();
    }

    public ExtensionManager getExtensionManager() {
        // Each getter looks up the manager the constructor registered for that class and casts it
        // to the concrete type.
        return (ExtensionManager) getManager(ExtensionManager.class);
    }

    public ChromecastHandler getChromecastManager() {
        return (ChromecastHandler) getManager(ChromecastHandler.class);
    }

    public AvatarManager getAvatarModule() {
        return (AvatarManager) getManager(AvatarManager.class);
    }

    public BadgeManager getBadgeManager() {
        return (BadgeManager) getManager(BadgeManager.class);
    }

    public AvatarManager2 getAvatarLoader() {
        return (AvatarManager2) getManager(AvatarManager2.class);
    }

    /**
     * Alias of getAvatarLoader; both return the same AvatarManager2.
     */
    public AvatarManager2 getAvatarManager() {
        return getAvatarLoader();
    }

    public static String getAccountValue(Context context, String key) {
        // Returns null when the key was never stored or was stored as null, as onStarted does for
        // "cookie".
        return context.getSharedPreferences("account", 0).getString(key, null);
    }

    @SuppressLint("ApplySharedPref")
    public static void putAccountValue(Context context, String key, String value) {
        SharedPreferences.Editor editor = context.getSharedPreferences("account", 0).edit();
        editor.putString(key, value);
        editor.commit();
    }

    @SuppressLint("ApplySharedPref")
    public static void putAccountFlag(Context context, String key, boolean value) {
        SharedPreferences.Editor editor = context.getSharedPreferences("account", 0).edit();
        editor.putBoolean(key, value);
        editor.commit();
    }

    /**
     * Example: with a live instance for session "abc", a call with "abc" returns it unchanged. A
     * call with "xyz" or with null builds a new PlugDJInstance and makes it the static instance.
     * The old one is not torn down here; restart or exit must have done that.
     */
    public static PlugDJ getOrCreate(Context context, String session) throws IOException {
        synchronized (INSTANCE_LOCK) {
            PlugDJ result;
            // Reuse the running instance when it belongs to the same session
            if (instance != null && session != null && instance.session != null
                    && instance.session.equals(session)) {
                PlugDJ.logInfo("Detected another instance, reusing...");
                result = instance;
            } else {
                PlugDJ.logInfo("Creating new instance!");
                result = new PlugDJInstance(context, session);
                instance = result;
            }
            return result;
        }
    }

    /**
     * Must run while an instance is still set, because it reaches the Chromecast handler through
     * getCurrent() before clearing the static reference.
     */
    public static void destroyInstance() {
        getCurrent().getChromecastManager().unregister();
        instance = null;
        PlugDJ.logInfo("========================================================");
        PlugDJ.logInfo("          PlugDJ instance has been destroyed!");
        PlugDJ.logInfo("========================================================");
    }

    /**
     * Stops the background service first, so the info screen is not followed by ongoing playback.
     * It then opens InfoActivity with "title" and "message" extras. It takes any Context, and the
     * event handlers pass the application context.
     */
    public static void showInfo(Context context, String title, String message) {
        context.stopService(new Intent(context, PDJBackgroundService.class));
        Intent intent = new Intent(context, InfoActivity.class);
        intent.addFlags(335577088);
        Bundle bundle = new Bundle();
        bundle.putString("title", title);
        bundle.putString("message", message);
        intent.putExtras(bundle);
        context.startActivity(intent);
    }

    public static PDJVideoPlayer getVideoPlayer() {
        return videoPlayer;
    }

    public static void setVideoPlayer(PDJVideoPlayer player) {
        // Called by the UI when a player is created and with null by restart and exit after
        // destroy.
        videoPlayer = player;
    }

    public Context getContext() {
        return appContext;
    }

    public void saveAccountValue(String key, String value) {
        // Instance shortcuts for the static account helpers, bound to the application context.
        putAccountValue(appContext, key, value);
    }

    public void saveAccountFlag(String key, boolean value) {
        putAccountFlag(appContext, key, value);
    }

    /**
     * cancel(true) also interrupts a tick that is running at that moment. The field is cleared so
     * a later start sees no task.
     */
    public void stopSpentTimeTracking() {
        if (spentTimeTask != null) {
            spentTimeTask.cancel(true);
            spentTimeTask = null;
        }
    }

    /**
     * Calls stop first so repeated starts never stack two counters. Example: with 14 saved minutes
     * the first tick fires at once (initial delay 0) and makes 15, which publishes one
     * FeedbackRequestEvent. With 15 saved, the first tick makes 16 and nothing is published,
     * because the check is for equality and not for at least 15.
     */
    public void startSpentTimeTracking() {
        stopSpentTimeTracking();
        SharedPreferences sharedPreferences = appContext.getSharedPreferences("feedback", 0);
        spentMinutes = sharedPreferences.getInt("spentTime", 0);
        // Counts minutes spent in the app and asks for feedback once 15 minutes are reached
        spentTimeTask = PlugDJ.getScheduler().scheduleAtFixedRate(() -> {
            spentMinutes++;
            // Uses apply because this runs every minute on the scheduler thread and need not block
            // for the disk write.
            sharedPreferences.edit().putInt("spentTime", spentMinutes).apply();
            if (spentMinutes == 15) {
                // The tick runs on the scheduler, so the publish is posted to the main thread,
                // where listeners may touch the UI.
                runOnMainThread(() -> {
                    getConnectionManager().publish(new FeedbackRequestEvent());
                });
            }
        }, 0L, 1L, TimeUnit.MINUTES);
    }

    @SuppressLint("ApplySharedPref")
    public void logout(Context context) {
        MaterialDialog dialog = new MaterialDialog.Builder(context)
                .content(otherSection.DIALOG_LOGOUT_CONTENT).progress(true, 100)
                .cancelable(false).canceledOnTouchOutside(false).autoDismiss(false)
                .build();
        dialog.show();
        getUserManager().logout(result -> {
            onStarted();
            BackendApi.INSTANCE.getClient()
                    .getCache().clear();
            BackendApi.INSTANCE.getClient()
                    .removeHeader("Cookie");
            runOnMainThread(() -> {
                PlugDJApplication.getNotificationManager().cancel("friendInvites", 53);
                // Clears every entry of "hiddenNotifications" with commit, so the next account
                // starts with nothing hidden.
                appContext.getSharedPreferences("hiddenNotifications", 0).edit().clear().commit();
                dialog.dismiss();
                restart(context);
            });
        }, e -> {
            logError("logout-failed", e);
            runOnMainThread(() -> {
                dialog.dismiss();
                Toast.makeText(context, "Failed!", 1).show();
            });
        });
    }

    /**
     * Each loaded extension is disabled before it is unloaded. Any exception ends the loop at that
     * extension and is only printed, but clear() still runs afterwards.
     */
    private void unloadExtensions() {
        ExtensionManager extensionModule = getExtensionManager();
        try {
            for (PDJExtension extension : extensionModule.getLoadedExtensions()) {
                extensionModule.disableExtension(extension);
                extensionModule.unloadExtension(extension);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        extensionModule.clear();
    }

    /**
     * After destroyInstance the static instance is null. The later steps work because they call
     * methods on this object, not through getCurrent(). The caches, socket, connection and session
     * managers are cleared before InitActivity is launched last. The background service is stopped
     * first so nothing plays during the new start.
     */
    public void restart(Context context) {
        unloadExtensions();
        if (getVideoPlayer() != null) {
            getVideoPlayer().destroy();
            setVideoPlayer(null);
        }
        // The room is left only when the room manager is somewhere other than the dashboard.
        // Leaving from the dashboard has nothing to leave.
        if (getRoomManager().getState() != RoomManager.State.DASHBOARD) {
            getRoomManager().leaveRoom(null);
        }
        destroyInstance();
        // Cached answers (e.g. users/me of a guest who has just logged in) belong to the old state.
        BackendApi.INSTANCE.getClient().getCache().clear();
        com.bumptech.glide.Glide.get(getContext().getApplicationContext())
                .clearMemory();
        getMediaManager().clear();
        stopSpentTimeTracking();
        getWebSocket().disconnect();
        getConnectionManager().clear();
        getSessionManager().clear();
        context.stopService(new Intent(context, PDJBackgroundService.class));
        Intent intent = new Intent(context, InitActivity.class);
        intent.addFlags(335577088);
        context.startActivity(intent);
    }

    /**
     * Only an Activity context closes a screen, with task removal on API 21 and up. Event handlers
     * pass the application context, which skips that step. Unlike restart it does not call
     * destroyInstance, so the static instance stays set after exit.
     */
    public void exit(Context context) {
        if (context instanceof Activity) {
            if (Build.VERSION.SDK_INT >= 21) {
                ((Activity) context).finishAndRemoveTask();
            } else {
                ((Activity) context).finish();
            }
        }
        unloadExtensions();
        stopSpentTimeTracking();
        if (getRoomManager().getState() != RoomManager.State.DASHBOARD) {
            getRoomManager().leaveRoom(null);
        }
        getMediaManager().clear();
        getWebSocket().disconnect();
        context.stopService(new Intent(context, PDJBackgroundService.class));
        PDJCacheService.keepRunning = false;
        // shutdownNow cancels the pending periodic and retry tasks. awaitTermination then blocks
        // the calling thread for up to 5 seconds. An interrupt during the wait is printed and the
        // shutdown goes on.
        ExecutorService service = PlugDJ.getScheduler();
        service.shutdownNow();
        try {
            service.awaitTermination(5000L, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        com.bumptech.glide.Glide.get(getContext().getApplicationContext())
                .clearMemory();
        if (getVideoPlayer() != null) {
            getVideoPlayer().destroy();
            setVideoPlayer(null);
        }
        getChromecastManager().stopSession();
        // The backend client is reset last among the network steps, after the socket has already
        // been disconnected.
        BackendApi.INSTANCE.resetClient();
        System.gc();
        PlugDJ.logInfo("==========================================================\n                  EXIT!\n==========================================================");
    }

    public Boolean getSetting(String key, boolean defaultValue) {
        // Reads from the "settings" store that loadSettings and the SettingUpdateEvent branch also
        // use. The value is boxed to Boolean.
        return appContext.getSharedPreferences("settings", 0).getBoolean(key, defaultValue);
    }

    public void putSetting(String key, boolean value) {
        // Both put helpers commit at once, so a setting written just before a restart survives it.
        SharedPreferences.Editor editor = appContext.getSharedPreferences("settings", 0).edit();
        editor.putBoolean(key, value);
        editor.commit();
    }

    public void putSettingString(String key, String value) {
        SharedPreferences.Editor editor = appContext.getSharedPreferences("settings", 0).edit();
        editor.putString(key, value);
        editor.commit();
    }

    /**
     * Subscribes this object on the session manager. The EventHandler overload of onAppEvent acts
     * only on AdvanceEvent, PlugMaintenanceModeEvent, KillSessionEvent, NameChangedEvent and
     * NameChangedRoomEvent. Every other type listed here passes through it with no effect.
     */
    public void registerEvents() {
        getSessionManager()
                .register(this, ModStaffEvent.class, PlugMaintenanceModeEvent.class, KillSessionEvent.class,
                PlugMaintenanceAlertEvent.class, BanEvent.class, SkipEvent.class, ModSkipEvent.class,
                AdvanceEvent.class, PlugMessageEvent.class, FriendRequestEvent.class, ModBanEvent.class,
                ModWaitListBanEvent.class, ModMuteEvent.class, ModMoveDJEvent.class, ModAddDJEvent.class,
                ModRemoveDJEvent.class, NameChangedRoomEvent.class, NameChangedEvent.class);
    }

    /**
     * Maps an action type and a variant index i to a translated string. Any index or type without
     * a case falls through to null. Example: ModWaitListBan with i = 2 gives the booth-ban "DAY"
     * text, while ModMute with i = 3 breaks out and returns null. For ModStaff, indices 0 and 1
     * are full sentences and 2 to 6 are lower-cased role names.
     */
    @Override
    public String formatChatAction(PDJChatActionType type, int i) {
        switch (type) {
            case MaintenanceAlert:
                if (i == 0) {
                    return chatActionsSection.MAINTENANCE_MODE_SYSTEM_ALERT;
                }
                if (i == 1) {
                    return chatActionsSection.SYSTEM_ALERT;
                }
                break;
            // Same string as MaintenanceAlert with i = 1, whatever the index is.
            case SystemMessage:
                return chatActionsSection.SYSTEM_ALERT;
            case ModBan:
                if (i == 0) {
                    return otherSection.BAN_CHAT_NOTIFICATION_ONE_HOUR;
                }
                if (i == 1) {
                    return otherSection.BAN_CHAT_NOTIFICATION_ONE_DAY;
                }
                if (i == 2) {
                    return otherSection.BAN_CHAT_NOTIFICATION_FOREVER;
                }
                break;
            case Skip:
                return chatActionsSection.DECIDED_TO_SKIP;
            case ModSkip:
                return chatActionsSection.SKIPPED_CURRENT_DJ;
            case ModWaitListBan:
                if (i == 0) {
                    return otherSection.BOOTH_BAN_CHAT_NOTIFICATION_15MIN;
                }
                if (i == 1) {
                    return otherSection.BOOTH_BAN_CHAT_NOTIFICATION_HOUR;
                }
                if (i == 2) {
                    return otherSection.BOOTH_BAN_CHAT_NOTIFICATION_DAY;
                }
                if (i == 3) {
                    return otherSection.BOOTH_BAN_CHAT_NOTIFICATION_FOREVER;
                }
                break;
            case ModMute:
                if (i == 0) {
                    return otherSection.MUTE_CHAT_NOTIFICATION_15MIN;
                }
                if (i == 1) {
                    return otherSection.MUTE_CHAT_NOTIFICATION_30MIN;
                }
                if (i == 2) {
                    return otherSection.MUTE_CHAT_NOTIFICATION_45MIN;
                }
                break;
            case ModMoveDJ:
                return otherSection.DJ_MOVED_CHAT_NOTIFICATION;
            case ModAddDJ:
                if (i == 0) {
                    return otherSection.DJ_ADD_CHAT_NOTIFICATION;
                }
                if (i == 1) {
                    return otherSection.DJ_BOOTH_ADD_CHAT_NOTIFICATION;
                }
                break;
            case ModRemoveDJ:
                if (i == 0) {
                    return otherSection.DJ_REMOVED_CHAT_NOTIFICATION;
                }
                if (i == 1) {
                    return otherSection.DJ_BOOTH_REMOVED_CHAT_NOTIFICATION;
                }
                break;
            case ModStaff:
                if (i == 0) {
                    return chatActionsSection.STAFF_ROLE_CHANGED;
                }
                if (i == 1) {
                    return chatActionsSection.REMOVED_FROM_STAFF;
                }
                if (i == 2) {
                    return otherSection.RDJ.toLowerCase();
                }
                if (i == 3) {
                    return otherSection.BOUNCER.toLowerCase();
                }
                if (i == 4) {
                    return otherSection.MANAGER.toLowerCase();
                }
                if (i == 5) {
                    return otherSection.CO_HOST.toLowerCase();
                }
                if (i == 6) {
                    return otherSection.HOST.toLowerCase();
                }
                break;
            case DJCycle:
                if (i == 0) {
                    return otherSection.DJ_CYCLE_ENABLED_CHAT_NOTIFICATION;
                }
                if (i == 1) {
                    return otherSection.DJ_CYCLE_DISABLED_CHAT_NOTIFICATION;
                }
                break;
            case DJListLocked:
                if (i == 0) {
                    return otherSection.DJ_LIST_UNLOCKED_CHAT_NOTIFICATION;
                }
                if (i == 1) {
                    return otherSection.DJ_LIST_LOCKED_CHAT_NOTIFICATION;
                }
                if (i == 2) {
                    return otherSection.DJ_LIST_LOCKED_AND_CLEARED_CHAT_NOTIFICATION;
                }
                break;
            case MinChatLevel:
                return otherSection.MIN_CHAT_LEVEL_CHAT_NOTIFICATION;
            case UserNameChanged:
                return otherSection.USERNAME_CHANGED_CHAT_NOTIFICATION;
            case UserNameChangedTOS:
                return otherSection.USERNAME_CHANGED_TOS_CHAT_NOTIFICATION;
            default:
                break;
        }
        return null;
    }

    /**
     * Called for the session events registered in registerEvents. For AdvanceEvent the extra
     * object is the new PDJPlayback. The other events handled here ignore it and use only this
     * instance.
     */
    @Override
    public void onAppEvent(PlugDJ dj, EventHandler event,
            PDJRoomState state, Object o) {
        if (event instanceof AdvanceEvent) {
            PDJPlayback playback = (PDJPlayback) o;
            // Playback without media returns early. That also skips clearing waitingForAdvance and
            // the DJ check below.
            if (playback.getMedia() == null) {
                return;
            }
            // The thumbnail fetch runs on the executor so the event thread never waits on the
            // network. The background notification is only shown once the image has decoded.
            PlugDJ.getExecutorService().execute(() -> {
                try {
                    // String.replace swaps every "default" in the URL for "hqdefault", not just
                    // the first.
                    InputStream imageStream = new URL(playback.getMedia().getImage()
                            .replace("default", "hqdefault")).openStream();
                    Bitmap bitmap;
                    try {
                        bitmap = BitmapFactory.decodeStream(imageStream);
                    } finally {
                        imageStream.close();
                    }
                    // decodeStream gives null for data it cannot decode. No notification is shown
                    // then.
                    if (bitmap == null) {
                        return;
                    }
                    int height = bitmap.getHeight();
                    // Trim the letterbox bars off the high quality thumbnail
                    int crop = height / 4;
                    // Example: a 480×360 thumbnail gives crop = 90, so the copy starts at y = 45
                    // and is 270 high, dropping 45 pixels at the top and 45 at the bottom.
                    Bitmap cropped = Bitmap.createBitmap(bitmap, 0, crop / 2, bitmap.getWidth(), height - crop);
                    PDJBackgroundService.getInstance()
                            .showNotification(playback.getMedia().getTitle(), playback.getMedia().getAuthor(),
                            state.getMeta().getName(), cropped);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            });
            if (getAndroidOptions().waitingForAdvance) {
                getAndroidOptions().waitingForAdvance = false;
            }
            // Only when the signed-in user is now the booth's DJ: the onboarding job is cancelled
            // and an analytics "Played" event is sent.
            if (dj.getUserManager().getCurrentUser().getId() == state.getBooth().getCurrentDJ()) {
                OnboardingNotifications.cancelJob(appContext, 102, 3);
                ((PlugDJApplication) appContext.getApplicationContext()).getTracker()
                        .send(new HitBuilders.EventBuilder().setCategory("Community").setAction("Song")
                        .setLabel("Played").build());
            }
        }
        if (event instanceof PlugMaintenanceModeEvent) {
            // exit gets the application context, so no Activity is finished here; the info screen
            // opened next is what the user sees.
            exit(appContext);
            showInfo(getContext(), otherSection.MAINTENANCE_MODE,
                    otherSection.MAINTENANCE_MODE_TEXT);
        }
        if (event instanceof KillSessionEvent) {
            exit(appContext);
            showInfo(getContext(), otherSection.SESSION_EXPIRED,
                    otherSection.SESSION_EXPIRED_TEXT);
        }
        if (event instanceof NameChangedEvent || event instanceof NameChangedRoomEvent) {
            // setState comes after disconnect and before the post. The DisconnectEvent handler in
            // onAppEvent therefore sees RECONNECTING and calls reconnect.
            getWebSocket().disconnect();
            // The state must be RECONNECTING by the time the BooleanEvent below is handled. A
            // normal disconnect leaves another state and causes no reconnect.
            getWebSocket().setState(WebSocketClient.State.RECONNECTING);
            getConnectionManager().publish(new BooleanEvent(false));
        }
    }

    /**
     * Resets the init manager and runs init on the executor for SocketManager alone. A failed
     * attempt schedules another full reconnect 5 seconds later, and this repeats without limit
     * until onDone. The "reconnecting..." log is written right after submitting, usually before
     * init has begun.
     */
    private void reconnect() {
        getInitManager().reset();
        getExecutorService()
                .execute(() -> getInitManager()
                .init(false, new InitManager.InitListener() {
            @Override
            public void onInitialized(PlugDJ dj, ManagerInitializer initializer) {}

            @Override
            public void onInitError(Exception e) {
                PlugDJ.logInfo("Will try again in 5 sec!");
                PlugDJ.getScheduler().schedule(() -> {
                    PlugDJInstance.this.reconnect();
                }, 5L, TimeUnit.SECONDS);
            }

            @Override
            public void onDone() {
                PlugDJ.logInfo("Reconnect successful!");
            }
        }, new Class[]{SocketManager.class}, new ChatImagesListener()));
        PlugDJ.logInfo("reconnecting...");
    }

    @Override
    public void onAppEvent(PlugDJ dj, AppEvent event, Object o) {
        // Stays -1 unless a known boolean setting name matches. The index switch then does
        // nothing, but the value is still stored.
        int settingIndex = -1;
        if (event instanceof RoomEvent) {
            // Opens the community screen for the event's room from the application context.
            RoomEvent openEvent = (RoomEvent) event;
            CommunityActivity.Companion.openRoom(appContext,
                    openEvent.getRoom());
        } else if (event instanceof EmptyEventE) {
            // Hands the media manager's current invite list to FriendInvitesTask for notification.
            List<PDJUserInvite> list = getMediaManager().getInvites();
            FriendInvitesTask.INSTANCE.notifyInvites(this, list);
        } else if (event instanceof BooleanEvent) {
            BooleanEvent disconnectEvent = (BooleanEvent) event;
            PlugDJ.logInfo("Disconnected.");
            // The event's boolean is not read. Only the socket state chosen by the name-change
            // handler decides whether to reconnect.
            if (getWebSocket().getState() == WebSocketClient.State.RECONNECTING) {
                PlugDJ.logInfo("should try to reconnect");
                reconnect();
            }
        } else if (event instanceof RoomUserEvent) {
            RoomUserEvent mentionEvent = (RoomUserEvent) event;
            PlugDJ.logInfo("Chat Mention!");
            // Exactly one sound source per mention. Sound on and notification off plays the
            // ringtone. Sound on in the foreground plays the ringtone. Sound on, notification on
            // and in the background plays no ringtone here, because the notification below carries
            // the sound.
            if (getAndroidOptions().chatMentionSound && !getAndroidOptions().chatMentionNotification
                    || inForeground && getAndroidOptions().chatMentionSound) {
                RingtoneManager.getRingtone(getContext(),
                        Uri.parse("android.resource://" + appContext.getPackageName() + "/raw/badoop")).play();
            }
            if (getAndroidOptions().chatMentionNotification && !inForeground) {
                // Falls back to a bundled drawable when no cached badge is found for the user's
                // badge.
                Badge2 badge = Badge2.findCached(mentionEvent.getUser()
                        .getBadge(), true);
                Bitmap bitmap = badge != null ? badge.getBitmap()
                        : BitmapFactory.decodeResource(getContext().getResources(), R.drawable.roundedsquare);
                Intent intent = new Intent(getContext(), CommunityActivity.class);
                // The request code comes from the current time, so each mention gets its own
                // PendingIntent instead of updating an earlier one.
                PendingIntent activity = PendingIntent.getActivity(getContext(),
                        (int) System.currentTimeMillis(), intent, 0);
                // "%username%" in the translated text is replaced by the mentioning user's name.
                String text = otherSection.CHAT_MENTION_NOTIFICATION_TEXT.replace("%username%",
                        mentionEvent.getUser().getUsername());
                Notification notification = new NotificationCompat.Builder(getContext(), "mention")
                        .setContentTitle(otherSection.CHAT_MENTION_NOTIFICATION_TITLE).setLargeIcon(bitmap)
                        .setSmallIcon(R.drawable.icon_rename).setColor(Color.parseColor("#1189d5")).setContentText(text)
                        .setPriority(1).setContentIntent(activity).build();
                notification.flags |= 0x10;
                if (getAndroidOptions().chatMentionSound) {
                    notification.sound = Uri.parse("android.resource://" + appContext.getPackageName()
                            + "/raw/badoop");
                }
                ((NotificationManager) getContext().getSystemService("notification"))
                        .notify(mentionEvent.getUser().getId(), notification);
            }
        } else if (event instanceof UserFlagEvent) {
            UserFlagEvent inviteEvent = (UserFlagEvent) event;
            String username = inviteEvent.getUser().getUsername();
            // Flag false means the invitation was sent; true means it was accepted. Both show a
            // short toast with the name filled in.
            if (!inviteEvent.getFlag()) {
                Toast.makeText(getContext(),
                        otherSection.FRIEND_INVITATION_SENT_TOAST.replace("%username%", username), 0).show();
            } else {
                Toast.makeText(getContext(),
                        otherSection.FRIEND_INVITATION_ACCEPTED_TOAST.replace("%username%", username), 0).show();
            }
        } else if (event instanceof SettingUpdateEvent) {
            // Boolean values go through two steps: the setting name is mapped to a local index,
            // and the index chooses the option field and the analytics event. The numbers only
            // pair the two switches. Example: "NSFW" gives 9, which sets showNsfw and sends the
            // label "Shown" or "Hidden".
            if (((SettingUpdateEvent) event).getValue() instanceof Boolean) {
                Tracker tracker = ((PlugDJApplication) getContext().getApplicationContext())
                        .getTracker();
                SettingUpdateEvent settingEvent = (SettingUpdateEvent) event;
                switch (settingEvent.getSettingName()) {
                    case "CHAT_IMAGES":
                        settingIndex = 0;
                        break;
                    case "FRIEND_NOTIFICATION":
                        settingIndex = 4;
                        break;
                    case "AVATAR_MODE":
                        settingIndex = 2;
                        break;
                    case "CHAT_MENTION_NOTIFICATION":
                        settingIndex = 5;
                        break;
                    case "FLOATING_WINDOW":
                        settingIndex = 6;
                        break;
                    case "NSFW":
                        settingIndex = 9;
                        break;
                    case "LOCK_SCREEN":
                        settingIndex = 8;
                        break;
                    case "CHAT_MENTION_SOUND":
                        settingIndex = 1;
                        break;
                    case "VIDEO_STREAM":
                        settingIndex = 3;
                        break;
                    case "PUSH_NOTIFICATIONS":
                        settingIndex = 7;
                        break;
                    default:
                        break;
                }
                switch (settingIndex) {
                    case 0:
                        getAndroidOptions().chatImages = (Boolean) settingEvent.getValue();
                        tracker.send(new HitBuilders.EventBuilder().setCategory("Settings: Chat")
                                .setAction("Chat Images")
                                .setLabel((Boolean) settingEvent.getValue() ? "Enable" : "Disable")
                                .build());
                        break;
                    case 1:
                        getAndroidOptions().chatMentionSound = (Boolean) settingEvent.getValue();
                        tracker.send(new HitBuilders.EventBuilder().setCategory("Settings: Chat")
                                .setAction("Mention Sound")
                                .setLabel((Boolean) settingEvent.getValue() ? "Enable" : "Disable")
                                .build());
                        break;
                    case 2:
                        getAndroidOptions().avatarMode = (Boolean) settingEvent.getValue();
                        PlugDJ.logInfo("AVATAR_MODE: " + getAndroidOptions().avatarMode);
                        tracker.send(new HitBuilders.EventBuilder().setCategory("Settings: App")
                                .setAction("Avatar Mode")
                                .setLabel((Boolean) settingEvent.getValue() ? "Enable" : "Disable")
                                .build());
                        break;
                    case 3:
                        getAndroidOptions().videoStream = (Boolean) settingEvent.getValue();
                        tracker.send(new HitBuilders.EventBuilder().setCategory("Settings: Video")
                                .setAction("Chat Only")
                                .setLabel((Boolean) settingEvent.getValue() ? "Enable" : "Disable")
                                .build());
                        break;
                    case 4:
                        tracker.send(new HitBuilders.EventBuilder().setCategory("Settings: Phone Notification")
                                .setAction("Friend Notification")
                                .setLabel((Boolean) settingEvent.getValue() ? "Enable" : "Disable")
                                .build());
                        getAndroidOptions().friendNotification = (Boolean) settingEvent.getValue();
                        break;
                    case 5:
                        tracker.send(new HitBuilders.EventBuilder().setCategory("Settings: Phone Notification")
                                .setAction("Mention Notification")
                                .setLabel((Boolean) settingEvent.getValue() ? "Enable" : "Disable")
                                .build());
                        getAndroidOptions().chatMentionNotification = (Boolean) settingEvent.getValue();
                        break;
                    case 6:
                        tracker.send(new HitBuilders.EventBuilder().setCategory("Settings: Video")
                                .setAction("Floating Window Mode")
                                .setLabel((Boolean) settingEvent.getValue() ? "Enable" : "Disable")
                                .build());
                        getAndroidOptions().floatingWindow = (Boolean) settingEvent.getValue();
                        break;
                    case 7:
                        tracker.send(new HitBuilders.EventBuilder().setCategory("Settings: Phone Notification")
                                .setAction("Push Notifications")
                                .setLabel((Boolean) settingEvent.getValue() ? "Enable" : "Disable")
                                .build());
                        getAndroidOptions().pushNotifications = (Boolean) settingEvent.getValue();
                        OneSignal.setSubscription((Boolean) settingEvent.getValue());
                        break;
                    case 8:
                        tracker.send(new HitBuilders.EventBuilder().setCategory("Settings: App")
                                .setAction("Lock Screen Mode")
                                .setLabel((Boolean) settingEvent.getValue() ? "Enable" : "Disable")
                                .build());
                        getAndroidOptions().lockScreen = (Boolean) settingEvent.getValue();
                        break;
                    case 9:
                        getAndroidOptions().showNsfw = (Boolean) settingEvent.getValue();
                        tracker.send(new HitBuilders.EventBuilder().setCategory("Settings: App")
                                .setAction("NSFW Communities")
                                .setLabel((Boolean) settingEvent.getValue() ? "Shown" : "Hidden")
                                .build());
                        break;
                    default:
                        break;
                }
                // Runs for every boolean setting, even names with no case above. The value is
                // stored under its own setting name in the "settings" store.
                putSetting(settingEvent.getSettingName(),
                        (Boolean) settingEvent.getValue());
            } else if (((SettingUpdateEvent) event).getValue() instanceof String) {
                Tracker tracker = ((PlugDJApplication) getContext().getApplicationContext())
                        .getTracker();
                SettingUpdateEvent settingEvent = (SettingUpdateEvent) event;
                switch (settingEvent.getSettingName()) {
                    case "LANGUAGE":
                        if (settingEvent.getValue() != null) {
                            putSettingString("language",
                                    Lang.Companion.getLangByLanguageName((String) settingEvent.getValue())
                                    .getLocale().getLanguage());
                            tracker.send(new HitBuilders.EventBuilder().setCategory("Settings: App")
                                    .setAction("Language Change")
                                    .setLabel(Lang.Companion.getLangByLanguageName((String) settingEvent.getValue())
                                    .getLanguageName()).build());
                            ((PlugDJApplication) getContext().getApplicationContext()).loadTranslations();
                            // Restart is needed because this instance still holds the translation
                            // sections it read at construction. Only a new instance picks up the
                            // reloaded language.
                            restart(getContext());
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Copies each stored setting into AndroidOptions, and these defaults apply to keys never
     * stored. Until it runs the field initializers hold, and some of those differ: showNsfw starts
     * true but loads as false when unset.
     */
    public void loadSettings() {
        getAndroidOptions().chatImages = getSetting("CHAT_IMAGES", true);
        getAndroidOptions().chatMentionSound = getSetting("CHAT_MENTION_SOUND", true);
        getAndroidOptions().videoStream = getSetting("VIDEO_STREAM", true);
        getAndroidOptions().friendNotification = getSetting("FRIEND_NOTIFICATION", true);
        getAndroidOptions().chatMentionNotification = getSetting("CHAT_MENTION_NOTIFICATION", true);
        getAndroidOptions().showNsfw = getSetting("NSFW", false);
        getAndroidOptions().lockScreen = getSetting("LOCK_SCREEN", true);
        getAndroidOptions().pushNotifications = getSetting("PUSH_NOTIFICATIONS", true);
        getAndroidOptions().avatarMode = getSetting("AVATAR_MODE", false);
        // The default and check for the floating window depend on API level. API 26 and up and
        // below 23 default to on. API 23 to 25 default to off and force the option off whenever
        // overlay permission is missing, even if it was stored as on.
        if (Build.VERSION.SDK_INT >= 26) {
            getAndroidOptions().floatingWindow = getSetting("FLOATING_WINDOW", true);
        } else if (Build.VERSION.SDK_INT >= 23) {
            // The floating window needs the overlay permission on these versions
            getAndroidOptions().floatingWindow = getSetting("FLOATING_WINDOW", false);
            if (getAndroidOptions().floatingWindow && !Settings.canDrawOverlays(getContext())) {
                getAndroidOptions().floatingWindow = false;
            }
        } else {
            getAndroidOptions().floatingWindow = getSetting("FLOATING_WINDOW", true);
        }
    }

    @Override
    public void onError(Exception e, RestCall request) {
        // REST failures are published as ErrorRequestEvent on the connection manager instead of
        // being handled here.
        getConnectionManager().publish(new ErrorRequestEvent(e, request));
    }

    @Override
    public File getFile(String name) {
        // Context.getDir creates the named directory in app-private storage if needed, so callers
        // get a directory back, not a plain file.
        return appContext.getDir(name, 0);
    }

    @Override
    public void writeFile(File file, String content) throws IOException {
        // Uses the platform default charset, the same one readFile uses, so a string written here
        // reads back the same.
        writeBytes(file, content.getBytes(Charset.defaultCharset()));
    }

    public void writeBytes(File file, byte[] bs) throws IOException {
        writeStream(file, new ByteArrayInputStream(bs));
    }

    /**
     * Takes ownership of the stream, which is closed on every path, including when closing the
     * output throws. FileOutputStream truncates an existing file, so the copy replaces earlier
     * content. It copies in 512-byte chunks until read returns -1.
     */
    public void writeStream(File file, InputStream stream) throws IOException {
        if (!file.exists()) {
            file.createNewFile();
        }
        FileOutputStream output = new FileOutputStream(file);
        try {
            byte[] bs = new byte[512];
            while (true) {
                int read = stream.read(bs);
                if (read == -1) {
                    break;
                }
                output.write(bs, 0, read);
            }
            output.flush();
        } finally {
            try {
                output.close();
            } finally {
                stream.close();
            }
        }
    }

    @Override
    public String readFile(File file) {
        byte[] bs = readBytes(file);
        // A missing file yields null, not an empty string.
        return bs == null ? null : new String(bs, Charset.defaultCharset());
    }

    @SneakyThrows
    public byte[] readBytes(File file) {
        InputStream stream = openFile(file);
        if (stream != null) {
            byte[] bs = new byte[4096];
            // The buffer is sized to the file length up front, so a normal read fills it without
            // growing.
            ByteArrayOutputStream output = new ByteArrayOutputStream((int) file.length());
            try {
                while (true) {
                    int read = stream.read(bs);
                    if (read == -1) {
                        break;
                    }
                    output.write(bs, 0, read);
                }
            } finally {
                stream.close();
            }
            return output.toByteArray();
        }
        return null;
    }

    /**
     * Returns null only for FileNotFoundException. The caller owns and must close any stream
     * returned.
     */
    public InputStream openFile(File file) {
        FileInputStream stream = null;
        try {
            stream = new FileInputStream(file);
        } catch (FileNotFoundException e) {}
        // A missing file yields null
        return stream;
    }

    /**
     * Any IOException deletes the file, including a partial one, and is rethrown, so a failed
     * download leaves nothing behind. Example: a Content-Length of 1024 reads exactly 1024 bytes
     * with readFully, and a shorter body throws EOFException, which also deletes the file. A
     * length of -1 falls back to the chunked copy, and a length of 0 writes an empty file.
     */
    @Override
    public void downloadFile(File file, URL url) throws IOException {
        if (!file.exists()) {
            file.createNewFile();
        }
        try {
            URLConnection connection = url.openConnection();
            connection.setDoInput(true);
            InputStream inputStream = connection.getInputStream();
            DataInputStream stream = new DataInputStream(inputStream);
            int length = connection.getContentLength();
            if (length < 0) {
                // Length unknown: copy until the end of the stream
                writeStream(file, stream);
                return;
            }
            byte[] bs = new byte[length];
            try {
                stream.readFully(bs);
            } finally {
                // The input is closed before the output is opened, so the connection is released
                // before the disk write.
                stream.close();
            }
            FileOutputStream output = new FileOutputStream(file);
            try {
                output.write(bs);
                output.flush();
            } finally {
                output.close();
            }
            return;
        } catch (IOException e) {
            file.delete();
            throw e;
        }
    }

    /**
     * These five getters all return the same AndroidOptions object, so a field changed through one
     * is seen through every other.
     */
    public PlugDJInstance.AndroidOptions getFeatureSettings() {
        return getAndroidOptions();
    }

    public PlugDJInstance.AndroidOptions getSettings() {
        return getAndroidOptions();
    }

    public PlugDJInstance.AndroidOptions getLayoutConfig() {
        return getAndroidOptions();
    }

    public PlugDJInstance.AndroidOptions getViewState() {
        return getAndroidOptions();
    }

    public PlugDJInstance.AndroidOptions getPlayerSettings() {
        return getAndroidOptions();
    }

    public PlugDJInstance.AndroidOptions getAndroidOptions() {
        // Calls super.getOptions() and not getOptions(), since the override above delegates here
        // and would otherwise recurse forever.
        return (PlugDJInstance.AndroidOptions) super.getOptions();
    }

    @Override
    public void onStarted() {
        // Runs on logout and when init is refused as unauthorized. The null cookie removes the
        // stored key. Both edits are committed before the logout flow restarts.
        saveAccountValue("cookie", null);
        saveAccountFlag("loggedIn", false);
    }

    /**
     * Public mutable flags read and written directly across the app. In this file only the fields
     * loadSettings sets are loaded from or saved to the "settings" store. waitingForAdvance is
     * only ever cleared here, and the remaining fields are not touched in this file.
     */
    public static class AndroidOptions extends PlugDJ.Options {
        public boolean avatarMode = false;
        public boolean waitingForAdvance = false;
        public boolean videoStream = true;
        public boolean chatImages = true;
        public boolean chatMentionSound = true;
        public boolean friendNotification = true;
        public boolean chatMentionNotification = true;
        public boolean showNsfw = true;
        public boolean floatingWindow = false;
        public boolean lockScreen = true;
        public boolean pushNotifications = true;
        public boolean pipEnabled = false;
        public boolean pipSnoozed = false;
        public boolean snoozed = false;
        public boolean joiningRoom = false;
        public boolean compactChat = false;
        public boolean showTutorial = false;
        public boolean floatingWindowShown = false;
        public boolean streamVisible = false;
        public boolean chromecastConnected = false;
    }
}
