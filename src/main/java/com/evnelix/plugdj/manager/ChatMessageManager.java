/*
 * Keeps a local list of ignored users in step with the backend's ignore endpoint. For non-guests,
 * initialize fills the list once with a fetch that waits for its answer, then marks the manager
 * initialized whether or not the fetch worked. ignoreUser and the unignore methods enqueue calls.
 * On success their handlers edit the list on the main thread and publish an event through the
 * connection manager; on failure they publish an event carrying the exception and report it
 * through onError. isIgnored and getIgnoredUser scan the list linearly by id.
 */
package com.evnelix.plugdj.manager;

import com.evnelix.plugdj.PlugDJ;
import com.evnelix.plugdj.api.appevents.IgnoredUserEvent;
import com.evnelix.plugdj.api.appevents.UserUnignoredEvent;
import com.evnelix.plugdj.api.appevents.UserEvent;
import com.evnelix.plugdj.api.appevents.UserIgnoredEvent;
import com.evnelix.plugdj.api.backend.BackendApi;
import com.evnelix.plugdj.api.backend.endpoint.IgnoreApi;
import com.evnelix.plugdj.api.backend.model.IgnoredUserArrayModel;
import com.evnelix.plugdj.api.backend.model.IgnoredUserBatchModel;
import com.evnelix.plugdj.api.model.IgnoredUser;
import com.evnelix.plugdj.api.model.PDJUser;
import com.evnelix.plugdj.utils.Callback;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;

import xyz.pelvitro.dhttp.RestCall;
import xyz.pelvitro.dhttp.exception.HTTPException;

public class ChatMessageManager extends ManagerInitializer {

	/**
	 * Created when the manager is constructed, from the shared BackendApi client.
	 */
	private IgnoreApi ignoreEndpoint = BackendApi.INSTANCE.getClient().create(IgnoreApi.class);
	/**
	 * Changed by the success handlers on the main thread. getIgnoredUsers hands out this live list
	 * itself.
	 */
	private List<IgnoredUser> ignoredUsers = new ArrayList<>();

	public ChatMessageManager(PlugDJ plugDJ) {
		super(plugDJ);
	}

	public List<IgnoredUser> getIgnoredUsers() {
		return ignoredUsers;
	}

	@Override
	public void initialize(ExecutorService initPool) {
		// A guest skips the fetch, so the list stays empty.
		if (!getPlugDJ().getMe().isGuest()) {
			PlugDJ.logDebug("Loading ignored...");
			List<IgnoredUser> fetched = fetchIgnoredUsers();
			// A null result means the fetch failed and was already reported. The list is left as
			// it is, and the state is still set to INITIALIZED below.
			if (fetched != null) ignoredUsers.addAll(fetched);
		}
		setState(State.INITIALIZED);
	}

	@Override
	public Class<? extends ManagerInitializer>[] getDependencies() {
		return new Class[] { UserManager.class };
	}

	public boolean isIgnored(int id) {
		for (IgnoredUser user : ignoredUsers)
			if (user.getId() == id)
				return true;
		return false;
	}

	private List<IgnoredUser> fetchIgnoredUsers() {
		// The body is read straight from execute(), so this waits for the response on the thread
		// that runs initialize.
		RestCall call = ignoreEndpoint.listIgnores();
		try {
			// Copies the response's data array into a growable list.
			ArrayList<IgnoredUser> userList = new ArrayList<IgnoredUser>(Arrays
					.asList(((IgnoredUserBatchModel) call.execute().getBody()).data));
			return userList;
		} catch (HTTPException | IOException e) {
			e.printStackTrace();
			getPlugDJ().onError(e, call);
		}
		return null;
	}

	public IgnoredUser getIgnoredUser(int id) {
		for (IgnoredUser ignoredUser : ignoredUsers) {
			if (ignoredUser.getId() == id) {
				return ignoredUser;
			}
		}
		return null;
	}

	public void ignoreUser(PDJUser user) {
		ignoreEndpoint.addIgnore(user.getId()).enqueue(
				(call, status, model) -> {
					PlugDJ.runOnMainThread(() -> {
						// Appends the first entry of the backend's answer as the new ignored user.
						ignoredUsers.add(model.data[0]);
						getPlugDJ().getConnectionManager().publish(new UserIgnoredEvent(user));
					});
				},
				(e, call) -> {
					// The failure event is posted to the main thread, while onError runs at once
					// on the callback's own thread.
					PlugDJ.runOnMainThread(() -> {
						getPlugDJ().getConnectionManager().publish(new UserEvent(user), e);
					});
					getPlugDJ().onError(e, call);
				}
		);
	}

	public void unignoreUser(int userId) {
		unignoreUserWithCallbacks(userId, null, null);
	}

	/**
	 * A non-null success callback replaces the UserUnignoredEvent publish. A non-null fail callback
	 * replaces both the failure event and onError.
	 */
	public void unignoreUserWithCallbacks(int userId, Callback<IgnoredUserArrayModel> success, Callback<Exception> fail) {
		ignoreEndpoint.removeIgnore(userId).enqueue(
				(call, status, model) -> {
					PlugDJ.runOnMainThread(() -> {
						IgnoredUser ignoredUser = model.data[0];
						// remove uses IgnoredUser equality, so the stored entry leaves the list
						// only if it equals the object in the answer.
						ignoredUsers.remove(ignoredUser);
						if (success != null) {
							success.call(model);
						} else {
							getPlugDJ().getConnectionManager().publish(new UserUnignoredEvent(ignoredUser));
						}
					});
				},
				(e, call) -> {
					// A caller's fail callback runs on the callback's thread and is not posted to
					// the main thread, unlike the success path.
					if (fail != null) {
						fail.call(e);
					} else {
						PlugDJ.runOnMainThread(() -> {
							// Looks up the user, who is still listed after a failed unignore; the
							// result is null if the id is not in the list.
							getPlugDJ().getConnectionManager().publish(new IgnoredUserEvent(getIgnoredUser(userId)), e);
						});
						getPlugDJ().onError(e, call);
					}
				}
		);
	}

}
