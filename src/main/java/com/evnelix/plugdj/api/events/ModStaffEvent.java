/*
 * Applies a modStaff payload to the room state before notifying listeners. For each listed user it
 * sets the new role on the room user, copies it into the state's own role when that user is the
 * logged-in account, records a HOST as the meta host ID, and adds, updates or removes the
 * staff-list entry. A single dispatch follows the loop, so listeners see every change together.
 */
package com.evnelix.plugdj.api.events;

import com.google.gson.Gson;
import com.evnelix.plugdj.PlugDJ;
import com.evnelix.plugdj.api.model.PDJRoomRole;
import com.evnelix.plugdj.api.model.PDJRoomState;
import com.evnelix.plugdj.api.model.PDJRoomUser;
import com.evnelix.plugdj.api.websocket.model.EventConfig;
import com.evnelix.plugdj.api.websocket.model.RoomEvent;

import java.util.List;

@EventConfig(registrationStatus = "modStaff")
public class ModStaffEvent extends RoomEvent {

    @Override
    public void handle(PlugDJ dj, PDJRoomState state, String data) {
        // Parsing happens outside the queued task, so malformed JSON throws from handle and no
        // state is touched.
        ModStaff ms = new Gson().fromJson(data, ModStaff.class);

        PlugDJ.runOnMainThread(() -> {
            for (ModStaff.User user : ms.getUsers()) {
                PDJRoomUser u = state.getUser(user.getUserId());
                // The numeric role from the payload is mapped through PDJRoomRole.getPDJRoleById
                // before it is stored anywhere.
                PDJRoomRole role = PDJRoomRole.getPDJRoleById(user.getNewRole());
                u.setRole(role);

                if (u.getId() == PlugDJ.getInstance().getMe().getId()) {
                    state.setRole(role);
                }

                // Only a HOST role writes the host ID; any other role leaves the existing meta
                // host ID as it was.
                if (role == PDJRoomRole.HOST) {
                    state.getMeta().setHostID(u.getId());
                }

                // The staff list holds its own entries: absent users are appended unless set to
                // NONE, users set to NONE are removed, others get the new role.
                PDJRoomUser staffUser = state.getStaffUser(u.getId());

                if (staffUser == null) {
                    if (role != PDJRoomRole.NONE) {
                        // The room-user object u itself is appended to the staff list.
                        state.getStaff().add(u);
                    }
                } else {
                    if (role == PDJRoomRole.NONE) {
                        state.getStaff().remove(staffUser);
                    } else {
                        // An existing staff entry can be a different object from u, so its role is
                        // set here as well.
                        staffUser.setRole(role);
                    }
                }
            }

            PlugDJ.getInstance().getSessionManager().dispatch(this, state, ms);
        });
    }

    // Field names match the JSON keys used by Gson
    public static class ModStaff {
        private String m;
        private int mi;
        private List<User> u;

        public int getMi() {
            return mi;
        }

        public String getM() {
            return m;
        }

        public List<User> getUsers() {
            return u;
        }

        public static class User {
            private int i;
            private String n;
            private int p;

            public int getUserId() {
                return i;
            }

            public int getNewRole() {
                return p;
            }

            public String getUserName() {
                return n;
            }
        }
    }
}
