/*
 * Tracks which room the client is in through three states (dashboard, joining, joined) and sends
 * the room's backend requests. join sets JOINING and sends the join request. It then loads the
 * room state, the staff list (skipped for guests) and recent chat history, publishing a
 * JoiningRoomEvent after each step. Between steps it stops if the state has gone back to
 * DASHBOARD, so a leave abandons the join. Only at the end, under the instance lock, does it store
 * the room state and switch to JOINED, which starts a 5 second task counting mute times down;
 * every setState call cancels that task first. The remaining methods each enqueue one request on
 * roomApi and pass the result to a callback; failures go to an optional error callback or else to
 * PlugDJ's onError.
 */
package com.evnelix.plugdj.manager;

import com.evnelix.plugdj.PlugDJ;
import com.evnelix.plugdj.api.appevents.ErrorEvent;
import com.evnelix.plugdj.api.appevents.JoiningRoomEvent;
import com.evnelix.plugdj.api.appevents.RoomStateEvent;
import com.evnelix.plugdj.api.appevents.RoomStateUpdateEvent;
import com.evnelix.plugdj.api.appevents.StringPairEvent;
import com.evnelix.plugdj.api.appevents.ChatHistoryEvent;
import com.evnelix.plugdj.api.appevents.RoomEvent;
import com.evnelix.plugdj.api.appevents.RoomUserEvent;
import com.evnelix.plugdj.api.backend.BackendApi;
import com.evnelix.plugdj.api.backend.endpoint.GrabApi;
import com.evnelix.plugdj.api.backend.endpoint.StaffApi;
import com.evnelix.plugdj.api.backend.endpoint.MuteApi;
import com.evnelix.plugdj.api.backend.endpoint.VoteApi;
import com.evnelix.plugdj.api.backend.endpoint.BanApi;
import com.evnelix.plugdj.api.backend.model.MuteArrayModel;
import com.evnelix.plugdj.api.backend.model.StringArrayModel;
import com.evnelix.plugdj.api.backend.model.RoomUserArrayModel;
import com.evnelix.plugdj.api.backend.model.RoomArrayModel;
import com.evnelix.plugdj.api.backend.model.RoomStateArrayModel;
import com.evnelix.plugdj.api.backend.model.BanArrayModel;
import com.evnelix.plugdj.api.backend.model.BoothBanArrayModel;
import com.evnelix.plugdj.api.events.AdvanceEvent;
import com.evnelix.plugdj.api.model.PDJBan;
import com.evnelix.plugdj.api.model.PDJBanDuration;
import com.evnelix.plugdj.api.model.PDJBanReason;
import com.evnelix.plugdj.api.model.PDJBoothBan;
import com.evnelix.plugdj.api.model.PDJBoothBanDuration;
import com.evnelix.plugdj.api.model.PDJBoxedUserChatMessages;
import com.evnelix.plugdj.api.model.PDJChat;
import com.evnelix.plugdj.api.model.PDJChatHistory;
import com.evnelix.plugdj.api.model.PDJChatHistoryMessage;
import com.evnelix.plugdj.api.model.PDJMute;
import com.evnelix.plugdj.api.model.PDJMuteDuration;
import com.evnelix.plugdj.api.model.PDJMuteReason;
import com.evnelix.plugdj.api.model.PDJPlayback;
import com.evnelix.plugdj.api.model.PDJRoom;
import com.evnelix.plugdj.api.model.PDJRoomRole;
import com.evnelix.plugdj.api.model.PDJRoomState;
import com.evnelix.plugdj.api.model.PDJRoomUser;
import com.evnelix.plugdj.api.model.PDJUser;
import com.evnelix.plugdj.api.model.PDJUserChatMessage;
import com.evnelix.plugdj.backend.endpoint.BoothEndpoint;
import com.evnelix.plugdj.utils.Callback;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import xyz.pelvitro.dhttp.RestCall;
import xyz.pelvitro.dhttp.Response;
import xyz.pelvitro.dhttp.exception.ForbiddenException;
import xyz.pelvitro.dhttp.exception.NotFoundException;

public class RoomManager extends AbstractPlugDJManager {

    public static boolean chatHistoryEnabled = false;
    /**
     * A single client proxy built from the combined endpoint interface at the bottom of the class;
     * every request here goes through it.
     */
    private final RoomEndpoint roomApi;
    /**
     * Volatile because network callbacks read it between join steps while other threads change it
     * through the synchronized setState.
     */
    private volatile State state;
    /**
     * Set only at the end of join and by refresh, and cleared when the state becomes DASHBOARD;
     * setState(JOINING) leaves it alone, which is why getRoomState hides it while joining.
     */
    private volatile PDJRoomState roomState;
    /**
     * Set as soon as join starts, before the server answers, so getRoom already reports the target
     * room while JOINING; cleared on DASHBOARD.
     */
    private PDJRoom currentRoom;

    /**
     * Handle to the scheduled expireMutes run; it is non-null only while JOINED and is only
     * replaced inside the synchronized setState.
     */
    private ScheduledFuture muteExpiryTask;

    public RoomManager(PlugDJ plugDJ) {
        super(plugDJ);
        roomApi = BackendApi.INSTANCE.getClient().create(RoomEndpoint.class);
        state = State.DASHBOARD;
    }

    /**
     * When success is null the fetched state is dropped. On failure the exception goes to error,
     * or to onError together with the failed call when error is null.
     */
    public void fetchRoomState(Callback<PDJRoomState> success, Callback<Exception> error) {
        roomApi.getState().enqueue((call, response, body) -> {
            if (success != null) {
                // The response carries the state as the first element of its data array.
                success.call(body.data[0]);
            }
        }, (t, call) -> {
            if (error != null) {
                error.call(t);
            } else {
                getPlugDJ().onError(t, call);
            }
        });
    }

    /**
     * Requires JOINED and throws IllegalStateException otherwise. The state current at call time
     * is captured so the callback can tell whether the user is still in the same room when the
     * response arrives.
     */
    public void refresh() {
        if (state != State.JOINED) {
            throw new IllegalStateException("Can't refresh when the current state != JOINED!");
        }
        PDJRoomState oldState = roomState;
        // The swap and the event publishing run on the main thread, so listeners see roomState
        // replaced before the update event fires.
        fetchRoomState(newState -> PlugDJ.runOnMainThread((Runnable) () -> {
            // If the user has left (getRoomState is null) or moved to a room with another slug
            // since the request, the fetched state is discarded.
            if(getRoomState() != null &&
                    oldState.getMeta().getSlug().equals(getRoomState().getMeta().getSlug())) {
                // Staff are loaded separately during join, so the entries held by the old state
                // are carried into the new one; join stores them in an ArrayList so this addAll
                // works.
                newState.getStaff().addAll(roomState.getStaff());
                newState.setReady(true);
                roomState = newState;
                getPlugDJ().getConnectionManager().publish(new RoomStateUpdateEvent(newState));
                // An AdvanceEvent is sent only when both states have a playback and their media
                // differ (an empty booth on one side only differs); a missing playback on either
                // side sends none.
                if(oldState.getPlayback() != null && newState.getPlayback() != null && (oldState.getPlayback().getMedia() == null
                        ? newState.getPlayback().getMedia() != null : newState.getPlayback().getMedia() == null
                        || oldState.getPlayback().getMedia().getId() != newState.getPlayback().getMedia().getId())) {
                    // The session manager receives the advance together with the new state and its
                    // playback.
                    getPlugDJ().getSessionManager().dispatch(new AdvanceEvent(), newState, newState.getPlayback());
                }
            } else {
                PlugDJ.logDebug("User changed or left the room");
            }
        }), t -> {
            // A ForbiddenException sends the client back to DASHBOARD, which clears the room and
            // cancels the mute task. It then publishes a RoomEvent built from the old state so
            // listeners know which room was lost. Any other failure goes to onError without a
            // call.
            t.printStackTrace();
            if (t instanceof ForbiddenException) {
                setState(State.DASHBOARD);
                PlugDJ.runOnMainThread((Runnable) () -> {
                    getPlugDJ().getConnectionManager()
                            .publish(new RoomEvent(oldState.toRoom()));
                });
            } else {
                getPlugDJ().onError(t, null);
            }
        });
    }

    /**
     * Looks the uid up among the room's users, then its staff, then the users that came with the
     * chat history; a history user is wrapped with PDJRoomUser.create. For example, uid 42 that
     * has left the room but appears in the history users gets a new room user. Returns null if no
     * list holds the uid.
     */
    private PDJRoomUser findRoomUser(PDJRoomState newState, List<PDJUser> users, int uid) {
        PDJRoomUser user = newState.getUser(uid);
        if (user == null) {
            user = newState.getStaffUser(uid);
            if (user == null) {
                for (PDJUser target : users) {
                    if (target.getId() == uid) {
                        user = PDJRoomUser.create(target);
                        break;
                    }
                }
            }
        }
        return user;
    }

    /**
     * Takes count messages from the chat manager and turns each one into a list of chat messages,
     * either appended to the last chat box or added as a new box. At most one RoomUserEvent is
     * published for a mention. Any exception is logged and swallowed, so a history failure does
     * not stop the join.
     */
    private void loadChatHistory(PDJRoomState newState, int count) {
        try {
            ChatManager chatManager = getPlugDJ().getChatHistoryManager();
            PDJChatHistory chatHistory = chatManager.getChatHistory(count);
            List<PDJChatHistoryMessage> messages = chatHistory.getHistory();
            List<PDJUser> users = chatHistory.getUsers();
            // Holds the sender of the last message flagged as a mention; earlier mentions are
            // overwritten.
            PDJRoomUser mentionedBy = null;
            for (PDJChatHistoryMessage msg : messages) {
                // Re-read on every pass so a box added by the previous message can take the next
                // one.
                List<PDJChat> chats = chatManager.getChats();
                // The sender can be null when the uid is found in none of the three lists.
                PDJRoomUser sender = findRoomUser(newState, users, msg.getUid());
                List<PDJUserChatMessage> chatMessages = PDJUserChatMessage.createChatMessages(newState, sender,
                        msg.getCid(), msg.getUn(), msg.getUid(), msg.getSub(), msg.getMessage(), false);
                for(PDJUserChatMessage chatMsg : chatMessages) {
                    if (chatMsg.isMentioned()) mentionedBy = chatMsg.getUser();
                }
                // Messages from the same sender are appended to the last chat box
                if(!chats.isEmpty()) {
                    PDJChat chat = chats.get(chats.size() - 1);
                    // Only the first of the new messages is tested for pairing; if it pairs, the
                    // whole list goes into that box.
                    if(chat.canPair(chatMessages.get(0))) {
                        PDJBoxedUserChatMessages lastUserMessages = (PDJBoxedUserChatMessages) chat;
                        lastUserMessages.getChatMessages().addAll(chatMessages);
                        // Appended messages are announced with a ChatHistoryEvent carrying the
                        // box's uid; new boxes are only handed to addChat.
                        PlugDJ.runOnMainThread((Runnable) () -> {
                            getPlugDJ().getConnectionManager().publish(new ChatHistoryEvent(
                                    lastUserMessages.getUid(), chatMessages));
                        });
                        continue;
                    }
                }
                PDJBoxedUserChatMessages boxedChatMessages = new PDJBoxedUserChatMessages(sender, chatMessages);
                chatManager.addChat((PDJChat) boxedChatMessages);
            }
            if(mentionedBy != null) {
                // mentionedBy is reassigned in the loop, so the lambda needs this final copy.
                PDJRoomUser mentioned = mentionedBy;
                PlugDJ.runOnMainThread((Runnable) () -> {
                    getPlugDJ().getConnectionManager().publish(new RoomUserEvent(mentioned));
                });
            }
        } catch(Exception e) {
            PlugDJ.logError("Unable to load chat history for room slug: " + newState.getMeta().slug, e);
        }
    }

    /**
     * Moves to JOINING, announces the room, and then runs the join steps in order inside nested
     * request callbacks. roomState and JOINED are set only after every step has finished.
     */
    public void join(PDJRoom room) {
        // JOINING makes getRoomState return null and stops any mute countdown from the previous
        // room.
        setState(State.JOINING);
        // Chats from the previous room are cleared before history for the new one is loaded.
        getPlugDJ().getChatHistoryManager().clearChats();
        currentRoom = room;
        // Published on the caller's thread, with slug and name, before any request is sent.
        getPlugDJ().getConnectionManager().publish(new StringPairEvent(room.getSlug(), room.getName()));
        roomApi.join(room.getSlug()).enqueue((call, response, body) -> {
            // leaveRoom sets DASHBOARD before the server answers; this check and the ones after
            // each later step stop the join once that happens.
            if (getState() == State.DASHBOARD) {
                return;
            }
            PlugDJ.logInfo("Joined!");
            // The state is fetched only after the join request has succeeded.
            RestCall<RoomStateArrayModel> roomStateCall = roomApi.getState();
            roomStateCall.enqueue((call1, response1, body1) -> {
                if (getState() == State.DASHBOARD) {
                    return;
                }
                PDJRoomState newState = body1.data[0];
                PlugDJ.runBlocking(() -> getPlugDJ().getConnectionManager().publish(new JoiningRoomEvent(newState,
                        JoiningState.ROOM_STATE)));
                if (!getPlugDJ().getMe().isGuest()) {
                    // Non-guests get both media polling intervals set to 60000 ms, which is one
                    // minute.
                    getPlugDJ().getMediaManager().setPollingIntervals(60000L, 60000L);
                }
                if (!getPlugDJ().getMe().isGuest()) {
                    RestCall<RoomUserArrayModel> staffCall = roomApi.listStaff();
                    try {
                        // Runs synchronously on this callback thread. A failure is reported to
                        // onError and as an ErrorEvent, and the method returns without changing
                        // the state.
                        Response<RoomUserArrayModel> staffResponse = staffCall.execute();
                        // Copied into an ArrayList because Arrays.asList is fixed-size and refresh
                        // later appends to this list.
                        newState.setStaff(new ArrayList<PDJRoomUser>(Arrays.asList(staffResponse.getBody().data)));
                    } catch (Exception e) {
                        getPlugDJ().onError(e, staffCall);
                        PlugDJ.runOnMainThread((Runnable) () -> {
                            getPlugDJ().getConnectionManager().publish(new ErrorEvent(e));
                        });
                        return;
                    }
                    PlugDJ.runBlocking(() -> getPlugDJ().getConnectionManager().publish(new JoiningRoomEvent(newState,
                            JoiningState.ROOM_STAFF)));
                }
                if (getState() == State.DASHBOARD) {
                    return;
                }
                // Loads the last 30 messages; this runs on the same callback thread before the
                // chat-history progress event.
                loadChatHistory(newState, 30);
                PlugDJ.runBlocking(() -> getPlugDJ().getConnectionManager()
                        .publish(new JoiningRoomEvent(newState, JoiningState.ROOM_CHAT_HISTORY)));
                if (getState() == State.DASHBOARD) {
                    return;
                }
                // Listeners get RoomStateEvent and the slug while the state is still JOINING, so
                // getRoomState still returns null to them.
                PlugDJ.runBlocking(() -> getPlugDJ().getConnectionManager().publish(new RoomStateEvent(newState), room.getSlug()));
                // Holds the same lock as setState. Without it, a leave could land between the
                // DASHBOARD check and the store, and JOINED would overwrite DASHBOARD.
                synchronized (RoomManager.this) {
                    if (getState() == State.DASHBOARD) {
                        return;
                    }
                    roomState = newState;
                    // Switching to JOINED here also schedules the mute countdown.
                    setState(State.JOINED);
                }
                PlugDJ.logDebug("Now I'm really in!");

                // Socket events queued while joining are replayed on the executor rather than
                // inline, so this network callback does not block on them.
                PlugDJ.getExecutorService().execute(() -> getPlugDJ().getWebSocket().processPendingMessages());

            }, getPlugDJ()::onError);
        }, (t, call) -> {
            // NotFoundException and ForbiddenException from the join request go to listeners as an
            // ErrorEvent on the main thread; other failures go to onError with the call.
            if (!(t instanceof NotFoundException) && !(t instanceof ForbiddenException)) {
                getPlugDJ().onError(t, call);
            } else {
                PlugDJ.runOnMainThread((Runnable) () -> {
                    getPlugDJ().getConnectionManager().publish(new ErrorEvent(t));
                });
            }
        });
    }

    // Counts the remaining mute times down by the 5 second schedule interval
    private void expireMutes() {
        // Example: a mute with 12 seconds left becomes 7, then 2; on the third run 2 − 5 = −3 < 1,
        // so the entry is removed.
        if(getRoomState() != null) {
            // Entries are removed and replaced while their entry set is being iterated; the put
            // cast shows the map is expected to be a ConcurrentHashMap, whose iterators tolerate
            // such changes.
            for (Map.Entry entry : getRoomState().getMutes().entrySet()) {
                long time = (Long) getRoomState().getMutes().get(entry.getKey()) - 5L;
                if (time < 1L) {
                    getRoomState().getMutes().remove(entry.getKey());
                } else {
                    ((ConcurrentHashMap) getRoomState().getMutes()).put(entry.getKey(), time);
                }
            }
        }
    }

    public boolean isMuted(PDJRoomUser user) {
        // Mutes are keyed by user id. Needs a room state, so it is only usable while JOINED.
        return getRoomState().getMutes().containsKey(user.getId());
    }

    public State getState() {
        return state;
    }

    /**
     * Each call cancels any running mute task, interrupting it if it is mid-run. DASHBOARD clears
     * the room and its state, JOINED starts a new countdown, and JOINING only cancels.
     */
    public synchronized void setState(State state) {
        this.state = state;
        if (muteExpiryTask != null) {
            muteExpiryTask.cancel(true);
            muteExpiryTask = null;
        }
        if(state == State.DASHBOARD) {
            currentRoom = null;
            roomState = null;
        } else if(state == State.JOINED) {
            if (muteExpiryTask != null) {
                muteExpiryTask.cancel(true);
            }
            // First run comes 5 seconds after joining and each later run 5 seconds after the
            // previous one ends, matching the 5 second step in expireMutes.
            muteExpiryTask = PlugDJ.getScheduler().scheduleWithFixedDelay((Runnable) this::expireMutes, 5, 5, TimeUnit.SECONDS);
        }
    }

    // The callback is only invoked when the leave request fails
    public void leaveRoom(Callback<Void> callback) {
        // The state changes locally before the request so in-flight join callbacks see DASHBOARD
        // and stop.
        setState(State.DASHBOARD);
        // A successful leave needs no action here.
        roomApi.joinDashboard().enqueue((call, response, result) -> {
        }, (t, call) -> {
            if (callback != null) {
                callback.call(null);
            }
        });
    }

    public PDJRoomState getRoomState() {
        // Returns null while JOINING, so a state kept from the room being left is never exposed
        // during the switch.
        return getState() == State.JOINING ? null : roomState;
    }

    public PDJRoom getRoom() {
        return currentRoom;
    }

    public void vote(int limit) {
        vote(limit, null);
    }

    public void vote(int limit, Callback<StringArrayModel> callback) {
        // Sends the current playback's history id; needs a room state with a playback.
        roomApi.vote(limit, getRoomState().getPlayback().getHistoryID()).enqueue((call, response, result) -> {
            if (callback != null) {
                callback.call(result);
            }
        }, getPlugDJ()::onError);
    }

    public void joinWaitList(Callback<StringArrayModel> callback, Callback<Exception> errorCallback) {
        // The request comes from roomApi.getBooth(); the raw result goes to callback.
        roomApi.getBooth().enqueue((call, response, result) -> {
            if (callback != null) {
                callback.call(result);
            }
        }, (exception, call) -> {
            if (errorCallback != null) {
                errorCallback.call(exception);
            } else {
                getPlugDJ().onError(exception, call);
            }
        });
    }

    public void fetchPlayback() {
        fetchPlaybackWithCallback((Callback<StringArrayModel>)null);
    }

    public void fetchPlaybackWithCallback(Callback<StringArrayModel> callback) {
        // Sends getBoothDetails; with a null callback the result is dropped, and failures always
        // go to onError.
        roomApi.getBoothDetails().enqueue((call, response, result) -> {
            if (callback != null) {
                callback.call(result);
            }
        }, getPlugDJ()::onError);
    }

    public void vote(PDJRoomUser user, PDJPlayback playback) {
        vote(user, playback, null, null);
    }

    /**
     * Sends roomApi.skip with the user's id and the playback's history id; an error callback, when
     * given, takes the place of onError.
     */
    public void vote(PDJRoomUser user, PDJPlayback playback,
                                              Callback<StringArrayModel> callback,
                                              Callback<Exception> errorCallback) {
        roomApi.skip(user.getId(), playback.getHistoryID()).enqueue((call, response, result) -> {
            if (callback != null) {
                callback.call(result);
            }
        }, (exception, call) -> {
            if (errorCallback != null) {
                errorCallback.call(exception);
            } else {
                getPlugDJ().onError(exception, call);
            }
        });
    }

    public void skip() {
        // Runs through grabWithCallback, which sends roomApi.skipMe().
        grabWithCallback((Callback<StringArrayModel>)null);
    }

    public void grabWithCallback(Callback<StringArrayModel> callback) {
        roomApi.skipMe().enqueue((call, response, result) -> {
            if (callback != null) {
                callback.call(result);
            }
        }, getPlugDJ()::onError);
    }

    public void moveDJ(int targetUserId) {
        moveDJWithCallback(targetUserId, null);
    }

    public void moveDJWithCallback(int targetUserId, Callback<StringArrayModel> callback) {
        // Sends roomApi.addFavorite with the target user id.
        roomApi.addFavorite(targetUserId).enqueue((call, response, result) -> {
            if(callback != null)
                callback.call(result);
        }, getPlugDJ()::onError);
    }

    public void removeFromWaitlist(int targetUserId) {
        removeFromWaitlistWithCallback(targetUserId, null);
    }

    public void removeFromWaitlistWithCallback(int targetUserId, Callback<StringArrayModel> callback) {
        // Sends roomApi.getFavorite with the target user id.
        roomApi.getFavorite(targetUserId).enqueue((call, response, result) -> {
            if(callback != null)
                callback.call(result);
        }, getPlugDJ()::onError);
    }

    public void searchMedia(String term, int limit, int page, Callback<RoomArrayModel> callback) {
        // The endpoint takes page before limit, the reverse of this method's parameters. callback
        // is always called on the main thread and is never null-checked, so it must be supplied.
        roomApi.search(term, page, limit).enqueue((call, response, result) -> {
            PlugDJ.runOnMainThread((Runnable) () -> callback.call(result));
        }, getPlugDJ()::onError);
    }

    public void searchMediaPage(String term, int limit, int page, Callback<RoomArrayModel> callback) {
        // Same argument order and main-thread delivery as searchMedia, but through getFavorites.
        roomApi.getFavorites(term, page, limit).enqueue((call, response, result) -> {
            PlugDJ.runOnMainThread((Runnable) () -> callback.call(result));
        }, getPlugDJ()::onError);
    }

    public void setRole(PDJRoomUser user, PDJRoomRole role) {
        setRole(user, role, null, null);
    }

    public void setRole(PDJRoomUser user, PDJRoomRole role, Callback<StringArrayModel> callback,
                        Callback<Exception> errorCallback) {
        RestCall<StringArrayModel> action;
        // NONE removes the user from staff; any other role is sent as an update for that user.
        if (role == PDJRoomRole.NONE) {
            action = roomApi.removeStaff(user.getId());
        } else {
            action = roomApi.updateStaff(user.getId(), role);
        }
        action.enqueue((call, response, result) -> {
            if (callback != null) {
                callback.call(result);
            }
        }, (exception, call) -> {
            if (errorCallback != null) {
                errorCallback.call(exception);
            } else {
                getPlugDJ().onError(exception, call);
            }
        });
    }

    public void banUser(PDJRoomUser user, PDJBanReason reason, PDJBanDuration duration) {
        banUser(user, reason, duration, null, null);
    }

    public void banUser(PDJRoomUser user, PDJBanReason reason, PDJBanDuration duration,
                        Callback<StringArrayModel> callback, Callback<Exception> errorCallback) {
        // Sends addBan with the user's id, reason and duration.
        roomApi.addBan(user.getId(), reason, duration).enqueue((call, response, result) -> {
            if (callback != null) {
                callback.call(result);
            }
        }, (exception, call) -> {
            if (errorCallback != null) {
                errorCallback.call(exception);
            } else {
                getPlugDJ().onError(exception, call);
            }
        });
    }

    public void banFromBooth(PDJRoomUser user, PDJBanReason reason, PDJBoothBanDuration duration) {
        banFromBooth(user, reason, duration, null, null);
    }

    public void banFromBooth(PDJRoomUser user, PDJBanReason reason, PDJBoothBanDuration duration,
                             Callback<StringArrayModel> callback, Callback<Exception> errorCallback) {
        // A booth ban goes through waitlistBan with a booth-specific duration type.
        roomApi.waitlistBan(user.getId(), reason, duration).enqueue((call, response, result) -> {
            if (callback != null) {
                callback.call(result);
            }
        }, (exception, call) -> {
            if (errorCallback != null) {
                errorCallback.call(exception);
            } else {
                getPlugDJ().onError(exception, call);
            }
        });
    }

    public void muteUser(PDJRoomUser user, PDJMuteReason reason, PDJMuteDuration duration) {
        muteUser(user, reason, duration, null, null);
    }

    public void muteUser(PDJRoomUser user, PDJMuteReason reason, PDJMuteDuration duration,
                         Callback<StringArrayModel> callback, Callback<Exception> errorCallback) {
        // Sends addMute; this does not add the user to the local mutes map.
        roomApi.addMute(user.getId(), reason, duration).enqueue((call, response, result) -> {
            if (callback != null) {
                callback.call(result);
            }
        }, (exception, call) -> {
            if (errorCallback != null) {
                errorCallback.call(exception);
            } else {
                getPlugDJ().onError(exception, call);
            }
        });
    }

    public void kickUser(PDJRoomUser user, int minutes) {
        kickUser(user, minutes, null, null);
    }

    public void kickUser(PDJRoomUser user, int minutes,
                         Callback<StringArrayModel> callback, Callback<Exception> errorCallback) {
        // Sends move with the user's id and the minutes.
        roomApi.move(user.getId(), minutes).enqueue((call, response, result) -> {
            if (callback != null) {
                callback.call(result);
            }
        }, (exception, call) -> {
            if (errorCallback != null) {
                errorCallback.call(exception);
            } else {
                getPlugDJ().onError(exception, call);
            }
        });
    }

    public void fetchBans(Callback<BanArrayModel> callback) {
        // A null error callback sends failures to onError.
        fetchBansWithCallback(callback, null);
    }

    public void fetchBansWithCallback(Callback<BanArrayModel> callback,
                                      Callback<Exception> errorCallback) {
        roomApi.listBans().enqueue((call, response, result) -> {
            if (callback != null) {
                callback.call(result);
            }
        }, (exception, call) -> {
            if (errorCallback != null) {
                errorCallback.call(exception);
            } else {
                getPlugDJ().onError(exception, call);
            }
        });
    }

    public void unban(PDJBan ban, Callback<StringArrayModel> callback,
                                          Callback<Exception> errorCallback) {
        // Addressed by the ban's own id, not the user's.
        roomApi.removeBan(ban.getId()).enqueue((call, response, result) -> {
            if (callback != null) {
                callback.call(result);
            }
        }, (exception, call) -> {
            if (errorCallback != null) {
                errorCallback.call(exception);
            } else {
                getPlugDJ().onError(exception, call);
            }
        });
    }

    public void fetchBoothBans(Callback<BoothBanArrayModel> callback) {
        fetchBoothBansWithCallback(callback, null);
    }

    public void fetchBoothBansWithCallback(Callback<BoothBanArrayModel> callback,
                                           Callback<Exception> errorCallback) {
        // Sends getWaitlistBans.
        roomApi.getWaitlistBans().enqueue((call, response, result) -> {
            if (callback != null) {
                callback.call(result);
            }
        }, (exception, call) -> {
            if (errorCallback != null) {
                errorCallback.call(exception);
            } else {
                getPlugDJ().onError(exception, call);
            }
        });
    }

    public void unbanFromBooth(PDJBoothBan ban, Callback<StringArrayModel> callback,
                                                Callback<Exception> errorCallback) {
        // Sends getWaitlistBan with the booth ban's id.
        roomApi.getWaitlistBan(ban.getId()).enqueue((call, response, result) -> {
            if (callback != null) {
                callback.call(result);
            }
        }, (exception, call) -> {
            if (errorCallback != null) {
                errorCallback.call(exception);
            } else {
                getPlugDJ().onError(exception, call);
            }
        });
    }

    public void fetchMutes(Callback<MuteArrayModel> callback) {
        fetchMutesWithCallback(callback, null);
    }

    public void fetchMutesWithCallback(Callback<MuteArrayModel> callback,
                                       Callback<Exception> errorCallback) {
        // Sends listMutes; the result is not merged into the room state's mutes map.
        roomApi.listMutes().enqueue((call, response, result) -> {
            if (callback != null) {
                callback.call(result);
            }
        }, (exception, call) -> {
            if (errorCallback != null) {
                errorCallback.call(exception);
            } else {
                getPlugDJ().onError(exception, call);
            }
        });
    }

    public void unmute(PDJMute mute, Callback<StringArrayModel> callback,
                                            Callback<Exception> errorCallback) {
        // Addressed by the mute's id and sent through removeMute.
        roomApi.removeMute(mute.getId()).enqueue((call, response, result) -> {
            if (callback != null) {
                callback.call(result);
            }
        }, (exception, call) -> {
            if (errorCallback != null) {
                errorCallback.call(exception);
            } else {
                getPlugDJ().onError(exception, call);
            }
        });
    }

    public void clearRole(PDJRoomUser user) {
        // Runs through clearRoleWithCallback, which sends roomApi.addDJ with the user's id.
        clearRoleWithCallback(user, (Callback<StringArrayModel>)null, null);
    }

    public void clearRoleWithCallback(PDJRoomUser user, Callback<StringArrayModel> callback,
                                   Callback<Exception> errorCallback) {
        roomApi.addDJ(user.getId()).enqueue((call, response, result) -> {
            if (callback != null) {
                callback.call(result);
            }
        }, (exception, call) -> {
            if (errorCallback != null) {
                errorCallback.call(exception);
            } else {
                getPlugDJ().onError(exception, call);
            }
        });
    }

    public void removeUserFromWaitlist(PDJRoomUser user) {
        removeUserFromWaitlistWithCallback(user, null, null);
    }

    public void removeUserFromWaitlistWithCallback(PDJRoomUser user, Callback<StringArrayModel> callback,
                                      Callback<Exception> errorCallback) {
        // Sends removeDJ with the user's id.
        roomApi.removeDJ(user.getId()).enqueue((call, response, result) -> {
            if (callback != null) {
                callback.call(result);
            }
        }, (exception, call) -> {
            if (errorCallback != null) {
                errorCallback.call(exception);
            } else {
                getPlugDJ().onError(exception, call);
            }
        });
    }

    public void activatePlaylist(int id, String message, Callback<StringArrayModel> callback) {
        // Sends addGrab with the id and message; failures always go to onError.
        roomApi.addGrab(id, message).enqueue((call, response, result) -> {
            if (callback != null) {
                callback.call(result);
            }
        }, (exception, call) -> {
            getPlugDJ().onError(exception, call);
        });
    }

    public void updateRoomName(String name) {
        updateRoomNameWithCallback(name, null);
    }

    public void updateRoomNameWithCallback(String name, Callback<StringArrayModel> callback) {
        // The settings methods from here down take no error callback, so failures always reach
        // onError.
        roomApi.updateName(name).enqueue((call, response, result) -> {
            if (callback != null) {
                callback.call(result);
            }
        }, (exception, call) -> {
            getPlugDJ().onError(exception, call);
        });
    }

    public void updateRoomDescription(String description) {
        updateRoomDescriptionWithCallback(description, null);
    }

    public void updateRoomDescriptionWithCallback(String description, Callback<StringArrayModel> callback) {
        roomApi.updateDescription(description).enqueue((call, response, result) -> {
            if (callback != null) {
                callback.call(result);
            }
        }, (exception, call) -> {
            getPlugDJ().onError(exception, call);
        });
    }

    public void setRoomMessage(String message) {
        setRoomMessageWithCallback(message, null);
    }

    public void setRoomMessageWithCallback(String message, Callback<StringArrayModel> callback) {
        roomApi.updateWelcome(message).enqueue((call, response, result) -> {
            if (callback != null) {
                callback.call(result);
            }
        }, (exception, call) -> {
            getPlugDJ().onError(exception, call);
        });
    }

    public void setRoomOptions(boolean locked, boolean removeAllDJs) {
        setRoomOptionsWithCallback(locked, removeAllDJs, null);
    }

    public void setRoomOptionsWithCallback(boolean locked, boolean removeAllDJs, Callback<StringArrayModel> callback) {
        // Both flags go in one setLock request.
        roomApi.setLock(locked, removeAllDJs).enqueue((call, response, result) -> {
            if (callback != null) {
                callback.call(result);
            }
        }, (exception, call) -> {
            getPlugDJ().onError(exception, call);
        });
    }

    public void setDjCycle(boolean cycle) {
        setDjCycleWithCallback(cycle, null);
    }

    public void setDjCycleWithCallback(boolean cycle, Callback<StringArrayModel> callback) {
        roomApi.setCycle(cycle).enqueue((call, response, result) -> {
            if (callback != null) {
                callback.call(result);
            }
        }, (exception, call) -> {
            getPlugDJ().onError(exception, call);
        });
    }

    public void setMinChatLevel(int level) {
        setMinChatLevelWithCallback(level, null);
    }

    public void setMinChatLevelWithCallback(int level, Callback<StringArrayModel> callback) {
        // Sends updateMinChatLevel with the level.
        roomApi.updateMinChatLevel(level).enqueue((call, response, result) -> {
            if (callback != null) {
                callback.call(result);
            }
        }, (exception, call) -> {
            getPlugDJ().onError(exception, call);
        });
    }

    /**
     * Transitions go only through setState; JOINING covers the span from join until the full state
     * is loaded.
     */
    public enum State {
        JOINING,
        JOINED,
        DASHBOARD
    }

    /**
     * Join progress events arrive in this order; ROOM_STAFF is skipped for guests.
     */
    public enum JoiningState {
        ROOM_STATE,
        ROOM_STAFF,
        ROOM_CHAT_HISTORY
    }

    /**
     * Merges the endpoint interfaces into one type so the backend client can build a single proxy
     * for the roomApi field.
     */
    interface RoomEndpoint extends StaffApi,
            GrabApi,
            BanApi,
            MuteApi,
            VoteApi,
            BoothEndpoint,
            com.evnelix.plugdj.backend.endpoint.RoomEndpoint  {
    }
}
