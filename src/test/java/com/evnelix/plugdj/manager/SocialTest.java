/*
 * Drives the friend and ignore flows end to end against the test backend. A second signed-in
 * device sends a friend request. The test waits for the live event, accepts the request, then
 * removes the friend. Separately it ignores and then unignores user 4. Each step waits on the
 * event or state the previous call should produce, so every assertion runs only after the backend
 * round trip has landed.
 */
package com.evnelix.plugdj.manager;

import static com.evnelix.plugdj.manager.Harness.app;
import static com.evnelix.plugdj.manager.Harness.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.evnelix.plugdj.api.appevents.EmptyEventE;
import com.evnelix.plugdj.api.appevents.UserUnignoredEvent;
import com.evnelix.plugdj.api.appevents.UserFlagEvent;
import com.evnelix.plugdj.api.appevents.UserIgnoredEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A friend request arriving live, accepted then removed, and ignores. */
@RunWith(RobolectricTestRunner.class)
public class SocialTest {

    @Test
    public void aRequestArrivesLiveIsAcceptedThenTheFriendRemoved() throws Exception {
        Harness.signedIn("dave@example.com", "dave1234");
        FriendManager friends = app().getMediaManager();
        // Recording starts before the other device posts, so the request's event cannot arrive
        // before the recorder exists.
        Harness.Events events = Harness.Events.on(UserFlagEvent.class, EmptyEventE.class);

        // alice sends a request to id 4, dave in this test; the invite then appears under her id,
        // 1.
        new Harness.OtherDevice("alice@example.com", "alice123").call("POST", "_/friends", "{\"id\":4}");
        events.first(EmptyEventE.class);
        assertTrue(friends.hasInvite(1));
        // Given an invite, unfriendUser answers it: the UserFlagEvent with flag true and
        // isFriend(1) below show it as an acceptance.
        friends.unfriendUser(friends.findInviteById(1));
        assertTrue(events.first(UserFlagEvent.class).getFlag());
        // The friend list changes after the round trip, so the test polls instead of asserting at
        // once.
        waitFor("friend listed", () -> friends.isFriend(1));
        assertFalse(friends.hasInvite(1));

        friends.removeFriend(friends.findFriendById(1));
        waitFor("friend removed", () -> !friends.isFriend(1));
    }

    @Test
    public void ignoreThenUnignoreAUser() throws Exception {
        Harness.signedIn("carol@example.com", "carol123");
        ChatMessageManager ignores = app().getChatManager();
        Harness.Events events = Harness.Events.on(UserIgnoredEvent.class, UserUnignoredEvent.class);

        // ignoreUser takes the user object, fetched from the profile of user 4, while unignoreUser
        // below takes just the id.
        ignores.ignoreUser(app().getPlaybackManager().getProfile(4).getUser());
        events.first(UserIgnoredEvent.class);
        assertTrue(ignores.isIgnored(4));

        ignores.unignoreUser(4);
        // The unignore event carries the released user, checked by id.
        assertEquals(4, events.first(UserUnignoredEvent.class).getIgnoredUser().getId());
        assertFalse(ignores.isIgnored(4));
    }
}
