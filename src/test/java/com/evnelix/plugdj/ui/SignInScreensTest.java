/*
 * Runs sign-in flows under Robolectric: a guest upgrading by sign-up and picking a username,
 * Facebook login and sign-up, and a cold start with the backend unreachable. For Facebook, the
 * test plays the SDK's login screen: it takes the request the app started, builds a token and
 * hands the result back to the calling activity. Each test gets a fresh AppHost and ends it
 * afterwards, and one test replaces it mid-way to act as a later process. The static helpers carry
 * the shared steps.
 */
package com.evnelix.plugdj.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Parcelable;
import android.widget.EditText;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.evnelix.plugdj.AppHost;
import com.evnelix.plugdj.PlugDJApplication;
import com.evnelix.plugdj.PlugDJInstance;
import com.evnelix.plugdj.R;
import com.evnelix.plugdj.api.backend.BackendApi;
import com.evnelix.plugdj.ui.fragments.SignupFragment;
import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.FacebookActivity;
import com.facebook.FacebookSdk;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;

import xyz.pelvitro.dhttp.HttpClient;

/** Sign-up with the username choice as a guest's upgrade, Facebook login and sign-up, and a start without the backend. */
@RunWith(RobolectricTestRunner.class)
public class SignInScreensTest {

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
     * The host's part of the SDK's login screen: the Facebook button started FacebookActivity for a
     * result; the user signs in there and the SDK answers the caller with a token for the account.
     */
    static void facebookSignsIn(Activity caller, String token, String userId) throws Exception {
        // Must run right after the click that starts the login, since it takes the next started
        // activity and expects FacebookActivity.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(FacebookActivity.class.getName(), started.getComponent().getClassName());
        // The SDK's login request travels in the bundle under the LoginFragment request key.
        Parcelable request = started.getBundleExtra("com.facebook.LoginFragment:Request").getParcelable("request");
        // The token expires an hour from now (3600000 ms) and grants three permissions.
        AccessToken accessToken = new AccessToken(token, FacebookSdk.getApplicationId(), userId,
                new HashSet<>(Arrays.asList("public_profile", "user_friends", "email")), null,
                AccessTokenSource.WEB_VIEW, new Date(System.currentTimeMillis() + 3600000), new Date(), null);
        // The SDK's result factory is reached by reflection and called with the original request
        // and the built token.
        Method result = Class.forName("com.facebook.login.LoginClient$Result").getDeclaredMethod("createTokenResult", request.getClass(), AccessToken.class);
        result.setAccessible(true);
        Intent data = new Intent().putExtra("com.facebook.LoginFragment:Result", (Parcelable) result.invoke(null, request, accessToken));
        // Delivers the result to the caller with RESULT_OK, as the real login screen would.
        shadowOf(caller).receiveResult(started, Activity.RESULT_OK, data);
    }

    /** The login screen of a device that holds no Facebook token yet. */
    static HomeActivity loginScreenWithoutFacebookToken(AppHost host) {
        HomeActivity home = StartScreensTest.loginScreen(host);
        // Logging out clears any Facebook token left by an earlier test.
        com.facebook.login.LoginManager.getInstance().logOut();
        return home;
    }

    static void chooseUsername(AppHost host, String name) {
        host.until(SignupUsernameActivity.class);
        // The username dialog is found by its translated title.
        MaterialDialog dialog = AccountScreensTest.dialogWith(host, PlugDJApplication.getTranslation().getSignupUsername().DIALOG_USERNAME_TITLE);
        dialog.getInputEditText().setText(name);
        // OK becomes enabled once the name is accepted as free.
        host.until("free name accepted", () -> dialog.getActionButton(DialogAction.POSITIVE).isEnabled());
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        // The flow is done when the username screen has gone.
        host.until("username screen closed", () -> host.find(SignupUsernameActivity.class) == null);
    }

    @Test
    public void guestUpgradesBySignupAndKeepsTheChosenName() {
        DashboardActivity dashboard = AccountScreensTest.guest(host);
        dashboard.findViewById(R.id.option).performClick();
        // A guest tapping the option button gets a dialog whose confirm leads to the login screen.
        MaterialDialog guestDialog = AccountScreensTest.dialogWith(host, PlugDJApplication.getTranslation().getDashboard().FRIENDS_BUTTON_GUEST_DIALOG_TEXT);
        guestDialog.getActionButton(DialogAction.POSITIVE).performClick();
        HomeActivity home = host.until(HomeActivity.class);
        host.until("login form", () -> home.findViewById(R.id.signup_btn) != null);
        home.findViewById(R.id.signup_btn).performClick();
        host.until("signup form", () -> home.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof SignupFragment);
        ((EditText) home.findViewById(R.id.email)).setText("up" + System.nanoTime() + "@example.com");
        ((EditText) home.findViewById(R.id.password)).setText("upgrade123");
        home.findViewById(R.id.signup).performClick();

        // The name is "upg" plus up to five digits: a nanoTime ending in 12345 gives upg12345.
        String name = "upg" + (System.nanoTime() % 100000);
        chooseUsername(host, name);
        assertEquals(name, PlugDJInstance.getCurrent().getMe().getUsername());
        // The account is no longer a guest after the upgrade.
        assertTrue(!PlugDJInstance.getCurrent().getMe().isGuest());
    }

    @Test
    public void facebookLoginFromTheButtonReachesTheLinkedAccount() throws Exception {
        HomeActivity home = loginScreenWithoutFacebookToken(host);
        home.findViewById(R.id.facebook_btn).performClick();
        // The assertion expects Facebook id 900001 to belong to bob.
        facebookSignsIn(home, "fb-token-1", "900001");
        assertEquals("bob", host.until(DashboardActivity.class).getPlugDJ().getMe().getUsername());
    }

    @Test
    public void facebookSignupFromTheButtonThenALaterFacebookLoginReachTheSameAccount() throws Exception {
        // A new Facebook id on each run, "77" plus up to six digits, so the sign-up links a fresh
        // account.
        String fbId = "77" + System.nanoTime() % 1000000;
        HomeActivity home = loginScreenWithoutFacebookToken(host);
        home.findViewById(R.id.signup_btn).performClick();
        host.until("signup form", () -> home.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof SignupFragment);
        home.findViewById(R.id.signup_fb).performClick();
        facebookSignsIn(home, "fb-signup-token", fbId);
        String name = "fb" + (System.nanoTime() % 100000);
        chooseUsername(host, name);

        // Another day, a fresh process: the stored session is gone, Facebook hands a new token.
        PlugDJInstance.putAccountValue(RuntimeEnvironment.getApplication(), "cookie", null);
        PlugDJInstance.putAccountFlag(RuntimeEnvironment.getApplication(), "loggedIn", false);
        // A new host with the stored session cleared, so the next login has to go through Facebook
        // again.
        host = AppHost.fresh();
        HomeActivity again = loginScreenWithoutFacebookToken(host);
        again.findViewById(R.id.facebook_btn).performClick();
        // Same Facebook id but a new token; the account must be found by the id.
        facebookSignsIn(again, "fb-later-token", fbId);
        assertEquals(name, host.until(DashboardActivity.class).getPlugDJ().getMe().getUsername());
    }

    @Test
    public void startWithoutBackendShowsInfoWithTitleTextAndLabelledOk() throws Exception {
        HttpClient client = BackendApi.INSTANCE.getClient();
        // The client's base URL is swapped by reflection and set back in finally.
        Field baseUrl = HttpClient.class.getDeclaredField("baseUrl");
        baseUrl.setAccessible(true);
        Object reachable = baseUrl.get(client);
        int closedPort;
        // Binding port 0 asks the system for a free port; closing the socket right away leaves
        // nothing listening there.
        try (ServerSocket s = new ServerSocket(0)) {
            closedPort = s.getLocalPort();
        }
        // The network refuses every connection to the backend.
        baseUrl.set(client, "http://127.0.0.1:" + closedPort + "/");
        try {
            host.launch();
            InfoActivity info = host.until(InfoActivity.class);
            // The texts are included in the failure message, so a mismatch shows what was on
            // screen.
            assertTrue(host.texts().toString(), host.texts().containsAll(Arrays.asList("No connection",
                    "Check your internet connection and try again.", "OK")));
            // No session instance is created when the backend cannot be reached.
            assertNull(PlugDJInstance.getCurrent());
        } finally {
            baseUrl.set(client, reachable);
        }
        // The base URL is reachable again here, so OK leads on to the login screen.
        host.find(InfoActivity.class).findViewById(R.id.ok_btn).performClick();
        host.until(HomeActivity.class);
    }
}
