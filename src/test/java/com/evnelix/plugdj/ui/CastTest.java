/*
 * Runs a cast session from a room's right-menu controls under Robolectric: it picks a device from
 * the dialog, checks that room actions go out as packets on the app's cast namespace, then stops
 * the session from the controller. The session sends its packets asynchronously, so each check
 * waits for the logged packet rather than asserting at once. The host is rebuilt before each test
 * and ended after it, and a separate @After ends the background services through BackgroundTest.
 */
package com.evnelix.plugdj.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.evnelix.plugdj.AppHost;
import com.evnelix.plugdj.PlugDJInstance;
import com.evnelix.plugdj.R;
import com.evnelix.plugdj.api.model.PDJRoomState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** Casting a room to the cast stand-in's device, from the room's controls. */
@RunWith(RobolectricTestRunner.class)
public class CastTest {

    AppHost host;

    @Before
    public void fresh() throws Exception {
        host = AppHost.fresh();
    }

    @After
    public void end() {
        host.end();
    }

    /** Waits until the app has sent a packet holding the text on its namespace (the stand-in logs each one). */
    void sent(String what, String text) {
        // Polls through host.until until some log line under the CastSession tag starts with the
        // namespace followed by a JSON opening brace and contains the text. The shown code never
        // clears that log, so a matching packet sent earlier in the same test also satisfies a
        // later wait for the same text.
        host.until(what + " sent", () -> ShadowLog.getLogsForTag("CastSession").stream()
                .anyMatch(l -> l.msg.startsWith("urn:x-cast:com.evnelix.plugdj {") && l.msg.contains(text)));
    }

    static String deviceText(Fragment community) {
        Fragment cast = community.getChildFragmentManager().findFragmentByTag("CHROMECAST_FRAGMENT");
        // Returns null when the cast fragment is absent, which is how the local player shows, and
        // also while the fragment has no view yet, so callers can poll it without their own null
        // check.
        return cast == null || cast.getView() == null ? null
                : ((TextView) cast.getView().findViewById(R.id.deviceTextView)).getText().toString();
    }

    @After
    public void endServices() {
        // Reuses BackgroundTest's own teardown so the services its helpers rely on are ended after
        // each test here too.
        new BackgroundTest().endServices();
    }

    @Test
    public void aCastSessionCarriesTheRoomAndItsControlsAndEndingItBringsBackTheLocalPlayer() {
        CommunityActivity room = BackgroundTest.enterRoom(host, "alice@example.com", "alice123");
        PlugDJInstance app = PlugDJInstance.getCurrent();
        View controls = room.getSupportFragmentManager().findFragmentByTag("RIGHT_MENU_CONTROLS").getView();
        Fragment community = room.getSupportFragmentManager().findFragmentByTag("COMMUNITY_FRAGMENT");

        controls.findViewById(R.id.chromecast).performClick();
        // The device dialog fills asynchronously, so the test waits for both a shown dialog and
        // the device name among the screen's texts before it clicks that name.
        host.until("device listed", () -> AppHost.dialog() != null && host.texts().contains("Living Room TV"));
        BackgroundTest.clickText(AppHost.dialog().getWindow().getDecorView(), "Living Room TV");
        sent("room join", "\"action\":\"roomJoin\"");
        // The session counts as up once the cast fragment shows the connected device, and only
        // from then is the stream button expected to be gone.
        host.until("cast player", () -> "Connected to Living Room TV".equals(deviceText(community)));
        assertEquals(View.GONE, controls.findViewById(R.id.stream_btn).getVisibility());

        app.getExtensionManager().getApi().sendChat("On the big screen");
        sent("chat", "On the big screen");
        app.getRoomManager().vote(1);
        sent("vote", "\"action\":\"vote\"");
        PDJRoomState state = app.getRoomManager().getRoomState();
        // Voting with the current DJ's user and the playback is the skip path, and it goes out as
        // an advance action.
        app.getRoomManager().vote(state.getUser(state.getBooth().getCurrentDJ()), state.getPlayback()); // the host skips
        sent("advance", "\"action\":\"advance\"");

        // Snooze and refresh go out under a command key, unlike the room events above, which use
        // an action key.
        controls.findViewById(R.id.snooze_btn).performClick();
        sent("snooze", "\"command\":\"snooze\"");
        controls.findViewById(R.id.ref_btn).performClick();
        sent("refresh", "\"command\":\"refresh\"");

        // while casting, the button opens the controller, whose stop ends the session
        controls.findViewById(R.id.chromecast).performClick();
        host.until("controller", () -> host.texts().contains("Stop casting"));
        BackgroundTest.clickText(AppHost.dialog().getWindow().getDecorView(), "Stop casting");
        // Stopping must remove the cast fragment, clear the connection flag in the Android
        // options, and make the stream button visible again.
        host.until("local player back", () -> community.getChildFragmentManager().findFragmentByTag("CHROMECAST_FRAGMENT") == null);
        assertFalse(app.getAndroidOptions().chromecastConnected);
        assertEquals(View.VISIBLE, controls.findViewById(R.id.stream_btn).getVisibility());
    }
}
