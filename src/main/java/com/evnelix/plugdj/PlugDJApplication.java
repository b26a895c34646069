/*
 * Sets up process-wide state when the app starts. It wires PlugDJ's logger and dispatcher, starts
 * crash reporting, push, ads, analytics, emoji fonts and Firebase Remote Config, caches system
 * services in static fields, and loads the bundled translations before choosing the active
 * language. On Lollipop and later it also creates the notification channels, schedules onboarding
 * jobs and sets weekly repeating alarms. Onboarding times live in the "onboarding" preferences:
 * each is written once with a default relative to the first run and then reused, so later starts
 * schedule against the same absolute times. The static getters return null until onCreate has run,
 * and the remote-config fetch completes on PlugDJ's executor, publishing an event to PlugDJ either
 * at once or when an instance exists.
 */
package com.evnelix.plugdj;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.annotation.NonNull;
import android.support.multidex.MultiDexApplication;
import android.support.text.emoji.EmojiCompat;
import android.support.text.emoji.FontRequestEmojiCompatConfig;
import android.support.v4.provider.FontRequest;
import android.text.format.DateFormat;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.onesignal.OneSignal;
import com.evnelix.plugdj.android.util.AppLifecycleTracker;
import com.evnelix.plugdj.api.appevents.EmptyEventF;
import com.evnelix.plugdj.api.backend.BackendApi;
import com.evnelix.plugdj.api.translation.Lang;
import com.evnelix.plugdj.api.translation.PDJTranslation;
import com.evnelix.plugdj.api.translation.TranslationManager;
import com.evnelix.plugdj.manager.RoomManager;
import com.evnelix.plugdj.observers.PowerSaveModeReceiver;
import com.evnelix.plugdj.service.OnboardingNotifications;
import com.evnelix.plugdj.ui.DashboardActivity;
import com.evnelix.plugdj.ui.InitActivity;

import io.fabric.sdk.android.Fabric;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Application subclass, so one instance exists per process; the static accessors below hand its
 * state to code that holds no reference to it.
 */
public class PlugDJApplication extends MultiDexApplication {

    /**
     * Set to true on the executor thread after a successful fetch has been activated; it stays
     * false while fetches fail, and nothing in this class resets it.
     */
    public static boolean remoteConfigFetched = false;

    private Tracker tracker;
    /**
     * A single instance is handed to PlugDJ as both logger and dispatcher, and to the HTTP client
     * as its logger, so all three share it.
     */
    private final MainThreadDispatcher eventListener = new MainThreadDispatcher();
    /**
     * Static so getTranslation can be called without a context; it is null until onCreate assigns
     * the shared TranslationManager, so getTranslation throws a NullPointerException if called
     * earlier.
     */
    private static TranslationManager translationManager;

    /**
     * Casts whatever translation loadTranslations last set; the cast holds because every file is
     * loaded as PDJTranslation.
     */
    public static PDJTranslation getTranslation() {
        return (PDJTranslation) translationManager.getTranslation();
    }

    private FirebaseRemoteConfig remoteConfig;

    /**
     * Resolves the application object from any context; the cast requires the manifest to use this
     * class, otherwise a ClassCastException is thrown.
     */
    public static FirebaseRemoteConfig getRemoteConfig(Context context) {
        PlugDJApplication app = (PlugDJApplication) context.getApplicationContext();
        return app.getRemoteConfig();
    }

    /**
     * Filled once in onCreate and read through the static getters; jobScheduler stays null below
     * Lollipop because it is fetched only on API 21 and up.
     */
    private static NotificationManager notificationManager;
    private static JobScheduler jobScheduler;
    private static AlarmManager alarmManager;

    public static NotificationManager getNotificationManager() {
        return notificationManager;
    }

    public static JobScheduler getJobScheduler() {
        return jobScheduler;
    }

    public static AlarmManager getAlarmManager() {
        return alarmManager;
    }

    /**
     * Stores the floating-window reminder time on the first call: the default is now plus 24 hours
     * and 72 seconds, 86,400,000 + 72,000 = 86,472,000 ms. Later calls reuse the stored absolute
     * time, so the delay passed to the job shrinks with each start and the reminder does not
     * drift. It also sets floatingWindowScheduled, which scheduleNotifications checks to
     * reschedule this reminder on later starts.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void scheduleFloatingWindowNotification() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            return;

        SharedPreferences prefs = getSharedPreferences("onboarding", 0);
        long floatingNotificationTime = prefs.getLong("floatingWindowNotificationTime", System.currentTimeMillis() + 1000 * 60 * 60 * 24 + 1000 * 72);
        prefs.edit()
                .putBoolean("floatingWindowScheduled", true)
                .putLong("floatingWindowNotificationTime", floatingNotificationTime)
                .apply();
        long now = System.currentTimeMillis();
        // Job 106 carries notification 7; once that notification is cancelled, no job is
        // scheduled.
        if (!OnboardingNotifications.isCancelled(this, 7)) {
            OnboardingNotifications.scheduleJob(this, 106, floatingNotificationTime - now, 7);
        }
    }

    /**
     * Schedules job 107 for notification 8 from the stored first launch time plus a stored delay.
     * It must run after scheduleNotifications has written firstLaunchTime; otherwise the fallback
     * current time makes the delay count from now.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void scheduleLockScreenNotification() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            return;

        SharedPreferences prefs = getSharedPreferences("onboarding", 0);

        if (!OnboardingNotifications.isCancelled(this, 8)) {
            Calendar cal = Calendar.getInstance();
            // Adding one DAY_OF_WEEK moves the date forward one day; hour and minute are then
            // fixed, while seconds and milliseconds keep their current values. Example: run on
            // Tuesday at 10:00:15, the target is Wednesday at 16:30:15, a delay of 30.5 hours.
            cal.add(Calendar.DAY_OF_WEEK, 1);
            cal.set(Calendar.HOUR_OF_DAY, 16);
            cal.set(Calendar.MINUTE, 30);
            // Unlike the other onboarding keys, this one stores a delay rather than a point in
            // time. The value is tomorrow at 16:30 minus now. It is saved on the first run and
            // on every start is counted from the stored first launch time.
            long lockScreenNotificationTime = prefs.getLong("lockScreenModeNotificationTime", (cal.getTimeInMillis() - System.currentTimeMillis()));
            prefs.edit()
                    .putLong("lockScreenModeNotificationTime", lockScreenNotificationTime)
                    .apply();
            long firstLaunchTime = prefs.getLong("firstLaunchTime", System.currentTimeMillis());
            // Example: a first launch on Tuesday at 10:00 stores a 30.5 hour delay; a start on
            // Wednesday at 09:00, 23 hours later, passes 30.5 - 23 = 7.5 hours, landing on
            // Wednesday at 16:30.
            OnboardingNotifications.scheduleJob(this, 107, firstLaunchTime + lockScreenNotificationTime - System.currentTimeMillis(), 8);
        }
    }

    /**
     * Reads each onboarding time with a default of now plus a fixed offset and writes all of them
     * back, so the first run fixes them and later runs reuse them. It then schedules jobs 100 to
     * 105 for notifications 1 to 6, with delays of stored time minus now, and sets the weekly
     * alarms.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void scheduleNotifications() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            return;

        SharedPreferences prefs = getSharedPreferences("onboarding", 0);

        long firstLaunchTime = prefs.getLong("firstLaunchTime", System.currentTimeMillis());
        // The offsets are computed in int arithmetic before being added to the long time; the
        // largest, 120 hours, is 432,000,000 ms and fits in an int.
        long dayOneNotificationTime = prefs.getLong("dayOneNotificationTime", System.currentTimeMillis() + 1000 * 60 * 60 * 24);
        long dayTwoNotificationTime = prefs.getLong("dayTwoNotificationTime", System.currentTimeMillis() + 1000 * 60 * 60 * 48);
        long dayThreeNotificationTime = prefs.getLong("dayThreeNotificationTime", System.currentTimeMillis() + 1000 * 60 * 60 * 72);
        long dayFourNotificationTime = prefs.getLong("dayFourNotificationTime", System.currentTimeMillis() + 1000 * 60 * 60 * 96);
        long dayFiveNotificationTime = prefs.getLong("dayFiveNotificationTime", System.currentTimeMillis() + 1000 * 60 * 60 * 120);
        // The 28.8 hour offset makes the sum a double, which is then cast back to long:
        // 103,680,000 ms after the first launch.
        long dayOnePlaylistNotificationTime = prefs.getLong("dayOnePlaylistNotificationTime", (long) (System.currentTimeMillis() + 1000 * 60 * 60 * 28.8));

        // Writing the values back, even unchanged, is what turns the defaults into persisted
        // absolute times; without it every start would push each reminder another full offset into
        // the future.
        prefs.edit()
                .putLong("firstLaunchTime", firstLaunchTime)
                .putLong("dayOneNotificationTime", dayOneNotificationTime)
                .putLong("dayTwoNotificationTime", dayTwoNotificationTime)
                .putLong("dayThreeNotificationTime", dayThreeNotificationTime)
                .putLong("dayFourNotificationTime", dayFourNotificationTime)
                .putLong("dayFiveNotificationTime", dayFiveNotificationTime)
                .putLong("dayOnePlaylistNotificationTime", dayOnePlaylistNotificationTime)
                .apply();
        // One value of now is used for all six delays, so they keep their relative spacing.
        long now = System.currentTimeMillis();
        if (!OnboardingNotifications.isCancelled(this, 1)) {
            OnboardingNotifications.scheduleJob(this, 100, dayOneNotificationTime - now, 1);
        }
        if (!OnboardingNotifications.isCancelled(this, 2)) {
            OnboardingNotifications.scheduleJob(this, 101, dayTwoNotificationTime - now, 2);
        }
        if (!OnboardingNotifications.isCancelled(this, 3)) {
            OnboardingNotifications.scheduleJob(this, 102, dayThreeNotificationTime - now, 3);
        }
        if (!OnboardingNotifications.isCancelled(this, 4)) {
            OnboardingNotifications.scheduleJob(this, 103, dayFourNotificationTime - now, 4);
        }
        if (!OnboardingNotifications.isCancelled(this, 5)) {
            OnboardingNotifications.scheduleJob(this, 104, dayFiveNotificationTime - now, 5);
        }
        if (!OnboardingNotifications.isCancelled(this, 6)) {
            OnboardingNotifications.scheduleJob(this, 105, dayOnePlaylistNotificationTime - now, 6);
        }
        // Rescheduled here only if scheduleFloatingWindowNotification set the flag on an earlier
        // run; that call reuses the stored time.
        if (prefs.getBoolean("floatingWindowScheduled", false) && !OnboardingNotifications.isCancelled(this, 7)) {
            scheduleFloatingWindowNotification();
        }

        Calendar cal = Calendar.getInstance();
        // DAY_OF_WEEK is set inside the current calendar week, which can land in the past; seconds
        // and milliseconds keep their current values. Example: on a Saturday, the Friday of the
        // same week is yesterday, so one week is added to reach the next Friday at 17:00.
        cal.set(Calendar.DAY_OF_WEEK, Calendar.FRIDAY);
        cal.set(Calendar.HOUR_OF_DAY, 17);
        cal.set(Calendar.MINUTE, 0);
        if (cal.getTimeInMillis() < System.currentTimeMillis()) {
            // If scheduled time is before now, add one week
            cal.add(Calendar.DAY_OF_YEAR, 7);
        }

        // Cancels any alarm registered with a PendingIntent equal to the one built by
        // InitActivity.createPendingIntent; the weekend alarm below uses a separate broadcast
        // PendingIntent.
        PendingIntent pi = InitActivity.createPendingIntent(this, DashboardActivity.class, null, -1);
        getAlarmManager().cancel(pi);

        Intent intent = new Intent("com.evnelix.plugdj.ACTION_PLUG_INTO_THE_WEEKEND");
        intent.setPackage(getPackageName());

        // All four broadcasts use request code 0, but their actions differ, so they are distinct
        // PendingIntents; the notificationId extras are not part of that match.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        // Setting an alarm for an equal PendingIntent replaces the earlier one, so calling this on
        // every start keeps a single weekly alarm rather than stacking them.
        getAlarmManager().setInexactRepeating(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(),
                AlarmManager.INTERVAL_DAY * 7, pendingIntent);

        // Notification 10 gets a weekly broadcast on Monday at 17:00, unless it has been
        // cancelled.
        if (!OnboardingNotifications.isCancelled(this, 10)) {
            Calendar cal2 = Calendar.getInstance();
            cal2.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
            cal2.set(Calendar.HOUR_OF_DAY, 17);
            cal2.set(Calendar.MINUTE, 0);
            if (cal2.getTimeInMillis() < System.currentTimeMillis()) {
                // If scheduled time is before now, add one week
                cal2.add(Calendar.DAY_OF_YEAR, 7);
            }

            Intent intent3 = new Intent("com.evnelix.plugdj.ACTION_LOCK_SCREEN_NOTIFICATION");
            Bundle bundle = new Bundle();
            // The extra carries the same id that isCancelled checks above.
            bundle.putInt("notificationId", 10);
            intent3.putExtras(bundle);

            intent3.setPackage(getPackageName());
            PendingIntent pendingIntent2 = PendingIntent.getBroadcast(this, 0, intent3, PendingIntent.FLAG_UPDATE_CURRENT);
            // Cancelled explicitly before it is set again; with an equal PendingIntent this clears
            // the alarm left from the previous start.
            getAlarmManager().cancel(pendingIntent2);
            getAlarmManager().setInexactRepeating(AlarmManager.RTC_WAKEUP, cal2.getTimeInMillis(),
                    AlarmManager.INTERVAL_DAY * 7, pendingIntent2);
        }

        // Same pattern for notification 9, on Wednesday at 17:00 with the floating-window action.
        if (!OnboardingNotifications.isCancelled(this, 9)) {

            Calendar cal3 = Calendar.getInstance();
            cal3.set(Calendar.DAY_OF_WEEK, Calendar.WEDNESDAY);
            cal3.set(Calendar.HOUR_OF_DAY, 17);
            cal3.set(Calendar.MINUTE, 0);
            if (cal3.getTimeInMillis() < System.currentTimeMillis()) {
                // If scheduled time is before now, add one week
                cal3.add(Calendar.DAY_OF_YEAR, 7);
            }

            Intent intent4 = new Intent("com.evnelix.plugdj.ACTION_FLOATING_WINDOW_NOTIFICATION");
            Bundle bundle2 = new Bundle();
            bundle2.putInt("notificationId", 9);
            intent4.putExtras(bundle2);

            intent4.setPackage(getPackageName());
            PendingIntent pendingIntent3 = PendingIntent.getBroadcast(this, 0, intent4, PendingIntent.FLAG_UPDATE_CURRENT);
            getAlarmManager().cancel(pendingIntent3);
            getAlarmManager().setInexactRepeating(AlarmManager.RTC_WAKEUP, cal3.getTimeInMillis(),
                    AlarmManager.INTERVAL_DAY * 7, pendingIntent3);
        }

        // Same pattern for notification 11, on Thursday at 17:00 with the extensions action.
        if (!OnboardingNotifications.isCancelled(this, 11)) {

            Calendar cal4 = Calendar.getInstance();
            cal4.set(Calendar.DAY_OF_WEEK, Calendar.THURSDAY);
            cal4.set(Calendar.HOUR_OF_DAY, 17);
            cal4.set(Calendar.MINUTE, 0);
            if (cal4.getTimeInMillis() < System.currentTimeMillis()) {
                // If scheduled time is before now, add one week
                cal4.add(Calendar.DAY_OF_YEAR, 7);
            }

            Intent intent5 = new Intent("com.evnelix.plugdj.ACTION_EXTENSIONS_NOTIFICATION");
            Bundle bundle3 = new Bundle();
            bundle3.putInt("notificationId", 11);
            intent5.putExtras(bundle3);

            intent5.setPackage(getPackageName());
            PendingIntent pendingIntent4 = PendingIntent.getBroadcast(this, 0, intent5, PendingIntent.FLAG_UPDATE_CURRENT);
            getAlarmManager().cancel(pendingIntent4);
            getAlarmManager().setInexactRepeating(AlarmManager.RTC_WAKEUP, cal4.getTimeInMillis(),
                    AlarmManager.INTERVAL_DAY * 7, pendingIntent4);
        }
    }

    /**
     * Order matters here: the logger is set before anything logs, system services are cached
     * before the receiver and the schedulers use them, remote-config defaults are set before the
     * fetch, and channels are created before reminders are scheduled.
     */
    @Override
    public void onCreate() {
        registerActivityLifecycleCallbacks(new AppLifecycleTracker(this));

        super.onCreate();

        PlugDJ.setLogger(eventListener);
        PlugDJ.setDispatcher(eventListener);

        Fabric.with(this, new Crashlytics());

        translationManager = TranslationManager.INSTANCE;

        // Pushes that arrive while the app is in focus show as system notifications, and the
        // subscription is dropped when the user turns notifications off at system level.
        OneSignal.startInit(this).inFocusDisplaying(
                OneSignal.OSInFocusDisplayOption.Notification
        )
                .unsubscribeWhenNotificationsAreDisabled(true)
                .setNotificationOpenedHandler(result -> {
                    // When a pushed notification with extra data is opened, the user is tagged
                    // with its type value set to clicked; notifications without extra data are
                    // ignored.
                    JSONObject data = result.notification.payload.additionalData;
                    if (data != null) {
                        String type = data.optString("type");
                        if (type != null) {
                            OneSignal.sendTag(type, "clicked");
                        }
                    }
                }).init();

        PlugDJ.logDebug("Token: " + OneSignal.getPermissionSubscriptionState().getSubscriptionStatus().getPushToken());
        PlugDJ.logDebug("User ID: " + OneSignal.getPermissionSubscriptionState().getSubscriptionStatus().getUserId());

        // The app setting defaults to on; when the user has turned it off but OneSignal still
        // reports a subscription, the subscription is switched off so both agree.
        if (!getSharedPreferences("settings", Context.MODE_PRIVATE).getBoolean("PUSH_NOTIFICATIONS", true)) {
            if (OneSignal.getPermissionSubscriptionState().getSubscriptionStatus().getUserSubscriptionSetting()) {
                OneSignal.setSubscription(false);
            }
        }

        // Only 12-hour devices change the format, to hour and minute with an AM/PM marker; 24-hour
        // devices keep PlugDJ's existing default.
        if (!DateFormat.is24HourFormat(this)) {
            PlugDJ.timeFormat = "hh:mma";
        }


        FirebaseApp.initializeApp(this);

        // Cached in static fields so the scheduling methods and other classes can reach them;
        // onCreate must therefore run before any of the getters are used.
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            jobScheduler = (JobScheduler) getSystemService(JOB_SCHEDULER_SERVICE);
        }

        // This broadcast reaches only receivers registered at run time.
        registerReceiver(new PowerSaveModeReceiver(), new IntentFilter(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED));

        // The AdMob app id comes from the admob.app.id system property, falling back to the
        // literal given here.
        MobileAds.initialize(this, System.getProperty("admob.app.id", "ca-app-pub-XXXXXXXXXXXXXXXX~XXXXXXXXXX"));

        remoteConfig = FirebaseRemoteConfig.getInstance();
        // Developer mode stays off, so fetchRemoteConfig uses the one-hour cache expiry.
        FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                .setDeveloperModeEnabled(false)
                .build();
        remoteConfig.setConfigSettings(configSettings);
        // Defaults from the XML resource are set before fetching, so reads such as chatHistory
        // return them until a fetch is activated.
        remoteConfig.setDefaults(R.xml.remote_config_defaults);
        fetchRemoteConfig();

        // Translations are loaded synchronously on the main thread during process start.
        loadTranslations();

        // Obtain the shared Tracker instance.
        getTracker();

        // The HTTP client writes its log output through the same listener as PlugDJ.
        xyz.pelvitro.dhttp.HttpClient.setLogger(eventListener);

        // Requests the emoji font from the Google Play services font provider; the certificate
        // array lets the system verify the provider package.
        FontRequest request = new FontRequest("com.google.android.gms.fonts",
                "com.google.android.gms",
                "Noto Color Emoji Compat",
                R.array.com_google_android_gms_fonts_certs);

        // setReplaceAll makes EmojiCompat render every emoji with the downloaded font, not only
        // the ones the system font lacks; an initialization failure is only logged.
        EmojiCompat.Config config = new FontRequestEmojiCompatConfig(getApplicationContext(), request)
                .setReplaceAll(true)
                .registerInitCallback(new EmojiCompat.InitCallback() {
                    @Override
                    public void onInitialized() {
                        PlugDJ.logDebug("EmojiCompat initialized");
                    }

                    @Override
                    public void onFailed(Throwable throwable) {

                        PlugDJ.logError("EmojiCompat initialization failed", throwable);
                    }
                });

        EmojiCompat.init(config);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            createNotificationChannels();

            scheduleNotifications();
            scheduleLockScreenNotification();
        }

        PlugDJ.logDebug("PlugDJApplication process created.");
    }

    /**
     * Clears the loaded translations, reads every file under assets/translations, registers each
     * with the manager, and then picks the active language from the settings or from the system
     * locale.
     */
    public void loadTranslations() {
        translationManager.cleanUp(true);
        PlugDJ.logDebug("Loading Translations");

        String sysLang = Locale.getDefault().getLanguage();
        String appLang = getSharedPreferences("settings", Context.MODE_PRIVATE).getString("language", null);

        try {
            // Files are read in the order the asset manager lists them; each file whose name
            // starts with en is passed as a default candidate.
            String[] array = getAssets().list("translations");
            for (String file : array) {
                boolean useAsDefault = file.startsWith("en");
                InputStream is = getAssets().open("translations/" + file);
                BufferedReader r = new BufferedReader(new InputStreamReader(is));
                // Lines are joined with no separator, so line breaks are dropped from the text
                // before it is handed to the manager.
                StringBuilder total = new StringBuilder();
                String line;
                try {
                    while ((line = r.readLine()) != null) {
                        total.append(line);
                    }
                } finally {
                    // Closing in finally releases the reader and its stream even when reading
                    // fails.
                    r.close();
                }
                translationManager.loadTranslation(total.toString(), PDJTranslation.class, useAsDefault);
            }
        } catch (IOException e) {
            // An IOException stops loading the remaining files, but the language selection below
            // still runs with whatever was loaded.
            e.printStackTrace();
        }

        Lang langResult = Lang.Companion.getLang(sysLang);

        // On the first run the system language is mapped to a Lang; a system language with no Lang
        // entry falls back to Lang.EN and stores en. commit writes synchronously, so the choice is
        // on disk before the method continues.
        if (appLang == null) {
            SharedPreferences.Editor editor = getSharedPreferences("settings", Context.MODE_PRIVATE).edit();
            if (langResult != null) {
                editor.putString("language", langResult.getLocale().getLanguage());
            } else {
                langResult = Lang.EN;
                editor.putString("language", "en");
            }
            editor.commit();
        } else {
            PlugDJ.logDebug("App locale: " + appLang);
            // A stored language is used as it is, and the system locale is then ignored.
            langResult = Lang.Companion.getLang(appLang);
        }

        PlugDJ.logDebug("AppLang: " + langResult + " " + translationManager.getTranslation(langResult));
        // Makes the translation loaded for the chosen language the active one.
        translationManager.setTranslation(translationManager.getTranslation(langResult));
        PlugDJ.logDebug("Translations Loaded");
        translationManager.cleanUp(false);
        // Requests a collection after the cleanup; the VM may ignore it.
        System.gc();
    }

    /**
     * Drops Glide's in-memory image cache and the backend client's cache, then hints a collection,
     * before the framework handler runs.
     */
    @Override
    public void onLowMemory() {
        com.bumptech.glide.Glide.get(this).clearMemory();
        BackendApi.INSTANCE.getClient().getCache().clear();
        System.gc();
        super.onLowMemory();
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        // Passes the trim level on, so Glide decides how much of its memory cache to release.
        com.bumptech.glide.Glide.get(this).trimMemory(level);
    }

    /**
     * Gets the default {@link Tracker} for this {@link android.app.Application}.
     *
     * @return tracker
     */
    synchronized public Tracker getTracker() {
        // Created lazily once; synchronized so concurrent first calls do not build two trackers.
        // onCreate calls it early, so the tracker exists from process start.
        if (tracker == null) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            tracker = analytics.newTracker(R.xml.apptracker);
        }
        return tracker;
    }

    public FirebaseRemoteConfig getRemoteConfig() {
        return remoteConfig;
    }

    /**
     * Fetches with a cache expiry in seconds: 3600 normally, or 0 in developer mode. The
     * completion listener runs on PlugDJ's executor, not the main thread, so anything it touches
     * must tolerate that.
     */
    public void fetchRemoteConfig() {
        long cacheExpiration = 3600; // 1 hour in seconds
        if (remoteConfig.getInfo().getConfigSettings().isDeveloperModeEnabled()) {
            cacheExpiration = 0;
            PlugDJ.logDebug("RemoteConfig DEV MODE");
        }
        PlugDJ.logDebug("Loading remote config...");
        getRemoteConfig().fetch(cacheExpiration)
                .addOnCompleteListener(PlugDJ.getExecutorService(), new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                if (task.isSuccessful()) {
                    // activateFetched must come before the reads below; otherwise getBoolean would
                    // still return the previously active or default values.
                    getRemoteConfig().activateFetched();
                    // Reads the same instance through the static accessor and copies the result
                    // into RoomManager's static flag.
                    RoomManager.chatHistoryEnabled = getRemoteConfig(PlugDJApplication.this).getBoolean("chatHistory");
                    remoteConfigFetched = true;
                    PlugDJ.logDebug("Fetch remote config succeeded!");
                    EmptyEventF emptyEvent = new EmptyEventF();
                    // If PlugDJ is not created yet, the event is published through an initializer
                    // once an instance exists; the initializer then removes itself.
                    if (PlugDJ.getInstance() == null) {
                        PlugDJ.registerManager(new PlugDJ.ModuleInitializer() {
                            @Override
                            public void initialize(PlugDJ.ModuleInitializer self, PlugDJ pj) {
                                // Publishes the event captured from the enclosing listener once
                                // PlugDJ runs this initializer.
                                pj.getConnectionManager().publish(emptyEvent);
                                PlugDJ.markInitialized(this);
                            }
                        });

                    } else {
                        // When an instance already exists, the event goes straight through its
                        // connection manager.
                        PlugDJ.getInstance().getConnectionManager().publish(emptyEvent);
                    }

                } else {
                    // Failure is only logged; remoteConfigFetched keeps its value, and the
                    // defaults or last activated values stay in use.
                    PlugDJ.logError("Fetch remote config failed!", task.getException());
                }
            }
        });
    }

    /**
     * Creates each of the four channels only when it does not exist yet, so edits here to names,
     * descriptions, importance or sound reach only installs where the channel was never created.
     */
    @TargetApi(Build.VERSION_CODES.O)
    private void createNotificationChannels() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create the NotificationChannel, but only on API 26+ because
            // the NotificationChannel class is new and not in the support library
            //Channel for @ mentions
            if (getNotificationManager().getNotificationChannel("mention") == null) {
                CharSequence name = "Chat Mentions";
                String description = "Sends a notifications when someone mentions you in the chat.";
                int importance = NotificationManager.IMPORTANCE_HIGH;
                NotificationChannel mentionChannel = new NotificationChannel("mention", name, importance);
                mentionChannel.setDescription(description);
                // The sound comes from the raw resource named badoop in this package and is played
                // with notification usage attributes.
                Uri soundUri = Uri.parse("android.resource://" + getPackageName() + "/raw/badoop");

                AudioAttributes audioAttributes = new AudioAttributes.Builder()
                        .setContentType(AudioAttributes.CONTENT_TYPE_UNKNOWN)
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION).build();
                mentionChannel.setSound(soundUri, audioAttributes);
                // Register the channel with the system; you can't change the importance
                // or other notification behaviors after this
                getNotificationManager().createNotificationChannel(mentionChannel);
            }

            // The fridays channel uses default importance and sets no custom sound.
            if (getNotificationManager().getNotificationChannel("fridays") == null) {
                CharSequence name = "Friday Notifications";
                String description = "Weekly reminders from djlounge.example.";
                int importance = NotificationManager.IMPORTANCE_DEFAULT;
                NotificationChannel fridaysChannel = new NotificationChannel("fridays", name, importance);
                fridaysChannel.setDescription(description);
                getNotificationManager().createNotificationChannel(fridaysChannel);
            }

            if (getNotificationManager().getNotificationChannel("onboarding") == null) {
                CharSequence name = "Onboarding Notifications";
                String description = "Onboarding push notifications for new users.";
                int importance = NotificationManager.IMPORTANCE_DEFAULT;
                NotificationChannel onboardingChannel = new NotificationChannel("onboarding", name, importance);
                onboardingChannel.setDescription(description);
                // Register the channel with the system; you can't change the importance
                // or other notification behaviors after this
                getNotificationManager().createNotificationChannel(onboardingChannel);
            }

            if (getNotificationManager().getNotificationChannel("friends") == null) {
                CharSequence name = "Friend Notifications";
                String description = "Sends notification when you get new friend request.";
                int importance = NotificationManager.IMPORTANCE_DEFAULT;
                NotificationChannel friendsChannel = new NotificationChannel("friends", name, importance);
                friendsChannel.setDescription(description);
                // Register the channel with the system; you can't change the importance
                // or other notification behaviors after this
                getNotificationManager().createNotificationChannel(friendsChannel);
            }
        }
    }
}
