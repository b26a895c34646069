/*
 * Parses a vote message with fields i and v into a Vote, then on the main thread stores v in the
 * room state's vote map keyed by i and dispatches the Vote to the session manager.
 */
package com.evnelix.plugdj.api.events;

import com.evnelix.plugdj.PlugDJ;
import com.evnelix.plugdj.api.model.PDJRoomState;
import com.evnelix.plugdj.api.websocket.model.EventConfig;
import com.evnelix.plugdj.api.websocket.model.RoomEvent;

@EventConfig(registrationStatus = "vote", enabled = false)
public class VoteEvent extends RoomEvent {

    @Override
    public void handle(PlugDJ app, PDJRoomState state, String args) {

        Vote vote = PlugDJ.gson.fromJson(args, Vote.class);

        PlugDJ.runOnMainThread(() -> {

            if(state != null) {

                state.getVotes().put(vote.getID(), vote.getVote());

            }

            // Dispatch still happens when state is null; only the map write above is skipped.
            PlugDJ.getInstance().getSessionManager().dispatch(this, state, vote);

        });

    }

    public static class Vote {

        private int i;
        private int v;

        public int getID() {

            return i;

        }

        public int getVote() {

            return v;

        }

    }

}
