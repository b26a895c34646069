/*
 * Turns socket events into chat entries and reads and writes chat through the backend. The
 * constructor registers one listener for seventeen event classes. It casts each payload to the
 * type that event carries. User messages are grouped into boxes per user. Moderation and system
 * events become action entries, whose text comes from plugDJ.formatChatAction(type, variant) with
 * placeholders such as %username% filled in. The chats list is shared between that listener and
 * outside callers, so reads either hold its lock or take a copy.
 */
package com.evnelix.plugdj.manager;

import com.evnelix.plugdj.PlugDJ;
import com.evnelix.plugdj.api.appevents.ChatAddedEvent;
import com.evnelix.plugdj.api.appevents.ChatHistoryEvent;
import com.evnelix.plugdj.api.appevents.RoomUserEvent;
import com.evnelix.plugdj.api.appevents.TextEvent;
import com.evnelix.plugdj.api.backend.BackendApi;
import com.evnelix.plugdj.api.backend.endpoint.ChatApi;
import com.evnelix.plugdj.api.backend.model.StringArrayModel;
import com.evnelix.plugdj.api.events.ChatDeleteEvent;
import com.evnelix.plugdj.api.events.ChatEvent;
import com.evnelix.plugdj.api.events.DjListCycleEvent;
import com.evnelix.plugdj.api.events.DjListLockedEvent;
import com.evnelix.plugdj.api.events.ModAddDJEvent;
import com.evnelix.plugdj.api.events.ModBanEvent;
import com.evnelix.plugdj.api.events.ModMoveDJEvent;
import com.evnelix.plugdj.api.events.ModMuteEvent;
import com.evnelix.plugdj.api.events.ModRemoveDJEvent;
import com.evnelix.plugdj.api.events.ModSkipEvent;
import com.evnelix.plugdj.api.events.ModStaffEvent;
import com.evnelix.plugdj.api.events.ModWaitListBanEvent;
import com.evnelix.plugdj.api.events.NameChangedRoomEvent;
import com.evnelix.plugdj.api.events.PlugMaintenanceAlertEvent;
import com.evnelix.plugdj.api.events.PlugMessageEvent;
import com.evnelix.plugdj.api.events.RoomMinLevelChatUpdateEvent;
import com.evnelix.plugdj.api.events.SkipEvent;
import com.evnelix.plugdj.api.model.PDJActionChatMessage;
import com.evnelix.plugdj.api.model.PDJBoxedUserChatMessages;
import com.evnelix.plugdj.api.model.PDJChat;
import com.evnelix.plugdj.api.model.PDJChatActionType;
import com.evnelix.plugdj.api.model.PDJChatHistory;
import com.evnelix.plugdj.api.model.PDJChatMessage;
import com.evnelix.plugdj.api.model.PDJMuteDuration;
import com.evnelix.plugdj.api.model.PDJRoomRole;
import com.evnelix.plugdj.api.model.PDJUser;
import com.evnelix.plugdj.api.model.PDJUserChatMessage;
import com.evnelix.plugdj.utils.Callback;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static com.evnelix.plugdj.api.model.PDJChatActionType.*;

/**
 * Keeps the room's chat log in arrival order and turns socket events into chat entries. Each added
 * entry is also published as a ChatAddedEvent.
 */
public class ChatManager extends AbstractPlugDJManager {

	/**
	 * Built from the shared BackendApi client in the constructor; used by sendChatMessages and
	 * getChatHistory.
	 */
	private ChatEndpoint endpoint;
	/**
	 * A synchronized list: single calls lock themselves, but any iteration must hold the list's
	 * lock, as findByCid does.
	 */
	private List<PDJChat> chats;
	/**
	 * Picks a branch by the event's runtime class, and only the first match runs. Each branch
	 * casts o to the payload type for that event, so a payload of another type throws
	 * ClassCastException.
	 */
	private WebSocketEventDispatcher.WebSocketEventListener listener = (plugDJ, socketEvent, roomState, o) -> {
		if (socketEvent instanceof ChatEvent) {
			List<PDJUserChatMessage> chatMessages = (List<PDJUserChatMessage>) o;
			boolean mentionMe = false;
			// Stops at the first mentioned message; one mention anywhere in the batch is enough.
			for (PDJChatMessage chatMessage : chatMessages) {
				if (((PDJUserChatMessage) chatMessage).isMentioned()) {
					mentionMe = true;
					break;
				}
			}
			if (mentionMe) {
				// Publishes the user of the first message in the batch, even when the mention was
				// on a later message.
				getPlugDJ().getConnectionManager().publish(new RoomUserEvent(((PDJUserChatMessage) chatMessages.get(0)).getUser()));
			}
			// New messages are merged into the last entry when it can pair with the first new
			// message; only that first message is checked. A mention starts a box of its own, as
			// the box's first message carries the mention mark. A merge publishes a
			// ChatHistoryEvent instead of a new entry. An empty message list throws on get(0).
			if (!mentionMe && !(chats.isEmpty())) {
				PDJChat chat = chats.get(chats.size() - 1);
				if (chat.canPair(chatMessages.get(0))) {
					PDJBoxedUserChatMessages lastChats = (PDJBoxedUserChatMessages) chat;
					lastChats.getChatMessages().addAll(chatMessages);
					getPlugDJ().getConnectionManager().publish(new ChatHistoryEvent(lastChats.getUid(), chatMessages));
					return;
				}
			}
			// The box's user is looked up in roomState by the uid of the first message in the
			// batch.
			addChat(new PDJBoxedUserChatMessages(roomState.getUser(((PDJUserChatMessage) chatMessages.get(0)).getUid()), chatMessages));

		} else if (socketEvent instanceof ChatDeleteEvent) {
			String cid = (String) o;
			// Removes the whole box that holds the cid, not just the one message. An unknown cid
			// changes nothing and publishes nothing.
			PDJBoxedUserChatMessages toDel = findByCid(cid);
			if (toDel != null) {
				chats.remove(toDel);
				getPlugDJ().getConnectionManager().publish(new TextEvent(cid));
			}

		} else if (socketEvent instanceof ModStaffEvent) {
			ModStaffEvent.ModStaff modStaffEventModelObj = (ModStaffEvent.ModStaff) o;
			for (ModStaffEvent.ModStaff.User user : modStaffEventModelObj.getUsers()) {

				// Defaults to variant 2. A role that matches none of the checks below keeps this
				// role text. Example: new role BOUNCER gives variant 3, and the role text comes
				// from template 3.
				PDJChatActionType type = ModStaff;
				int variant = 2;
				String action = plugDJ.formatChatAction(type, variant);
				int userRole = user.getNewRole();
				if (userRole == PDJRoomRole.NONE.getId()) {
					// user was removed from staff
					addChat(new PDJActionChatMessage(roomState, ModStaff, 2, modStaffEventModelObj.getM(), modStaffEventModelObj.getMi(), plugDJ.formatChatAction(ModStaff, 1).replace("%username%", user.getUserName())));
					// Skips the role mapping and goes on to the next user in the same event.
					continue;
				}

				if (userRole == PDJRoomRole.BOUNCER.getId()) {
					type = ModStaff;
					variant = 3;
					action = plugDJ.formatChatAction(type, variant);
				} else if (userRole == PDJRoomRole.MANAGER.getId()) {
					type = ModStaff;
					variant = 4;
					action = plugDJ.formatChatAction(type, variant);
				} else if (userRole == PDJRoomRole.CO_HOST.getId()) {
					type = ModStaff;
					variant = 5;
					action = plugDJ.formatChatAction(type, variant);
				} else if (userRole == PDJRoomRole.HOST.getId()) {
					type = ModStaff;
					variant = 6;
					action = plugDJ.formatChatAction(type, variant);
				}

				// Template 0 is the outer sentence: the username and the role text chosen above
				// are put into it.
				String modMessage = plugDJ.formatChatAction(ModStaff, 0).replace("%username%", user.getUserName()).replace("%role%", action);
				addChat(new PDJActionChatMessage(roomState, type, variant, modStaffEventModelObj.getM(), modStaffEventModelObj.getMi(), modMessage));
			}

		} else if (socketEvent instanceof PlugMaintenanceAlertEvent) {
			// The payload is unboxed from Integer and placed into %minutes%.
			int minutes = (int) o;
			// The sender name comes from MaintenanceAlert template 1, and sender id -1 means no
			// room user.
			addChat(new PDJActionChatMessage(roomState, MaintenanceAlert, 0, plugDJ.formatChatAction(MaintenanceAlert, 1), -1, plugDJ.formatChatAction(MaintenanceAlert, 0).replace("%minutes%", "" + minutes)));

		} else if (socketEvent instanceof PlugMessageEvent) {
			String message = (String) o;
			// The payload string is used as the entry text exactly as received.
			addChat(new PDJActionChatMessage(roomState, SystemMessage, 0, plugDJ.formatChatAction(SystemMessage, 0), -1, message));

		} else if (socketEvent instanceof SkipEvent) {
			PDJUser user = (PDJUser) o;
			// The user who skipped is both the sender and the subject. The text is template 0,
			// with no placeholders filled.
			addChat(new PDJActionChatMessage(roomState, Skip, 0, user.getUsername(), user.getId(), plugDJ.formatChatAction(Skip, 0)));

		} else if (socketEvent instanceof ModSkipEvent) {
			ModSkipEvent.ModSkip modSkipEventModelObj = (ModSkipEvent.ModSkip) o;
			// The moderator is looked up in roomState by id, because the payload carries only the
			// id.
			PDJUser modUser = roomState.getUser(modSkipEventModelObj.getModId());

			addChat(new PDJActionChatMessage(roomState, ModSkip, 0, modUser.getUsername(), modUser.getId(), plugDJ.formatChatAction(ModSkip, 0)));

		} else if (socketEvent instanceof ModBanEvent) {
			ModBanEvent.ModBan modBan = (ModBanEvent.ModBan) o;
			String chatMsg = null;
			// HOUR, DAY and FOREVER map to templates 0, 1 and 2. Any other duration leaves chatMsg
			// null, and the entry is still added with null text.
			switch (modBan.getBanDuration()) {
				case HOUR:
					chatMsg = plugDJ.formatChatAction(ModBan, 0);
					break;
				case DAY:
					chatMsg = plugDJ.formatChatAction(ModBan, 1);
					break;
				case FOREVER:
					chatMsg = plugDJ.formatChatAction(ModBan, 2);
					break;
			}

			if (chatMsg != null) {
				chatMsg = chatMsg.replace("%username%", modBan.getTargetName());
			}

			addChat(new PDJActionChatMessage(roomState, ModBan, 0, modBan.getModName(), modBan.getModId(), chatMsg));

		} else if (socketEvent instanceof ModWaitListBanEvent) {
			ModWaitListBanEvent.WaitListBan waitListBan = (ModWaitListBanEvent.WaitListBan) o;
			String waitListMsg = null;
			// SHORT, MEDIUM, LONG and FOREVER map to templates 0 to 3. Any other duration leaves
			// the text null.
			switch (waitListBan.getDuration()) {
				case SHORT:
					waitListMsg = plugDJ.formatChatAction(ModWaitListBan, 0);
					break;
				case MEDIUM:
					waitListMsg = plugDJ.formatChatAction(ModWaitListBan, 1);
					break;
				case LONG:
					waitListMsg = plugDJ.formatChatAction(ModWaitListBan, 2);
					break;
				case FOREVER:
					waitListMsg = plugDJ.formatChatAction(ModWaitListBan, 3);
					break;
			}

			if (waitListMsg != null) {
				waitListMsg = waitListMsg.replace("%username%", waitListBan.getTarget());
			}
			addChat(new PDJActionChatMessage(roomState, ModWaitListBan, 0, waitListBan.getMod(), waitListBan.getModId(), waitListMsg));
		} else if (socketEvent instanceof ModMuteEvent) {
			ModMuteEvent.ModMute modBan = (ModMuteEvent.ModMute) o;

			// Mutes aimed at the local user, and unmutes, add no entry; they are only logged.
			if (modBan.getTargetId() == plugDJ.getMe().getId() || modBan.getMuteDuration() == PDJMuteDuration.UNMUTE) {
				PlugDJ.logInfo("Hehehehe... You Know Nothing, Jon Snow");
				return;
			}

			String chatMsg = null;
			// SHORT, MEDIUM and LONG map to templates 0 to 2; any other duration leaves the text
			// null.
			switch (modBan.getMuteDuration()) {
				case SHORT:
					chatMsg = plugDJ.formatChatAction(ModMute, 0);
					break;
				case MEDIUM:
					chatMsg = plugDJ.formatChatAction(ModMute, 1);
					break;
				case LONG:
					chatMsg = plugDJ.formatChatAction(ModMute, 2);
					break;
			}

			if (chatMsg != null) {
				chatMsg = chatMsg.replace("%username%", modBan.getTargetName());
			}

			addChat(new PDJActionChatMessage(roomState, ModMute, 0, modBan.getModName(), modBan.getModId(), chatMsg));

		} else if (socketEvent instanceof ModMoveDJEvent) {
			ModMoveDJEvent.ModMoveDJ modMoveDj = (ModMoveDJEvent.ModMoveDJ) o;
			// Positions are zero-based, and the text shows them one-based. Example: original 2 and
			// new 0 gives variant 0 (moved up), with %old% 3 and %new% 1. An equal or larger new
			// position gives variant 1.
			int variant = modMoveDj.getNewPosition() < modMoveDj.getOrginalPosition() ? 0 : 1;
			String mes = plugDJ.formatChatAction(ModMoveDJ, 0).replace("%username%", modMoveDj.getTargetUsername()).replace("%old%", (modMoveDj.getOrginalPosition() + 1) + "").replace("%new%", (modMoveDj.getNewPosition() + 1) + "");

			addChat(new PDJActionChatMessage(roomState, ModMoveDJ, variant, modMoveDj.getModName(), modMoveDj.getModId(), mes));
		} else if (socketEvent instanceof ModAddDJEvent) {
			ModAddDJEvent.ModAddDJ modAddDj = (ModAddDJEvent.ModAddDJ) o;
			int variant = 0;
			String mes = plugDJ.formatChatAction(ModAddDJ, 0);

			// Reads the booth from the RoomManager's room state, not from the roomState argument.
			// An empty waiting list selects variant and template 1.
			if (plugDJ.getRoomManager().getRoomState().getBooth().getWaitingDJs().isEmpty()) {
				variant = 1;
				mes = plugDJ.formatChatAction(ModAddDJ, 1);
			}

			addChat(new PDJActionChatMessage(roomState, ModAddDJ, variant, modAddDj.getModeratorName(), modAddDj.getModeratorId(), mes.replace("%username%", modAddDj.getTargetName())));
		} else if (socketEvent instanceof ModRemoveDJEvent) {
			ModRemoveDJEvent.ModRemoveDJ modRemoveDJ = (ModRemoveDJEvent.ModRemoveDJ) o;
			int variant = 0;
			String mes = plugDJ.formatChatAction(ModRemoveDJ, 0);
			// Variant 1 when the removed user was DJing, otherwise 0. Template and variant stay
			// matched.
			if (modRemoveDJ.wasDijing()) {
				variant = 1;
				mes = plugDJ.formatChatAction(ModRemoveDJ, 1);
			}

			addChat(new PDJActionChatMessage(roomState, ModRemoveDJ, variant, modRemoveDJ.getModeratorName(), modRemoveDJ.getModeratorId(), mes.replace("%username%", modRemoveDJ.getTargetName())));
		}

		else if (socketEvent instanceof DjListCycleEvent) {
			DjListCycleEvent.DjCycleUpdate cycleUpdate = (DjListCycleEvent.DjCycleUpdate) o;
			int variant = 0;
			// Variant 0 when cycling is turned on, 1 when it is turned off.
			if (!cycleUpdate.shouldCycle()) {
				variant = 1;
			}

			String mes = plugDJ.formatChatAction(DJCycle, variant);

			addChat(new PDJActionChatMessage(roomState, DJCycle, variant, roomState.getUser(cycleUpdate.getModeratorId()).getUsername(), cycleUpdate.getModeratorId(), mes));
		} else if (socketEvent instanceof DjListLockedEvent) {
			DjListLockedEvent.DjListUpdate djListUpdate = (DjListLockedEvent.DjListUpdate) o;
			int variant = 0;
			// Not locked gives 0, locked without clearing gives 1, and locked with the wait list
			// cleared gives 2.
			if (djListUpdate.shouldLock() && !djListUpdate.clearedWaitList()) {
				variant = 1;
			} else if (djListUpdate.shouldLock() && djListUpdate.clearedWaitList()) {
				variant = 2;
			}

			String mes = plugDJ.formatChatAction(DJListLocked, variant);
			addChat(new PDJActionChatMessage(roomState, DJListLocked, variant, djListUpdate.getModerator(), djListUpdate.getModeratorId(), mes));
		} else if (socketEvent instanceof RoomMinLevelChatUpdateEvent) {
			RoomMinLevelChatUpdateEvent.RoomMinLevelChatUpdate update = (RoomMinLevelChatUpdateEvent.RoomMinLevelChatUpdate) o;
			// The moderator's name is looked up in roomState, and the new minimum level fills
			// %level%.
			addChat(new PDJActionChatMessage(roomState, MinChatLevel, 0, roomState.getUser(update.getModeratorId()).getUsername(), update.getModeratorId(), plugDJ.formatChatAction(MinChatLevel, 0).replace("%level%", "" + update.minChatLevel())));

		} else if (socketEvent instanceof NameChangedRoomEvent) {
			NameChangedRoomEvent.NameChangeRoom nameChangeRoom = (NameChangedRoomEvent.NameChangeRoom) o;
			// The sender name is borrowed from the SystemMessage template, with id -1. The text
			// fills both the old and the new username.
			addChat(new PDJActionChatMessage(roomState, UserNameChangedTOS, 0, plugDJ.formatChatAction(SystemMessage, 0), -1, plugDJ.formatChatAction(UserNameChangedTOS, 0).replace("%oldUsername%", nameChangeRoom.getOldName()).replace("%newUsername%", nameChangeRoom.getNewName())));
		}
	};

	public ChatManager(PlugDJ plugDJ) {
		super(plugDJ);
		chats = Collections.synchronizedList(new ArrayList<>());
		endpoint = BackendApi.INSTANCE.getClient().create(ChatEndpoint.class);
		// The event classes listed here match the listener's branches one for one, so the listener
		// sees no other events.
		plugDJ.getSessionManager().register(listener, ChatEvent.class, ChatDeleteEvent.class, ModStaffEvent.class, PlugMaintenanceAlertEvent.class, PlugMessageEvent.class, SkipEvent.class, ModSkipEvent.class, ModBanEvent.class, ModWaitListBanEvent.class, ModMuteEvent.class, ModMoveDJEvent.class, ModAddDJEvent.class, ModRemoveDJEvent.class,

		DjListCycleEvent.class, DjListLockedEvent.class, RoomMinLevelChatUpdateEvent.class, NameChangedRoomEvent.class);
	}

	/**
	 * Linear scan under the list lock that skips action entries. It returns the first box holding
	 * the cid, or null when none does.
	 */
	public PDJBoxedUserChatMessages findByCid(String cid) {
		PDJBoxedUserChatMessages chatMessages = null;
		synchronized (chats) {
			for (PDJChat chat : chats) {
				if (chat instanceof PDJBoxedUserChatMessages) {
					if (((PDJBoxedUserChatMessages) chat).containCID(cid)) {
						chatMessages = (PDJBoxedUserChatMessages) chat;
						break;
					}
				}

			}
		}
		return chatMessages;
	}

	public void addChat(final PDJChat chat) {
		// The entry is in the list before the event is published, so handlers of ChatAddedEvent
		// can already find it.
		chats.add(chat);
		// Publishing is posted to the main thread, while the list update happens on the caller's
		// thread.
		PlugDJ.runOnMainThread(() -> getPlugDJ().getConnectionManager().publish(new ChatAddedEvent(chat)));
	}

	public List<PDJChat> getChats() {
		// Copying calls the synchronized list's toArray, which holds its lock, so the snapshot is
		// consistent. Later changes do not show in it.
		return Collections.unmodifiableList(new ArrayList<>(chats));
	}

	protected void clearChats() {
		// Publishes no event, so subscribers are not told the log was emptied.
		chats.clear();
	}

	public void sendChatMessages(final PDJBoxedUserChatMessages boxedUserChatMessage) {
		// With no callbacks given, success is ignored and errors go to PlugDJ.onError.
		sendChatMessages(boxedUserChatMessage, null, null);
	}

	public void sendChatMessages(final PDJBoxedUserChatMessages boxedUserChatMessage, final Callback<StringArrayModel> actionCallback, final Callback<Exception> onError) {
		// Uses the cid of the box's first message, so an empty box throws here. The call runs
		// asynchronously, and either callback may run after this method returns.
		endpoint.deleteChat(((PDJUserChatMessage) boxedUserChatMessage.getChatMessages().get(0)).getCid()).enqueue((request, response, objectData) -> {
			if (actionCallback != null) {
				actionCallback.call(objectData);
			}
		}, (exception, call) -> {
			if (onError != null) {
				onError.call(exception);
			} else {
				// A missing onError falls back to the PlugDJ-wide error handler, so failures are
				// still reported.
				getPlugDJ().onError(exception, call);
			}
		});

	}

	public PDJChatHistory getChatHistory(int page) throws IOException {
		// Blocks until the response arrives and returns only the first element of data. Network
		// failures surface as IOException.
		return endpoint.getChatHistory(page).execute().getBody().data[0];
	}

	/**
	 * Declares no methods of its own: the client builds an implementation of ChatApi's calls
	 * through this type.
	 */
	interface ChatEndpoint extends ChatApi {
	}

}
