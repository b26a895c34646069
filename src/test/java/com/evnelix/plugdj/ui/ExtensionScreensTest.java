/*
 * Tests the extensions screen and the example extension package from end to end under Robolectric.
 * It switches the extension on and off and checks that each choice holds across restarts, watches
 * how it reacts in a room to chat and playback, checks that its API refuses calls once it is
 * unloaded, and checks which packages installed later get listed. Helpers read the current
 * PlugDJInstance, whose extension manager finds the example by its package, and a Peer acts as a
 * second user whose chat in the room triggers the extension. A restart replaces host with a fresh
 * AppHost and launches it. Each room test leaves the room and closes the peer in a finally block.
 */
package com.evnelix.plugdj.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.TextView;

import com.evnelix.plugdj.AppHost;
import com.evnelix.plugdj.ExampleExtensionPackage;
import com.evnelix.plugdj.PlugDJInstance;
import com.evnelix.plugdj.R;
import com.evnelix.plugdj.android.extension.ExtensionClassLoader;
import com.evnelix.plugdj.android.extension.ExtensionManager;
import com.evnelix.plugdj.api.PDJExtension;
import com.evnelix.plugdj.api.PlugAPI;
import com.evnelix.plugdj.api.model.PDJBoxedUserChatMessages;
import com.evnelix.plugdj.api.model.PDJChat;
import com.evnelix.plugdj.api.model.PDJChatMessage;
import com.evnelix.plugdj.api.model.PDJMedia;
import com.evnelix.plugdj.api.model.PDJPlayback;
import com.evnelix.plugdj.api.model.PDJRoom;
import com.evnelix.plugdj.api.model.PDJRoomState;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The extensions screen and the example extension (stubs/extension) in a room, against stubs/server. */
@RunWith(RobolectricTestRunner.class)
public class ExtensionScreensTest {

    AppHost host;

    @Before
    public void fresh() throws Exception {
        host = AppHost.fresh();
    }

    @After
    public void end() {
        host.end();
    }

    static ExtensionManager extensions() {
        return PlugDJInstance.getCurrent().getExtensionManager();
    }

    static PDJExtension example() {
        // Returns null both when no app instance is running and when the manager does not hold the
        // example, so polls can wait for it either to appear or to be unloaded.
        return PlugDJInstance.getCurrent() == null ? null : extensions().findExtensionByPackage(ExampleExtensionPackage.PACKAGE);
    }

    /** Opens the extensions screen and returns the example's switch. */
    static SwitchCompat exampleSwitch(AppHost host) {
        // Starts the screen on every call, then waits for the example's name before scanning,
        // because the list fills asynchronously.
        ExtensionsActivity screen = (ExtensionsActivity) host.start(new Intent(RuntimeEnvironment.getApplication(), ExtensionsActivity.class));
        RecyclerView list = screen.findViewById(R.id.extensionsList);
        host.until("the example listed", () -> host.texts().contains(ExampleExtensionPackage.NAME));
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Rows are matched on the exact extension name, not on a substring as
            // DashboardScreensTest.row does.
            if (((TextView) row.findViewById(R.id.extensionName)).getText().toString().equals(ExampleExtensionPackage.NAME)) {
                return row.findViewById(R.id.extensionSwitch);
            }
        }
        throw new AssertionError("no row for the example");
    }

    @Test
    public void switchOnLoadsAndEnablesTheExampleSwitchOffUnloadsItAndEachChoiceHoldsAtTheNextStart() throws Exception {
        StartScreensTest.login(host, "alice@example.com", "alice123");
        SwitchCompat toggle = exampleSwitch(host);
        // On a fresh start the example is off, and a single click loads and enables it.
        assertFalse(toggle.isChecked());
        toggle.performClick();
        host.until("the example enabled", () -> example() != null && example().isEnabled());
        PDJExtension first = example();
        // Its classes come from its own package, through the app's extension loader.
        assertTrue(first.getClassLoader() instanceof ExtensionClassLoader);
        // Class.forName from the test's own loader must fail, which shows the class is reachable
        // only through the extension's loader.
        assertThrows(ClassNotFoundException.class, () -> Class.forName(first.getClass().getName()));

        // A fresh host and launch restart the app, and the test expects the example to come back
        // enabled with no click.
        host = AppHost.fresh();
        host.launch();
        host.until(DashboardActivity.class);
        host.until("the example enabled at the start", () -> example() != null && example().isEnabled());
        PDJExtension second = example();
        toggle = exampleSwitch(host);
        assertTrue(toggle.isChecked());
        toggle.performClick();
        host.until("the example unloaded", () -> example() == null);
        // After the switch-off, the earlier instance reports disabled and the package is no longer
        // whitelisted, which keeps it off at the next start.
        assertFalse(second.isEnabled());
        assertFalse(extensions().isWhitelisted(ExampleExtensionPackage.PACKAGE));

        host = AppHost.fresh();
        host.launch();
        host.until(DashboardActivity.class);
        // After this restart the package is still the one available extension, but no example is
        // loaded.
        assertEquals(1, extensions().getAvailableExtensions().size());
        assertNull(example());
    }

    /** The lines of the room's chat log that the screen shows: users' lines and local ones. */
    static List<String> chatLines() {
        List<String> lines = new ArrayList<>();
        // A plain message adds one line, and a boxed group adds each inner message in order; any
        // other kind of chat entry adds nothing.
        for (PDJChat chat : PlugDJInstance.getCurrent().getChatHistoryManager().getChats()) {
            if (chat instanceof PDJChatMessage) lines.add(((PDJChatMessage) chat).getMessage());
            if (chat instanceof PDJBoxedUserChatMessages) {
                ((PDJBoxedUserChatMessages) chat).getChatMessages().forEach(m -> lines.add(m.getMessage()));
            }
        }
        return lines;
    }

    /** alice switches the example on, bob is in Retro Arcade, and alice opens it. */
    Peer inARoomWithTheExample() throws Exception {
        StartScreensTest.login(host, "alice@example.com", "alice123");
        exampleSwitch(host).performClick();
        host.until("the example enabled", () -> example() != null && example().isEnabled());
        Peer bob = new Peer("bob@example.com", "bob12345").join("retro-arcade");
        CommunityActivity.Companion.openRoom(host.current(), new PDJRoom("Retro Arcade", "retro-arcade", 2));
        host.until(CommunityActivity.class);
        // Waiting for a ready room state means the room's users and playback exist before the peer
        // speaks.
        host.until("in the room", () -> {
            PDJRoomState state = PlugDJInstance.getCurrent().getRoomManager().getRoomState();
            return state != null && state.isReady();
        });
        return bob;
    }

    /**
     * In Java source form: the doubled backslash is a single backslash in the text, and the
     * escaped quotes surround the room name.
     */
    static final String ANSWER = "Hello bob (level 4) \\o/ welcome to \"Retro Arcade\"";

    @Test
    public void exampleInARoomAnswersChatNotesTheSongSwitchesASettingAndOpensItsScreen() throws Exception {
        Peer bob = inARoomWithTheExample();
        try {
            // It reads the room and the user, answers through the socket and writes a local line.
            bob.chat("!hello");
            // heard counts how many times the peer received this text, so any count above zero
            // means the answer came back through the server.
            host.until("bob gets the answer", () -> bob.heard(ANSWER) > 0);
            // The user count is read from the room state once the answer is in, and it is placed
            // into the expected local line.
            int users = PlugDJInstance.getCurrent().getRoomManager().getRoomState().getUsers().size();
            host.until("the local line", () -> chatLines().contains("Example: " + users + " users in Retro Arcade"));

            // bob takes the empty booth: the advance reaches it.
            bob.call("POST", "_/booth", "{}");
            // The title and author are read again on each poll, because the playback may not be
            // set yet when the booth call returns.
            host.until("the song noted", () -> {
                PDJPlayback playback = PlugDJInstance.getCurrent().getRoomManager().getRoomState().getPlayback();
                PDJMedia media = playback == null ? null : playback.getMedia();
                return media != null && chatLines().contains("Example: now playing " + media.getTitle() + " by " + media.getAuthor());
            });
            bob.call("DELETE", "_/booth", null);

            // It reads and sets a setting.
            boolean images = PlugDJInstance.getCurrent().getAndroidOptions().chatImages;
            bob.chat("!images");
            host.until("chat images switched", () -> PlugDJInstance.getCurrent().getAndroidOptions().chatImages != images);
            host.until("its line", () -> chatLines().contains("Example: chat images " + (images ? "off" : "on")));

            // It opens its own screen.
            bob.chat("!about");
            host.until(ExtensionFragmentActivity.class);
            host.until("its screen", () -> host.texts().contains("Example extension: say !hello, !images or !about in a room."));
        } finally {
            bob.join("dashboard").close();
            PlugDJInstance.getCurrent().getRoomManager().leaveRoom(null);
        }
    }

    @Test
    public void switchedOffTheExampleGetsNoMoreEventsAndItsApiRefuses() throws Exception {
        Peer bob = inARoomWithTheExample();
        try {
            bob.chat("!hello");
            host.until("bob gets the answer", () -> bob.heard(ANSWER) > 0);
            PlugAPI api = example().getPlugAPI();

            exampleSwitch(host).performClick();
            host.until("the example unloaded", () -> example() == null);
            // The API object kept from before the unload now throws IllegalStateException when
            // used.
            assertThrows(IllegalStateException.class, () -> api.chatLog("too late"));

            // The log already holds the first !hello, so the wait counts those lines to tell when
            // the new one arrives.
            long hellos = chatLines().stream().filter("!hello"::equals).count();
            bob.chat("!hello");
            host.until("alice's app gets the line", () -> chatLines().stream().filter("!hello"::equals).count() > hellos);
            // After that line arrives, the host keeps running for one more second so that a late
            // answer would have time to reach the peer; the count must stay at the single answer
            // from before.
            long end = System.currentTimeMillis() + 1000;
            while (System.currentTimeMillis() < end) host.step();
            assertEquals(1, bob.heard(ANSWER));
        } finally {
            bob.join("dashboard").close();
            PlugDJInstance.getCurrent().getRoomManager().leaveRoom(null);
        }
    }

    @Test
    public void aPackageAddedLaterIsListedOnlyWithThePrefixAndAnExtensionName() throws Exception {
        StartScreensTest.login(host, "alice@example.com", "alice123");
        exampleSwitch(host);
        // Metadata for a package: a display name and a main class. The copy made below keeps the
        // main class but gets its own name.
        Bundle named = new Bundle();
        named.putString("pdjExtensionName", "Second");
        named.putString("pdjExtensionMainClass", "dj.plug.plugin.second.Main");
        Bundle elsewhere = new Bundle(named);
        elsewhere.putString("pdjExtensionName", "Elsewhere");
        // Each install takes a package name, metadata and an apk path: one package is outside the
        // expected prefix, one has the prefix but no metadata, and one has both.
        ExampleExtensionPackage.install("com.example.elsewhere", elsewhere, "/data/app/com.example.elsewhere/base.apk");
        ExampleExtensionPackage.install("dj.plug.plugin.nameless", new Bundle(), "/data/app/dj.plug.plugin.nameless/base.apk");
        ExampleExtensionPackage.install("dj.plug.plugin.second", named, "/data/app/dj.plug.plugin.second/base.apk");
        // The system tells running apps of each new package.
        for (String p : new String[]{"com.example.elsewhere", "dj.plug.plugin.nameless", "dj.plug.plugin.second"}) {
            // One ACTION_PACKAGE_ADDED broadcast with a package: URI goes out per package, so the
            // running app can react to each install.
            RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + p)));
        }
        host.until("the second one listed", () -> host.texts().contains("Second"));
        // The package outside the prefix is not listed, even though its metadata gives it a name.
        assertFalse(host.texts().contains("Elsewhere"));
        List<String> listed = new ArrayList<>();
        extensions().getAvailableExtensions().forEach(e -> listed.add(e.getAppPackage()));
        // The available list holds the example first and then the named package with the prefix;
        // the nameless package is left out.
        assertEquals(Arrays.asList(ExampleExtensionPackage.PACKAGE, "dj.plug.plugin.second"), listed);
    }
}
