/*
 * Handles a user update message: the JSON payload is parsed into an ordered map, every entry after
 * the first is copied into a property map, and updateUser applies the recognised keys to a user
 * object. The local user is patched directly when its id matches. Then, only if a room state
 * exists, work moves to the main thread. There the room's copy of the user is patched and
 * dispatched to the session manager, or, when the room has no such user, it is loaded first and
 * then patched and dispatched inside the load callback.
 */
package com.evnelix.plugdj.api.events;

import com.evnelix.plugdj.PlugDJ;
import com.evnelix.plugdj.api.model.PDJGlobalRole;
import com.evnelix.plugdj.api.model.PDJRoomState;
import com.evnelix.plugdj.api.model.PDJRoomUser;
import com.evnelix.plugdj.api.model.PDJUser;
import com.evnelix.plugdj.api.websocket.model.EventConfig;
import com.evnelix.plugdj.api.websocket.model.EventHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

@EventConfig(registrationStatus = "userUpdate", handledWithoutRoom = true)
public class UserUpdateEvent implements EventHandler {

    @Override
    public void handle(PlugDJ app, String args) {

        final PlugDJ instance = PlugDJ.getInstance();

        // Gson parses JSON numbers in an untyped map as Double, which is why the id below is cast
        // to Double before intValue.
        LinkedHashMap<String, Object> eventDataMap = PlugDJ.gson.fromJson(args, LinkedHashMap.class);

        final HashMap<String, Object> updatedProperties = new HashMap<>();

        final int userId = ((Double) eventDataMap.get("i")).intValue();

        List<String> keys = new ArrayList<>(eventDataMap.keySet());
        PlugDJ.logInfo("Updating user: " + userId);

        // The first entry is the user id, the rest are the changed properties
        for (int i = 1; i < keys.size(); i++) {

            String key = keys.get(i);

            Object value = eventDataMap.get(key);
            updatedProperties.put(key, value);

            PlugDJ.logInfo(key + "=" + value);

        }

        // This patch runs on the calling thread, unlike the room-user patches below, which run
        // inside runOnMainThread.
        if (instance.getMe().getId() == userId) {

            updateUser(instance.getMe(), updatedProperties);

        }

        final PDJRoomState state = instance.getRoomManager().getRoomState();

        if (state != null) {

            PlugDJ.runOnMainThread(() -> {

                final PDJRoomUser user = state.getUser(userId);

                if (user == null) {

                    // The same updatedProperties map is captured here, so the changes are applied
                    // only once the user has been fetched.
                    instance.getUserManager().loadUser(userId, true, true, fetchedUser -> {

                        PlugDJ.runOnMainThread(() -> {

                            updateUser(fetchedUser, updatedProperties);
                            instance.getSessionManager().dispatch(this, state, fetchedUser);

                        });

                    });

                } else {

                    updateUser(user, updatedProperties);
                    instance.getSessionManager().dispatch(this, state, user);

                }

            });

        }

    }

    private void updateUser(PDJUser user, HashMap<String, Object> updatedProperties) {

        if (updatedProperties.containsKey("level")) {

            // Going through String.valueOf and parseDouble accepts a Double such as 12.0 (which
            // becomes "12.0", then 12) and drops any fractional part.
            user.setLevel((int) Double.parseDouble(String.valueOf(updatedProperties.get("level"))));

        }

        if (updatedProperties.containsKey("avatarID")) {

            user.setAvatarID((String) updatedProperties.get("avatarID"));

        }

        if (updatedProperties.containsKey("badge")) {

            user.setBadge((String) updatedProperties.get("badge"));

        }

        if (updatedProperties.containsKey("username")) {

            user.setUsername((String) updatedProperties.get("username"));

        }

        if (updatedProperties.containsKey("gRole")) {

            user.setGRole(PDJGlobalRole.getPDJGlobalRoleById((int) Double.parseDouble(String.valueOf(updatedProperties.get("gRole")))));

        }

    }

}
