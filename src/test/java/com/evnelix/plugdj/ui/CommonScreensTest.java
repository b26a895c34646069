/*
 * Checks the info, about and legal screens, plus how the app reacts to a dropped socket, to
 * backend and network errors, and to a session killed by the server. Each test starts from a fresh
 * AppHost, and most of them reach the dashboard as a guest through AccountScreensTest first. Waits
 * go through host.until so that asynchronous screens, toasts and dialogs settle before any
 * assertion. dropSocket uses reflection on the websocket client to cut its connection from
 * underneath.
 */
package com.evnelix.plugdj.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.evnelix.plugdj.AppHost;
import com.evnelix.plugdj.PlugDJApplication;
import com.evnelix.plugdj.PlugDJInstance;
import com.evnelix.plugdj.R;
import com.evnelix.plugdj.api.backend.BackendApi;
import com.evnelix.plugdj.api.translation.PDJFeedbackSection;
import com.evnelix.plugdj.api.translation.PDJOtherSection;
import com.evnelix.plugdj.api.websocket.WebSocketClient;
import com.evnelix.plugdj.backend.endpoint.UserEndpoint;
import com.evnelix.plugdj.manager.LoginManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.net.ConnectException;

/** The info, about and legal screens, and what every screen shares: reconnect, network errors, a killed session. */
@RunWith(RobolectricTestRunner.class)
public class CommonScreensTest {

    AppHost host;

    @Before
    public void fresh() throws Exception {
        host = AppHost.fresh();
    }

    @After
    public void end() {
        host.end();
    }

    @Test
    public void infoScreenShowsTitleAndMessageAndOkRestarts() {
        // showInfo starts the info screen from the application context, and host.step lets that
        // start run before the wait for the activity.
        PlugDJInstance.showInfo(RuntimeEnvironment.getApplication(), "Maintenance", "Back in a minute.");
        host.step();
        InfoActivity info = host.until(InfoActivity.class);
        assertTrue(host.texts().containsAll(java.util.Arrays.asList("Maintenance", "Back in a minute.")));
        // OK leads back to the home screen, which the test waits for rather than checking that the
        // info screen finished.
        info.findViewById(R.id.ok_btn).performClick();
        host.until(HomeActivity.class);
    }

    @Test
    public void aboutFeedbackRefusesShortTextAndMailsLongOne() {
        AccountScreensTest.guest(host);
        AboutActivity about = (AboutActivity) host.start(new Intent(RuntimeEnvironment.getApplication(), AboutActivity.class));
        assertTrue(host.texts().contains(PlugDJApplication.getTranslation().getAbout().ACTIVITY_TITLE));
        about.findViewById(R.id.option).performClick();
        PDJFeedbackSection section = PlugDJApplication.getTranslation().getFeedbackSection();
        MaterialDialog dialog = AccountScreensTest.dialogWith(host, section.FEEDBACK_DIALOG_TITLE);
        EditText input = dialog.getCustomView().findViewById(R.id.feedback_et);
        // Text judged too short brings up a toast and keeps the dialog open; the longer text below
        // is accepted.
        input.setText("too short");
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        StartScreensTest.toast(host, section.FEEDBACK_DIALOG_MESSAGE_TOO_SHORT);
        assertTrue(dialog.isShowing());
        input.setText("The chat is great!");
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        // One step lets the dialog dismiss and the outgoing intent be recorded before the checks.
        host.step();
        assertFalse(dialog.isShowing());
        // The last intent sent outside the app carries the mail intent in its EXTRA_INTENT extra,
        // and that mail must be a SENDTO whose text holds the typed feedback.
        Intent mail = host.external.get(host.external.size() - 1).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("The chat is great!"));
    }

    @Test
    public void legalShowsItsTitleAndPage() {
        AccountScreensTest.guest(host);
        LegalActivity legal = (LegalActivity) host.start(new Intent(RuntimeEnvironment.getApplication(), LegalActivity.class));
        assertTrue(host.texts().contains(PlugDJApplication.getTranslation().getLegal().ACTIVITY_TITLE));
        // Only the end of the last loaded URL is checked, so the assertion does not depend on the
        // backend's base address.
        assertTrue(shadowOf((android.webkit.WebView) legal.findViewById(R.id.webview)).getLastLoadedUrl().endsWith("/legal"));
    }

    /** The network goes away under the app's websocket. */
    static void dropSocket(WebSocketClient client) throws Exception {
        // The client keeps its socket in a private field named socket, which only reflection can
        // reach; if that field is renamed, this helper throws NoSuchFieldException.
        Field socket = WebSocketClient.class.getDeclaredField("socket");
        socket.setAccessible(true);
        ((com.neovisionaries.ws.client.WebSocket) socket.get(client)).getSocket().close();
    }

    @Test
    public void socketDropShowsReconnectDialog() throws Exception {
        DashboardActivity dashboard = AccountScreensTest.guest(host);
        WebSocketClient client = dashboard.getPlugDJ().getWebSocket();
        // A drop only makes sense on a live connection, so the test waits for CONNECTED before
        // cutting it.
        host.until("socket connected", () -> client.getState() == WebSocketClient.State.CONNECTED);
        dropSocket(client);
        String reconnecting = RuntimeEnvironment.getApplication().getString(R.string.reconnecting);
        // The reconnect dialog is found by its localized text among all dialogs shown so far, not
        // by its position in that list.
        host.until("reconnect dialog", () -> ShadowDialog.getShownDialogs().stream().anyMatch(d -> AppHost.texts(d).contains(reconnecting)));
        Dialog dialog = ShadowDialog.getShownDialogs().stream().filter(d -> AppHost.texts(d).contains(reconnecting)).findFirst().get();
        assertFalse(shadowOf(dialog).isCancelable()); // it blocks the screen
        // the app connects again by itself, and the dialog goes
        host.until("socket back, dialog gone", () -> client.getState() == WebSocketClient.State.CONNECTED && !dialog.isShowing());
    }

    @Test
    public void networkErrorsShowTheirMessage() throws Exception {
        DashboardActivity dashboard = AccountScreensTest.guest(host);
        // a second guest login is refused (400): the class name is shown
        dashboard.getPlugDJ().getLoginManager().loginGuest(new LoginManager.LoginCallback() {
            public void onSuccess(LoginManager.LoginType type) {
            }

            public void onError(Exception e, LoginManager.LoginType type) {
            }
        });
        // The toast joins a heading and the exception's class name with a newline. The callbacks
        // passed above are empty, so this text comes from the app's own error handling and not
        // from the caller.
        StartScreensTest.toast(host, "Network Error\nBadRequestException");
        // 401..499: the backend's own message
        try {
            // The username check fails for a name that is already taken; the test hands the thrown
            // exception to onError itself, with a null second argument, and the toast carries the
            // backend's message.
            BackendApi.INSTANCE.getClient().create(UserEndpoint.class).validateUsername("alice").execute();
        } catch (Exception e) {
            dashboard.getPlugDJ().onError(e, null);
        }
        StartScreensTest.toast(host, "API Error\nUsername taken");
        // no connection: nothing shown
        ShadowToast.reset();
        dashboard.getPlugDJ().onError(new ConnectException("refused"), null);
        // One step gives any toast a chance to appear before the null check.
        host.step();
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void killedSessionClosesScreenAndShowsInfo() {
        DashboardActivity dashboard = AccountScreensTest.guest(host);
        WebSocketClient client = dashboard.getPlugDJ().getWebSocket();
        host.until("socket connected", () -> client.getState() == WebSocketClient.State.CONNECTED);
        // A killSession frame for the dashboard is fed to the client as if the server had sent it.
        // The app must then close the screen, show the expired-session info and disconnect.
        client.injectFakeMessage("[{\"a\":\"killSession\",\"s\":\"dashboard\"}]");
        PDJOtherSection other = PlugDJApplication.getTranslation().getOther();
        host.until(InfoActivity.class);
        assertTrue(host.texts().contains(other.SESSION_EXPIRED));
        // Either state is accepted, because when the info screen comes up the activity may be
        // caught still finishing or already destroyed.
        assertTrue(dashboard.isFinishing() || dashboard.isDestroyed());
        assertEquals(WebSocketClient.State.DISCONNECTED, client.getState());
    }
}
