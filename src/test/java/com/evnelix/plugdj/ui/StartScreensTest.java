/*
 * Drives the app's start and its e-mail login through the real screens under Robolectric, with
 * AppHost standing for the device and the app process. Each test gets a fresh host in fresh() and
 * ends it in end(). The helpers build on each other: loginScreen launches and waits for the login
 * form, submit fills that form and clicks, login runs both and then waits for the dashboard, and
 * toast waits for a given toast text. The update tests set the stubserver.versions system property
 * before launching and clear it in finally, so the setting cannot reach later tests.
 */
package com.evnelix.plugdj.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.evnelix.plugdj.AppHost;
import com.evnelix.plugdj.PlugDJApplication;
import com.evnelix.plugdj.PlugDJInstance;
import com.evnelix.plugdj.R;
import com.evnelix.plugdj.api.translation.PDJInitSection;
import com.evnelix.plugdj.api.translation.PDJLoginSection;
import com.evnelix.plugdj.ui.fragments.LoginFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The start of the app (version, session) and e-mail login, from the screens, against stubs/server. */
@RunWith(RobolectricTestRunner.class)
public class StartScreensTest {

    /**
     * Reassigned inside storedCookieStartsStraightIntoDashboard, so end() ends whichever host is
     * current at that point.
     */
    AppHost host;

    @Before
    public void fresh() throws Exception {
        host = AppHost.fresh();
    }

    @After
    public void end() {
        host.end();
    }

    static HomeActivity loginScreen(AppHost host) {
        host.launch();
        HomeActivity home = host.until(HomeActivity.class);
        // Waiting for HomeActivity alone is not enough for submit, because the e-mail and password
        // fields belong to the LoginFragment placed in content_frame.
        host.until("login form", () -> home.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof LoginFragment);
        return home;
    }

    static void submit(AppHost host, String email, String password) {
        // Works on whichever activity is current, so the same helper serves a second try after a
        // refused login.
        Activity home = host.current();
        ((EditText) home.findViewById(R.id.email)).setText(email);
        ((EditText) home.findViewById(R.id.password)).setText(password);
        home.findViewById(R.id.login_btn).performClick();
    }

    /** Logs in from the login screen and waits for the dashboard. */
    static DashboardActivity login(AppHost host, String email, String password) {
        loginScreen(host);
        submit(host, email, password);
        return host.until(DashboardActivity.class);
    }

    static void toast(AppHost host, String text) {
        // The description names the wait; the condition is true once any toast with exactly this
        // text has been shown.
        host.until("toast \"" + text + "\"", () -> ShadowToast.showedToast(text));
    }

    @Test
    public void startWithoutAccountShowsLogin() {
        HomeActivity home = loginScreen(host);
        assertNotNull(home.getInfoPreferences()); // the csrf token of the new session
        // A cookie is stored even without an account, because the start opens a session first.
        assertNotNull(PlugDJInstance.getAccountValue(home, "cookie"));
        assertTrue(host.texts().contains(PlugDJApplication.getTranslation().getLogin().LOGIN_WITH_FACEBOOK_BUTTON));
    }

    @Test
    public void storedCookieStartsStraightIntoDashboard() throws Exception {
        login(host, "alice@example.com", "alice123");
        // A new process: the stored cookie and flag remain, nothing else.
        host = AppHost.fresh();
        host.launch();
        DashboardActivity dashboard = host.until(DashboardActivity.class);
        assertEquals("alice", dashboard.getPlugDJ().getMe().getUsername());
        host.until("texts", () -> host.texts().contains(PlugDJApplication.getTranslation().getDashboard().DASHBOARD_ACTIVITY_TITLE));
    }

    @Test
    public void forcedUpdateShowsItsDialogAndExitCloses() {
        // A single android entry for version 9999 with forceUpdate true makes the start show the
        // forced update dialog instead of continuing.
        System.setProperty("stubserver.versions", "[{\"platform\":\"android\",\"version\":9999,\"forceUpdate\":true}]");
        try {
            InitActivity init = (InitActivity) host.launch();
            PDJInitSection section = PlugDJApplication.getTranslation().getInit();
            host.until("forced update dialog", () -> AppHost.dialog() != null && host.texts().contains(section.UPDATE_FORCED_DIALOG_TEXT));
            MaterialDialog dialog = (MaterialDialog) AppHost.dialog();
            // The positive button opens an outside intent whose data carries the app's package
            // name; step() lets it reach host.external before it is read.
            dialog.getActionButton(DialogAction.POSITIVE).performClick();
            host.step();
            assertTrue(host.external.get(0).getData().toString().contains(init.getPackageName()));
            // The negative button closes the app: no activity is left, and no session cookie was
            // stored, because the start stopped before the session.
            dialog.getActionButton(DialogAction.NEGATIVE).performClick();
            host.until("closed", () -> host.current() == null);
            assertNull(PlugDJInstance.getAccountValue(RuntimeEnvironment.getApplication(), "cookie"));
        } finally {
            System.clearProperty("stubserver.versions");
        }
    }

    @Test
    public void optionalUpdateCanBeSkipped() {
        // The platform is written "Android" here and "android" in the forced test; both tests
        // expect their update dialog.
        System.setProperty("stubserver.versions", "[{\"platform\":\"Android\",\"version\":9999,\"forceUpdate\":false}]");
        try {
            host.launch();
            PDJInitSection section = PlugDJApplication.getTranslation().getInit();
            host.until("update dialog", () -> host.texts().contains(section.UPDATE_DIALOG_TEXT));
            ((MaterialDialog) AppHost.dialog()).getActionButton(DialogAction.NEUTRAL).performClick();
            host.until(HomeActivity.class);
        } finally {
            System.clearProperty("stubserver.versions");
        }
    }

    @Test
    public void expiredSessionIsDroppedAndInfoLeadsBackToLogin() {
        // An invented cookie together with the loggedIn flag imitates a stored session that the
        // server no longer accepts.
        PlugDJInstance.putAccountValue(RuntimeEnvironment.getApplication(), "cookie", "session=0badc0de");
        PlugDJInstance.putAccountFlag(RuntimeEnvironment.getApplication(), "loggedIn", true);
        host.launch();
        InfoActivity info = host.until(InfoActivity.class);
        // The info screen reports the failure, the stored cookie is removed and no current
        // instance remains; its OK button then leads back to the login screen.
        assertTrue(host.texts().contains("Something went wrong!"));
        assertNull(PlugDJInstance.getAccountValue(info, "cookie"));
        assertNull(PlugDJInstance.getCurrent());
        info.findViewById(R.id.ok_btn).performClick();
        host.until(HomeActivity.class);
    }

    @Test
    public void emailLoginReachesDashboard() {
        DashboardActivity dashboard = login(host, "alice@example.com", "alice123");
        assertEquals("alice", dashboard.getPlugDJ().getMe().getUsername());
        // An e-mail login gives a real user, not a guest.
        assertFalse(dashboard.getPlugDJ().getMe().isGuest());
    }

    @Test
    public void loginFormChecksFieldsBeforeSending() {
        PDJLoginSection login = PlugDJApplication.getTranslation().getLogin();
        loginScreen(host);
        submit(host, "", "alice123");
        toast(host, login.ERROR_LOGIN_EMAIL_OR_PASSWORD_EMPTY);
        submit(host, "alice@example.com", "");
        toast(host, login.ERROR_LOGIN_EMAIL_OR_PASSWORD_EMPTY);
        // "alice12" has seven characters and fails the length check, while the eight-character
        // "alice123" passes it elsewhere in this class.
        submit(host, "alice@example.com", "alice12");
        toast(host, login.ERROR_LOGIN_EMAIL_PASSWORD_TOO_SHORT);
        // All three refusals happen before anything is sent, so the home screen stays.
        assertTrue(host.current() instanceof HomeActivity);
    }

    @Test
    public void wrongPasswordIsRefused() {
        loginScreen(host);
        submit(host, "alice@example.com", "not-her-password");
        toast(host, PlugDJApplication.getTranslation().getLogin().ERROR_LOGIN_EMAIL_PASSWORD_OR_EMAIL_IS_WRONG);
        // A refusal from the server also leaves the home screen in place, ready for another try.
        assertTrue(host.current() instanceof HomeActivity);
        // the form is back and a second try goes through
        submit(host, "alice@example.com", "alice123");
        host.until(DashboardActivity.class);
    }
}
