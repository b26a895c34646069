/*
 * Robolectric tests of the app's background work. The test plays the system's part: it creates and
 * destroys PDJBackgroundService from the intents the app started or stopped, runs scheduled jobs
 * through their JobService, and hands enqueued work to PDJTaskService on its own thread. It also
 * sends the broadcasts and notification actions. The room's service lives in a static
 * ServiceController, which services() sets and clears and endServices destroys after each test.
 * The tests check the media notification and its actions, the onboarding reminders, boot restore,
 * friend request notifications, lock-screen mode and the mini player.
 */
package com.evnelix.plugdj.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.afollestad.materialdialogs.DialogAction;
import com.evnelix.plugdj.AppHost;
import com.evnelix.plugdj.PlugDJApplication;
import com.evnelix.plugdj.PlugDJInstance;
import com.evnelix.plugdj.manager.Harness;
import com.evnelix.plugdj.api.appevents.UserFlagEvent;
import com.evnelix.plugdj.api.model.PDJRoom;
import com.evnelix.plugdj.api.model.PDJRoomState;
import com.evnelix.plugdj.api.translation.PDJOtherSection;
import com.evnelix.plugdj.manager.RoomManager;
import com.evnelix.plugdj.service.OnboardingNotifications;
import com.evnelix.plugdj.service.PDJBackgroundService;
import com.evnelix.plugdj.service.PDJOnboardingJobService;
import com.evnelix.plugdj.service.PDJStartCacheJob;
import com.evnelix.plugdj.service.PDJTaskService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Predicate;

import androidx.test.platform.app.InstrumentationRegistry;

/**
 * The background jobs, with the host doing its part (services started, scheduled jobs run,
 * system broadcasts and notification actions sent): the room's media notification, the
 * reminders, friend requests, boot restore, the mini player and lock-screen mode.
 */
@RunWith(RobolectricTestRunner.class)
public class BackgroundTest {

    AppHost host;
    /**
     * Static because the static helpers set it; endServices destroys it so that no service carries
     * over into the next test.
     */
    static ServiceController<PDJBackgroundService> service;

    @Before
    public void fresh() throws Exception {
        host = AppHost.fresh();
    }

    @After
    public void end() {
        host.end();
    }

    /** The process ends with the test: the room's service goes with it. */
    @After
    public void endServices() {
        if (service != null) service.destroy();
        service = null;
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static JobScheduler scheduler() {
        return app().getSystemService(JobScheduler.class);
    }

    static NotificationManager notifications() {
        return app().getSystemService(NotificationManager.class);
    }

    /** Logs in and opens the lounge as the dashboard does, until it is joined; the host starts the room's service. */
    static CommunityActivity enterRoom(AppHost host, String email, String password) {
        DashboardActivity dashboard = StartScreensTest.login(host, email, password);
        CommunityActivity.Companion.openRoom(dashboard, new PDJRoom("The Lounge", "the-lounge", 1));
        CommunityActivity room = host.until(CommunityActivity.class);
        host.until("joined", () -> PlugDJInstance.getCurrent().getRoomManager().getState() == RoomManager.State.JOINED
                && room.getSupportFragmentManager().findFragmentByTag("RIGHT_MENU_CONTROLS") != null);
        // The service is created once the room is joined: the join's own notification goes out before the
        // room state is stored (RoomManager), so a service that was there already shows no actions until the
        // next vote, grab or advance (first-commit order, left as it is).
        services();
        // One host step after the service is created lets work it posted run before the room is
        // returned.
        host.step();
        return room;
    }

    /** The host's part for the room's service: create it when started, destroy it when stopped. */
    static void services() {
        Intent i;
        // Drains every started-service intent; only one for PDJBackgroundService creates a
        // service, and only when none exists, so a repeated start builds no second one.
        while ((i = shadowOf(app()).getNextStartedService()) != null) {
            if (new ComponentName(app(), PDJBackgroundService.class).equals(i.getComponent()) && PDJBackgroundService.getInstance() == null) {
                service = Robolectric.buildService(PDJBackgroundService.class, i).create().startCommand(0, 1);
            }
        }
        // Stops are drained after starts, so a start and a stop in the same batch end with the
        // service destroyed.
        while ((i = shadowOf(app()).getNextStoppedService()) != null) {
            if (service != null && new ComponentName(app(), PDJBackgroundService.class).equals(i.getComponent())) {
                service.destroy();
                service = null;
            }
        }
    }

    /** The host runs a job the app scheduled, through its job service's onStartJob. */
    static void runJob(Class<? extends JobService> jobService, JobInfo job) {
        // A null job means the app never scheduled it; this fails here with an assertion rather
        // than a NullPointerException below.
        assertNotNull(job);
        // onStartJob is called directly on a bound service; only the job's id and extras are
        // passed on, and the other arguments are null, zero or false.
        Robolectric.buildService(jobService).create().bind().get().onStartJob(new JobParameters(null, null, job.getId(),
                job.getExtras(), null, null, 0, false, false, false, null, null, null));
    }

    /** The host hands work the app enqueued to its task service, on a worker thread. */
    static void runTask(Intent work) throws Exception {
        PDJTaskService task = Robolectric.buildService(PDJTaskService.class).create().get();
        // onHandleWork is not public, so it is called reflectively, on a new thread so the test
        // thread stays free to step the host while the work runs.
        Method handle = PDJTaskService.class.getDeclaredMethod("onHandleWork", Intent.class);
        handle.setAccessible(true);
        new Thread(() -> {
            try {
                handle.invoke(task, work);
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        }).start();
    }

    /**
     * Depth-first, returning the first view, the root included, that the predicate accepts.
     */
    static View find(View v, Predicate<View> match) {
        if (match.test(v)) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), match);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Clicks the text, or the nearest view around it that takes clicks. */
    static void clickText(View root, String text) {
        // The view holding the text may take no clicks itself, so its parents are walked up to the
        // first one with a listener.
        View v = RoomScreensTest.withText(root, text);
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        v.performClick();
    }

    static Notification.Action action(Notification n, String title) {
        // contentEquals compares against the action's title as a CharSequence, which need not be a
        // String.
        for (Notification.Action a : n.actions) if (title.contentEquals(a.title)) return a;
        throw new AssertionError("no action " + title);
    }

    @Test
    public void homeInARoomKeepsItsMediaNotificationWhoseActionsReachTheBackendAndExitEndsIt() throws Exception {
        CommunityActivity room = enterRoom(host, "alice@example.com", "alice123");
        PDJRoomState state = PlugDJInstance.getCurrent().getRoomManager().getRoomState();
        // Home
        InstrumentationRegistry.getInstrumentation().callActivityOnUserLeaving(room);
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(room);
        InstrumentationRegistry.getInstrumentation().callActivityOnStop(room);
        host.step();
        // Notification 1 is the service's media notification (its title is checked below against
        // the playing media); sending Woot's PendingIntent stands for the user's tap.
        action(shadowOf(notifications()).getNotification(1), "Woot!").actionIntent.send();
        // Votes map user id to direction, so alice (id 1) wooting shows as 1 under key 1.
        host.until("woot on the server", () -> Integer.valueOf(1).equals(state.getVotes().get(1)));
        Notification n = shadowOf(notifications()).getNotification(1);
        assertEquals(state.getPlayback().getMedia().getTitle(), n.extras.getString(Notification.EXTRA_TITLE));
        // an action sent without the token of the service's own notification is dropped
        app().sendBroadcast(new Intent("com.evnelix.plugdj.ACTION_MEH").setPackage(app().getPackageName()));
        action(n, "Grab").actionIntent.send();
        host.until("grab on the server", () -> state.getGrabs().containsKey(1));
        // The vote still being 1 shows that the token-less meh broadcast changed nothing.
        assertEquals(Integer.valueOf(1), state.getVotes().get(1));
        assertEquals(RoomManager.State.JOINED, PlugDJInstance.getCurrent().getRoomManager().getState());

        // back to the room, where EXIT leaves it and stops the service
        InstrumentationRegistry.getInstrumentation().callActivityOnRestart(room);
        InstrumentationRegistry.getInstrumentation().callActivityOnStart(room);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(room);
        // Back in the room opens the exit dialog; confirming it leaves the room and stops the
        // service.
        room.onBackPressed();
        AccountScreensTest.dialogWith(host, PlugDJApplication.getTranslation().getLeftMenu().EXIT_APP_DIALOG_TEXT)
                .getActionButton(DialogAction.POSITIVE).performClick();
        // services() runs inside the wait, so the stop intent is handled as soon as the app sends
        // it.
        host.until("service stopped", () -> {
            services();
            return PDJBackgroundService.getInstance() == null;
        });
        // Ending the service takes its notification with it, and leaving clears the room state.
        assertNull(shadowOf(notifications()).getNotification(1));
        assertNull(PlugDJInstance.getCurrent().getRoomManager().getRoomState());
        assertTrue(room.isFinishing());
    }

    @Test
    public void anOnboardingJobTheAppScheduledPostsItsNotificationAndStaysDone() {
        // The job comes from the scheduler, so the test fails if the app did not schedule job 100.
        runJob(PDJOnboardingJobService.class, scheduler().getPendingJob(100));
        Notification n = shadowOf(notifications()).getNotification("onboarding", 1);
        assertEquals(PlugDJApplication.getTranslation().getOther().PUSH_NOTIFICATIONS_DAY_ONE_TITLE, n.extras.getString(Notification.EXTRA_TITLE));
        // Once posted, the reminder counts as cancelled, which keeps it from being scheduled
        // again.
        assertTrue(OnboardingNotifications.isCancelled(app(), 1));
    }

    @Test
    public void remindersAndBootRestoreKeepToTheirRules() {
        // push notifications off: an onboarding job posts nothing
        app().getSharedPreferences("settings", 0).edit().putBoolean("PUSH_NOTIFICATIONS", false).commit();
        // With PUSH_NOTIFICATIONS false in the settings preferences, the job still runs but posts
        // nothing.
        runJob(PDJOnboardingJobService.class, scheduler().getPendingJob(100));
        assertNull(shadowOf(notifications()).getNotification("onboarding", 1));
        // a cancelled reminder is not scheduled again
        OnboardingNotifications.cancelJob(app(), 100, 1);
        assertNull(scheduler().getPendingJob(100));
        // Scheduling again after cancelJob leaves nothing pending: the cancel is remembered.
        OnboardingNotifications.scheduleJob(app(), 100, 1000, 1);
        assertNull(scheduler().getPendingJob(100));
        // boot with no account signed in restores nothing
        app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        host.step();
        // The boot broadcast makes the receiver schedule job 234; running it with no stored
        // account leaves no PlugDJ instance.
        runJob(PDJStartCacheJob.class, scheduler().getPendingJob(234));
        host.step();
        assertNull(PlugDJInstance.getCurrent());
    }

    @Test
    public void screenOffInARoomShowsItOverTheLockScreenAndCancelsTheLockScreenReminder() {
        CommunityActivity room = enterRoom(host, "dave@example.com", "dave1234");
        // Job 107 is pending once the user is in a room; the lock-screen mode cancels it below.
        assertNotNull(scheduler().getPendingJob(107));
        KeyguardManager keyguard = room.getSystemService(KeyguardManager.class);
        shadowOf(keyguard).setKeyguardLocked(true);
        try {
            room.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
            // The window's FLAG_SHOW_WHEN_LOCKED flag is what shows the room over the keyguard.
            host.until("over the lock screen", () -> (room.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED) != 0);
            // the mode is in use, so its reminders are done
            assertNull(scheduler().getPendingJob(107));
            assertTrue(OnboardingNotifications.isCancelled(room, 8));
            assertTrue(OnboardingNotifications.isCancelled(room, 10));
        } finally {
            // Unlocking and sending USER_PRESENT in the finally ends lock-screen mode even if an
            // assertion failed.
            shadowOf(keyguard).setKeyguardLocked(false);
            room.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
            host.step();
        }
    }

    @Test
    public void aFriendRequestPostsItsNotificationWhoseAcceptReachesTheBackend() throws Exception {
        StartScreensTest.login(host, "dave@example.com", "dave1234");
        AtomicBoolean sent = new AtomicBoolean();
        // UserFlagEvent marks that dave's request went out.
        PlugDJInstance.getCurrent().getConnectionManager().register((pdj, e, data) -> sent.set(true), UserFlagEvent.class);
        // Called on carol's user (profile 3), unfriendUser sends dave's friend request; dave is id
        // 4 to carol below.
        PlugDJInstance.getCurrent().getMediaManager().unfriendUser(PlugDJInstance.getCurrent().getPlaybackManager().getProfile(3).getUser());
        host.until("request sent", sent::get);

        // carol, on her own phone
        host = AppHost.fresh();
        // A fresh host, a cleared cookie and a cleared loggedIn flag imitate a second phone, so
        // carol's login starts from nothing.
        PlugDJInstance.putAccountValue(app(), "cookie", null);
        PlugDJInstance.putAccountFlag(app(), "loggedIn", false);
        StartScreensTest.login(host, "carol@example.com", "carol123");
        // The sync action is handed to the task service as the system would, and it posts the
        // request notification.
        runTask(new Intent("com.evnelix.plugdj.ACTION_SYNC_FRIEND_INVITES"));
        host.until("request notification", () -> shadowOf(notifications()).getNotification("friendInvites", 53) != null);
        Notification n = shadowOf(notifications()).getNotification("friendInvites", 53);
        PDJOtherSection other = PlugDJApplication.getTranslation().getOther();
        // The translated text carries %username%, replaced by the sender's name.
        assertEquals(other.FRIEND_REQUEST_NOTIFICATION_TEXT.replace("%username%", "dave"), n.extras.getString(Notification.EXTRA_TEXT));

        Notification.Action accept = action(n, other.FRIEND_REQUEST_NOTIFICATION_ACCEPT);
        // After the action is sent, its saved intent is run on the task service too, since here
        // work reaches that service only through runTask.
        accept.actionIntent.send();
        runTask(shadowOf(accept.actionIntent).getSavedIntent());
        // Acceptance is confirmed on carol's side by dave's id, 4, appearing in her friends.
        host.until("friends on the server", () -> PlugDJInstance.getCurrent().getMediaManager().isFriend(4));
        host.until("notification gone", () -> shadowOf(notifications()).getNotification("friendInvites", 53) == null);
        // carol and dave part again, so that no later test finds them friends
        new Harness.OtherDevice("carol@example.com", "carol123").call("DELETE", "_/friends/4", null);
    }

    @Test
    public void bootRestoresTheSessionThroughTheJobTheReceiverSchedules() throws Exception {
        StartScreensTest.login(host, "alice@example.com", "alice123");
        // the device restarts: no process, the stored session stays
        host = AppHost.fresh();
        // Jobs left over from the earlier login are cancelled, so job 234 can only come from the
        // boot broadcast.
        scheduler().cancelAll();
        app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        host.step();
        // The restored instance must hold alice, whose cookie stayed stored across the fresh host.
        runJob(PDJStartCacheJob.class, scheduler().getPendingJob(234));
        host.until("session restored", () -> PlugDJInstance.getCurrent() != null && PlugDJInstance.getCurrent().getMe() != null
                && "alice".equals(PlugDJInstance.getCurrent().getMe().getUsername()));
    }

    @Test
    public void theMiniPlayerShowsOnTheDashboardAfterCommunitiesAndATapReturnsToTheRoom() {
        CommunityActivity room = enterRoom(host, "carol@example.com", "carol123");
        // the left menu ignores taps in its first half second
        long shown = System.currentTimeMillis();
        // Stepping past 600 ms clears the half-second window with some margin.
        host.until("menu takes taps", () -> System.currentTimeMillis() - shown > 600);
        clickText(room.getWindow().getDecorView(), PlugDJApplication.getTranslation().getLeftMenu().COMMUNITIES_MENU);
        host.until("dashboard", () -> host.current() instanceof DashboardActivity);
        View decor = host.current().getWindow().getDecorView();
        // The mini player is found by shape: a plain View, not a subclass, with a click listener,
        // in the dashboard's own window.
        Predicate<View> miniPlayer = v -> v.getClass() == View.class && v.hasOnClickListeners() && v.getContext() == decor.getContext();
        host.until("mini player", () -> find(decor, miniPlayer) != null);
        View panel = find(decor, miniPlayer);
        panel.performClick();
        host.until("back in the room", () -> host.current() instanceof CommunityActivity);
        // The tap returns to the room entered at the start, identified by its slug.
        assertEquals("the-lounge", PlugDJInstance.getCurrent().getRoomManager().getRoomState().getMeta().getSlug());
    }
}
