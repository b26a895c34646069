package com.evnelix.plugdj.manager;

import static com.evnelix.plugdj.manager.Harness.app;
import static com.evnelix.plugdj.manager.Harness.await;
import static com.evnelix.plugdj.manager.Harness.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.evnelix.plugdj.api.backend.model.BanArrayModel;
import com.evnelix.plugdj.api.backend.model.BoothBanArrayModel;
import com.evnelix.plugdj.api.events.AdvanceEvent;
import com.evnelix.plugdj.api.events.ModBanEvent;
import com.evnelix.plugdj.api.events.ModSkipEvent;
import com.evnelix.plugdj.api.events.ModStaffEvent;
import com.evnelix.plugdj.api.events.ModWaitListBanEvent;
import com.evnelix.plugdj.api.model.PDJBanDuration;
import com.evnelix.plugdj.api.model.PDJBanReason;
import com.evnelix.plugdj.api.model.PDJBoothBanDuration;
import com.evnelix.plugdj.api.model.PDJMuteDuration;
import com.evnelix.plugdj.api.model.PDJMuteReason;
import com.evnelix.plugdj.api.model.PDJRoomRole;
import com.evnelix.plugdj.api.model.PDJRoomState;
import com.evnelix.plugdj.api.websocket.model.EventHandler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The host of the-lounge moderates bob (2) and carol (3, the DJ) from the room's user menus. */
@RunWith(RobolectricTestRunner.class)
public class ModerationTest {

    private final List<Object[]> events = Collections.synchronizedList(new ArrayList<>());
    private PDJRoomState state;
    private RoomManager room;

    @Before
    public void hostInTheLounge() throws Exception {
        Harness.signedIn("alice@example.com", "alice123");
        Harness.join("the-lounge");
        room = app().getRoomManager();
        state = room.getRoomState();
        app().getSessionManager().register((pdj, e, s, data) -> events.add(new Object[]{e, data}),
                ModBanEvent.class, ModWaitListBanEvent.class, ModStaffEvent.class, ModSkipEvent.class, AdvanceEvent.class);
    }

    private <T> T event(Class<? extends EventHandler> type) {
        waitFor(type.getSimpleName(), () -> find(type) != null);
        return find(type);
    }

    @SuppressWarnings("unchecked")
    private <T> T find(Class<? extends EventHandler> type) {
        synchronized (events) {
            for (Object[] e : events) if (type.isInstance(e[0])) return (T) e[1];
        }
        return null;
    }

    @Test
    public void banIsAnnouncedAndListed() {
        room.banUser(state.getUser(2), PDJBanReason.NEGATIVE_ATTITUDE, PDJBanDuration.HOUR);

        ModBanEvent.ModBan ban = event(ModBanEvent.class);
        assertEquals("bob", ban.getTargetName());
        assertEquals(PDJBanDuration.HOUR, ban.getBanDuration());
        AtomicReference<BanArrayModel> bans = new AtomicReference<>();
        room.fetchBans(bans::set);
        assertEquals(PDJBanReason.NEGATIVE_ATTITUDE, await("bans", bans).data[0].getReason());
    }

    @Test
    public void muteMarksTheUserMuted() {
        room.muteUser(state.getUser(3), PDJMuteReason.SPAMMING, PDJMuteDuration.SHORT);

        waitFor("muted", () -> room.isMuted(state.getUser(3)));
    }

    @Test
    public void boothBanIsAnnouncedAndListed() {
        room.banFromBooth(state.getUser(2), PDJBanReason.SPAMMING_OR_TROLLING, PDJBoothBanDuration.MEDIUM);

        ModWaitListBanEvent.WaitListBan ban = event(ModWaitListBanEvent.class);
        assertEquals(2, ban.getTargetId());
        assertEquals(PDJBoothBanDuration.MEDIUM, ban.getDuration());
        AtomicReference<BoothBanArrayModel> bans = new AtomicReference<>();
        room.fetchBoothBans(bans::set);
        assertEquals("bob", await("booth bans", bans).data[0].getUsername());
    }

    @Test
    public void roleChangeUpdatesTheUserAndTheStaffList() {
        room.setRole(state.getUser(2), PDJRoomRole.MANAGER);

        event(ModStaffEvent.class);
        assertEquals(PDJRoomRole.MANAGER, state.getUser(2).getRole());
        assertEquals(PDJRoomRole.MANAGER, state.getStaffUser(2).getRole());
    }

    @Test
    public void skipAdvancesToTheNextPlay() {
        String before = state.getPlayback().getHistoryID();
        room.vote(state.getUser(3), state.getPlayback());

        event(ModSkipEvent.class);
        event(AdvanceEvent.class);
        assertNotEquals(before, state.getPlayback().getHistoryID());
        assertTrue(state.getBooth().getCurrentDJ() == 3);
    }
}
