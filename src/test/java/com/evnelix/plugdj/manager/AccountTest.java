/*
 * Tests the account flows through Harness against the in-process backend. It covers e-mail login
 * failures and their backend status, logging in as a guest twice, a guest's empty starting state,
 * and e-mail sign-up followed by choosing a username. Each test starts with
 * Harness.fresh().session(null), so no cookie or cached answer carries over, drives LoginManager
 * or UserManager, and blocks on an AtomicReference that the callback fills. Errors are checked by
 * parsing the HTTPException's response body as TextArrayModel and comparing its PDJStatus.
 */
package com.evnelix.plugdj.manager;

import static com.evnelix.plugdj.manager.Harness.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.evnelix.plugdj.PlugDJ;
import com.evnelix.plugdj.api.appevents.ErrorRequestEvent;
import com.evnelix.plugdj.api.backend.model.PDJStatus;
import com.evnelix.plugdj.api.backend.model.TextArrayModel;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import xyz.pelvitro.dhttp.exception.ForbiddenException;
import xyz.pelvitro.dhttp.exception.HTTPException;
import xyz.pelvitro.dhttp.exception.UnauthorizedException;

/** Login (e-mail, guest), sign-up with the username step. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    /**
     * The exception is cast to HTTPException and its response body is parsed as TextArrayModel.
     * Any other exception type fails with ClassCastException.
     */
    private static PDJStatus status(Exception e) {
        return PlugDJ.gson.fromJson(((HTTPException) e).getResponse().getBody(), TextArrayModel.class).getStatus();
    }

    @Test
    public void emailLoginRefusesAWrongPasswordOrAStaleCsrfWithTheBackendStatus() throws Exception {
        Harness h = Harness.fresh().session(null);

        // A wrong password yields UnauthorizedException with the status BadLogin.
        Exception wrong = h.loginEmail("alice@example.com", "alice124");
        assertTrue(wrong instanceof UnauthorizedException);
        assertEquals(PDJStatus.BadLogin, status(wrong));

        String csrf = h.csrf;
        // Replacing the session's csrf makes the correct credentials fail with ForbiddenException
        // and CSRFTokenInvalid. Restoring the saved value then lets the same login succeed, which
        // loginEmail reports as null.
        h.csrf = "0000";
        Exception stale = h.loginEmail("alice@example.com", "alice123");
        assertTrue(stale instanceof ForbiddenException);
        assertEquals(PDJStatus.CSRFTokenInvalid, status(stale));

        h.csrf = csrf;
        assertNull(h.loginEmail("alice@example.com", "alice123"));
    }

    @Test
    public void refusedCredentialsStayWithTheCallerOtherLoginFailuresAlsoReachTheApp() throws Exception {
        Harness h = Harness.fresh().session(null);
        // Registered before any login so that every ErrorRequestEvent of this test is recorded.
        Harness.Events errors = Harness.Events.on(ErrorRequestEvent.class);

        // The refused e-mail login is returned to this caller. The check at the end, that exactly
        // one error event was seen, shows that this refusal never became an app event.
        assertTrue(h.loginEmail("alice@example.com", "nope") instanceof UnauthorizedException);
        AtomicReference<Object> r = new AtomicReference<>();
        app().getLoginManager().loginGuest(Harness.callback(r));
        Harness.await("guest", r);
        // Cleared so that await blocks for the second callback instead of returning the first
        // result at once.
        r.set(null);
        app().getLoginManager().loginGuest(Harness.callback(r));

        Exception again = (Exception) Harness.await("second guest", r);
        assertEquals(PDJStatus.AlreadyGuest, status(again));
        // The app event carries the same exception object that the callback received.
        assertSame(again, errors.first(ErrorRequestEvent.class).getError());
        assertEquals(1, errors.seen.size());
    }

    @Test
    public void aGuestStartsWithoutAccountData() throws Exception {
        Harness.fresh().session(null);
        AtomicReference<Object> r = new AtomicReference<>();
        app().getLoginManager().loginGuest(Harness.callback(r));
        assertEquals(LoginManager.LoginType.GUEST, Harness.await("guest", r));

        // A separate Harness is used only to run init. null means init ended in onDone.
        assertNull(new Harness().init());
        assertTrue(app().getMe().isGuest());
        assertTrue(app().getSettingsManager().getPlaylists().isEmpty());
    }

    @Test
    public void emailSignupThenTheChosenUsername() throws Exception {
        Harness h = Harness.fresh().session(null);
        AtomicReference<Object> r = new AtomicReference<>();
        UserManager.signupWithEmail("Android", "erin@example.com", "erin1234", (status, type) -> r.set(status));
        assertEquals(UserManager.SignupStatus.SUCCESS, Harness.await("signup", r));
        assertNull(h.init());
        // Before a name is chosen, a new account carries a generated name with the NEWUSER-
        // prefix.
        assertTrue(app().getMe().getUsername().startsWith("NEWUSER-"));

        // A name already in use is reported unavailable and a free one available.
        assertFalse(UserManager.isUsernameAvailable("alice"));
        assertTrue(UserManager.isUsernameAvailable("erin"));
        AtomicReference<Boolean> set = new AtomicReference<>();
        app().getUserManager().setUsername("erin", set::set);
        assertTrue(Harness.await("username", set));
        // After setUsername succeeds, a differently cased form of the same name is also
        // unavailable, so the check ignores case.
        assertFalse(UserManager.isUsernameAvailable("Erin"));

        r.set(null);
        // A second sign-up with the same e-mail but another password is refused with EMAIL_TAKEN.
        UserManager.signupWithEmail("Android", "erin@example.com", "other123", (status, type) -> r.set(status));
        assertEquals(UserManager.SignupStatus.EMAIL_TAKEN, Harness.await("second signup", r));
    }
}
