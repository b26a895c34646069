/*
 * UI tests for the account screens, driven through AppHost, which steps the app's activities and
 * waits with until. The helpers guest and dialogWith are static so that other screen tests reuse
 * them. guest logs in as a guest from the login screen. dialogWith waits for a MaterialDialog that
 * shows a given text. The tests cover guest login, e-mail signup followed by the username dialog,
 * the signup form's validation toasts, and a guest upgrading to carol's account.
 */
package com.evnelix.plugdj.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.evnelix.plugdj.AppHost;
import com.evnelix.plugdj.PlugDJApplication;
import com.evnelix.plugdj.PlugDJInstance;
import com.evnelix.plugdj.R;
import com.evnelix.plugdj.api.backend.BackendApi;
import com.evnelix.plugdj.api.translation.PDJSignUpSection;
import com.evnelix.plugdj.manager.UserManager;
import com.evnelix.plugdj.ui.fragments.LoginFragment;
import com.evnelix.plugdj.ui.fragments.SignupFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;


/** Guest login, e-mail signup with the username choice, and the guest upgrade. */
@RunWith(RobolectricTestRunner.class)
public class AccountScreensTest {

    /**
     * A new host per test, created in fresh and ended in end.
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

    /**
     * Asserts the dashboard's user is a guest before returning it, so callers start from a guest
     * session.
     */
    static DashboardActivity guest(AppHost host) {
        StartScreensTest.loginScreen(host).findViewById(R.id.guest_login_btn).performClick();
        DashboardActivity dashboard = host.until(DashboardActivity.class);
        assertTrue(dashboard.getPlugDJ().getMe().isGuest());
        return dashboard;
    }

    static MaterialDialog dialogWith(AppHost host, String text) {
        // Both conditions must hold: a dialog of another type, or one without the text yet, keeps
        // the wait going.
        host.until("dialog \"" + text + "\"", () -> AppHost.dialog() instanceof MaterialDialog && host.texts().contains(text));
        return (MaterialDialog) AppHost.dialog();
    }

    @Test
    public void guestLoginReachesDashboard() {
        guest(host);
    }

    @Test
    public void emailSignupThenUsernameChoiceRefusesTakenName() {
        HomeActivity home = StartScreensTest.loginScreen(host);
        home.findViewById(R.id.signup_btn).performClick();
        host.until("signup form", () -> home.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof SignupFragment);
        ((EditText) home.findViewById(R.id.email)).setText("new" + System.nanoTime() + "@example.com");
        ((EditText) home.findViewById(R.id.password)).setText("newpass123");
        // The e-mail set above carries nanoTime, so every run signs up an address the backend has
        // not seen.
        home.findViewById(R.id.signup).performClick();

        host.until(SignupUsernameActivity.class);
        // The new account first gets a generated name starting with NEWUSER-, which the username
        // screen then replaces.
        assertTrue(host.find(DashboardActivity.class).getPlugDJ().getMe().getUsername().startsWith("NEWUSER-"));
        MaterialDialog dialog = dialogWith(host, PlugDJApplication.getTranslation().getSignupUsername().DIALOG_USERNAME_TITLE);
        dialog.getInputEditText().setText("alice");
        // the name is checked while typing: a taken one keeps the button off
        host.until("check of a taken name", () -> !UserManager.isUsernameAvailable("alice"));
        // The availability check above only proves the backend answered; stepping 600 ms more
        // gives the dialog time to act on it before the button is read.
        sleepAndStep(600);
        assertFalse(dialog.getActionButton(DialogAction.POSITIVE).isEnabled());

        // nanoTime modulo 100000 gives a suffix of at most five digits, e.g. 1234567890123 %
        // 100000 = 90123, giving "newbie90123".
        String name = "newbie" + (System.nanoTime() % 100000);
        dialog.getInputEditText().setText(name);
        host.until("free name accepted", () -> dialog.getActionButton(DialogAction.POSITIVE).isEnabled());
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        host.until("username screen closed", () -> host.find(SignupUsernameActivity.class) == null);
        // Clearing the client's cache keeps isUsernameAvailable from returning an earlier stored
        // answer for this name.
        BackendApi.INSTANCE.getClient().getCache().clear();
        assertFalse(UserManager.isUsernameAvailable(name));
        assertEquals(name, PlugDJInstance.getCurrent().getMe().getUsername());
        // a later dashboard of the process (e.g. a room's "Communities") asks for no name again
        host.start(new Intent(home, DashboardActivity.class).putExtra("miniDashboard", true));
        // Nothing should happen here, so there is no condition to wait on; the host steps for a
        // fixed time before absence is asserted.
        sleepAndStep(300);
        assertNull(host.find(SignupUsernameActivity.class));
    }

    @Test
    public void signupFormRefusesBadEmailAndShortPassword() {
        PDJSignUpSection signup = PlugDJApplication.getTranslation().getSignup();
        HomeActivity home = StartScreensTest.loginScreen(host);
        home.findViewById(R.id.signup_btn).performClick();
        host.until("signup form", () -> home.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof SignupFragment);
        ((EditText) home.findViewById(R.id.email)).setText("no-at-sign.example.com");
        ((EditText) home.findViewById(R.id.password)).setText("short");
        home.findViewById(R.id.signup).performClick();
        // One submit shows both errors, so the form reports every bad field, not just the first.
        StartScreensTest.toast(host, signup.ERROR_INVALID_EMAIL);
        StartScreensTest.toast(host, signup.ERROR_PASSWORD_IS_TOO_SHORT);
        // back returns to the login form
        home.onBackPressed();
        host.until("login form", () -> home.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof LoginFragment);
    }

    @Test
    public void guestUpgradesToAccountFromTheGuestDialog() {
        DashboardActivity dashboard = guest(host);
        dashboard.findViewById(R.id.option).performClick();
        // For a guest the option button opens the dialog with the guest text; its positive button
        // leads through GuestActivity to the login form.
        MaterialDialog dialog = dialogWith(host, PlugDJApplication.getTranslation().getDashboard().FRIENDS_BUTTON_GUEST_DIALOG_TEXT);
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        host.until(GuestActivity.class);
        host.until("login form", () -> host.current() instanceof HomeActivity);
        StartScreensTest.submit(host, "carol@example.com", "carol123");
        // Both conditions are needed: a dashboard can exist while it still holds the guest user.
        host.until("carol on the dashboard", () -> host.find(DashboardActivity.class) != null
                && !host.find(DashboardActivity.class).getPlugDJ().getMe().isGuest());
        assertEquals("carol", PlugDJInstance.getCurrent().getMe().getUsername());
    }

    /**
     * Steps the host for ms milliseconds of wall time, so posted work runs where there is no
     * condition to wait on.
     */
    private void sleepAndStep(long ms) {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) host.step();
    }
}
