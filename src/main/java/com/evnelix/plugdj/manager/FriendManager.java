/*
 * Keeps the signed-in user's friend list and pending friend invites in step with the backend.
 * Blocking fetches return fresh copies of the server arrays, or null on failure. categorizeFriends
 * then rebuilds, on the main thread, per-role online and offline buckets and one combined, ordered
 * friends list, and publishes events to listeners. initialize must run first: for non-guests it
 * loads both lists and starts a friends refresh every 15 seconds, which setPollingIntervals
 * reschedules and clear stops. The friend actions enqueue a backend call, then update invites,
 * trigger a friend refetch and publish an event.
 */
package com.evnelix.plugdj.manager;

import com.evnelix.plugdj.PlugDJ;
import com.evnelix.plugdj.api.appevents.EmptyEventE;
import com.evnelix.plugdj.api.appevents.FriendUserEvent;
import com.evnelix.plugdj.api.appevents.FriendsUpdatedEvent;
import com.evnelix.plugdj.api.appevents.UserFlagEvent;
import com.evnelix.plugdj.api.appevents.UserOnlyEvent;
import com.evnelix.plugdj.api.backend.BackendApi;
import com.evnelix.plugdj.api.backend.endpoint.FriendApi;
import com.evnelix.plugdj.api.backend.model.FriendUserArrayModel;
import com.evnelix.plugdj.api.backend.model.StringArrayModel;
import com.evnelix.plugdj.api.backend.model.UserInviteArrayModel;
import com.evnelix.plugdj.api.model.PDJFriendUser;
import com.evnelix.plugdj.api.model.PDJUser;
import com.evnelix.plugdj.api.model.PDJUserInvite;
import com.evnelix.plugdj.utils.UniqueList;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import xyz.pelvitro.dhttp.RestCall;
import xyz.pelvitro.dhttp.exception.HTTPException;

public class FriendManager extends ManagerInitializer {
    /**
     * Handle of the periodic friends refresh. It is set only by initialize for a non-guest and by
     * setPollingIntervals, and clear sets it back to null.
     */
    private ScheduledFuture<?>             refreshTask;
    /**
     * Built once per manager from the shared backend client; every fetch and friend action in this
     * class goes through it.
     */
    private FriendApi                      endpoint     =
            BackendApi.INSTANCE.getClient().create(FriendApi.class);
    /**
     * Combined list rebuilt by categorizeFriends: online before offline, and within each, role
     * order admin, brand ambassador, site moderator, plot, promoter, none, then username.
     * getFriends hands out this same instance, so callers see it change after each rebuild.
     */
    private List<PDJFriendUser>            friends      = new ArrayList<>();
    /**
     * Replace-duplicates is turned on for this list. refreshFriendRequests appends to it without
     * clearing it first, while initialize clears it before filling.
     */
    private List<PDJUserInvite>            invites      = new UniqueList<PDJUserInvite>() {{
        setReplaceDuplicates(true);
    }};
    /**
     * These twelve buckets are private scratch lists, cleared and refilled on each categorize pass
     * and read only to rebuild friends.
     */
    private List<PDJFriendUser> admins = new ArrayList<>();
    private List<PDJFriendUser> brandAmbassadors = new ArrayList<>();
    private List<PDJFriendUser> siteModerators = new ArrayList<>();
    private List<PDJFriendUser> plots = new ArrayList<>();
    private List<PDJFriendUser> promoters = new ArrayList<>();
    private List<PDJFriendUser> users = new ArrayList<>();
    private List<PDJFriendUser> offlineAdmins = new ArrayList<>();
    private List<PDJFriendUser> offlineBrandAmbassadors = new ArrayList<>();
    private List<PDJFriendUser> offlineSiteModerators = new ArrayList<>();
    private List<PDJFriendUser> offlinePlots = new ArrayList<>();
    private List<PDJFriendUser> offlinePromoters = new ArrayList<>();
    private List<PDJFriendUser> offlineUsers = new ArrayList<>();

    public FriendManager(PlugDJ plugDJ) {
        super(plugDJ);
    }

    /**
     * Blocks the calling thread until the request completes. On an HTTP or IO failure it prints
     * the trace, reports the call to onError and returns null, which categorizeFriends treats as
     * nothing to do.
     */
    public ArrayList<PDJFriendUser> fetchFriends() {
        RestCall<FriendUserArrayModel> friendsCall = this.endpoint.listFriends();
        ArrayList<PDJFriendUser> friendData = null;

        try {
            friendData = new ArrayList<>(Arrays.asList(friendsCall.execute().getBody().data));
        } catch (HTTPException | IOException e) {
            e.printStackTrace();
            getPlugDJ().onError(e, friendsCall);
        }

        return friendData;
    }

    /**
     * Same pattern as fetchFriends. On failure it returns null and both callers then skip adding
     * invites, so the current list stays as it was.
     */
    public ArrayList<PDJUserInvite> fetchInvites() {
        RestCall<UserInviteArrayModel> friendCall = this.endpoint.listFriendInvites();
        ArrayList<PDJUserInvite> inviteData = null;

        try {
            inviteData = new ArrayList<>(Arrays.asList(friendCall.execute().getBody().data));
        } catch (HTTPException | IOException e) {
            e.printStackTrace();
            getPlugDJ().onError(e, friendCall);
        }

        return inviteData;
    }

    /**
     * Guests get no fetch and no scheduled task, yet still reach INITIALIZED. The friends fetch
     * runs on the calling thread, but categorizing is posted to the main thread, so friends may
     * still be empty when this returns. The scheduled task refreshes friends only, first after
     * 15000 ms and then every 15000 ms.
     */
    @Override
    public void initialize(ExecutorService executorService) {
        if (!getPlugDJ().getMe().isGuest()) {
            categorizeFriends(fetchFriends());
            invites.clear();
            ArrayList<PDJUserInvite> fetchedInvites = fetchInvites();
            if (fetchedInvites != null) invites.addAll(fetchedInvites);
            this.refreshTask = PlugDJ.getScheduler()
                                     .scheduleAtFixedRate(
                                             refreshRunnable,
                                             15000L,
                                             15000L,
                                             TimeUnit.MILLISECONDS
                                     );
        }

        setState(State.INITIALIZED);
    }

    @Override
    public Class<? extends ManagerInitializer>[] getDependencies() {
        return new Class[] {
                UserManager.class
        };
    }

    /**
     * Fetches on the executor so the caller is not blocked. New invites are appended without
     * clearing, relying on the list's duplicate replacement. EmptyEventE is posted to the main
     * thread even when the fetch failed.
     */
    public void refreshFriendRequests() {
        PlugDJ.getExecutorService().execute(() -> {
            ArrayList<PDJUserInvite> userInvites = fetchInvites();
            if (userInvites != null) invites.addAll(userInvites);
            PlugDJ.runOnMainThread(() -> {
                getPlugDJ().getConnectionManager().publish(new EmptyEventE());
            });
        });
    }

    /**
     * This does nothing while refreshTask is null, as it is for guests or after clear, so it
     * cannot start a refresh that was never scheduled. cancel(false) lets a refresh already
     * running finish before the new schedule starts.
     */
    public void setPollingIntervals(long initialDelay, long period) {
        if (this.refreshTask != null) {
            this.refreshTask.cancel(false);
            this.refreshTask = PlugDJ.getScheduler().scheduleAtFixedRate(
                    refreshRunnable,
                    initialDelay,
                    period,
                    TimeUnit.MILLISECONDS
            );
        }
    }

    /**
     * The fetch runs on the executor thread; categorizeFriends then posts the rebuild back to the
     * main thread.
     */
    public void refreshFriendsAsync() {
        PlugDJ.getExecutorService().execute(() -> categorizeFriends(fetchFriends()));
    }

    public void clear() {
        if (this.refreshTask != null) {
            // cancel(true) may interrupt a refresh in progress, unlike setPollingIntervals.
            this.refreshTask.cancel(true);
        }

        this.refreshTask = null;
    }

    /**
     * Runs on the scheduler's thread each period. The field is read only when a schedule is
     * created, which happens after construction has set it.
     */
    private Runnable refreshRunnable = () -> categorizeFriends(fetchFriends());

    /**
     * A null list, as from a failed fetch, leaves every list untouched. The whole rebuild runs
     * later on the main thread, so the passed list must not change afterwards. Example: bob online
     * NONE, Alice offline ADMIN and carl online ADMIN give admins [carl], users [bob] and
     * offlineAdmins [Alice], so friends becomes [carl, bob, Alice].
     */
    public void categorizeFriends(List<PDJFriendUser> list) {
        if (list == null) return;
        PlugDJ.logDebug("Reloading friends");
        PlugDJ.runOnMainThread(() -> {
            this.admins.clear();
            this.brandAmbassadors.clear();
            this.siteModerators.clear();
            this.plots.clear();
            this.promoters.clear();
            this.users.clear();

            this.offlineAdmins.clear();
            this.offlineBrandAmbassadors.clear();
            this.offlineSiteModerators.clear();
            this.offlinePlots.clear();
            this.offlinePromoters.clear();
            this.offlineUsers.clear();

            for (PDJFriendUser user : list) {
                if (user.isOnline()) {
                    switch (user.getGRole()) {
                        case NONE:
                            this.users.add(user);
                            break;
                        case PROMOTER:
                            this.promoters.add(user);
                            break;
                        case PLOT:
                            this.plots.add(user);
                            break;
                        case SITE_MODERATOR:
                            this.siteModerators.add(user);
                            break;
                        case BRAND_AMBASSADOR:
                            this.brandAmbassadors.add(user);
                            break;
                        case ADMIN:
                            this.admins.add(user);
                            break;
                        // Any role not named here lands in no bucket, so that user is left out of
                        // friends altogether.
                        default:
                            break;
                    }

                    // Skips the offline switch below, so each user goes into at most one bucket.
                    continue;
                }

                switch (user.getGRole()) {
                    case NONE:
                        this.offlineUsers.add(user);
                        break;
                    case PROMOTER:
                        this.offlinePromoters.add(user);
                        break;
                    case PLOT:
                        this.offlinePlots.add(user);
                        break;
                    case SITE_MODERATOR:
                        this.offlineSiteModerators.add(user);
                        break;
                    case BRAND_AMBASSADOR:
                        this.offlineBrandAmbassadors.add(user);
                        break;
                    case ADMIN:
                        this.offlineAdmins.add(user);
                        break;
                    default:
                        break;
                }
            }

            // Comparing lowercased names orders "alice" before "Bob". Collections.sort is stable,
            // so names equal after lowercasing keep their fetch order.
            Collections.sort(admins, (o1, o2) -> {
                return o1.getUsername().toLowerCase().compareTo(o2.getUsername().toLowerCase());
            });
            Collections.sort(brandAmbassadors, (o1, o2) -> {
                return o1.getUsername().toLowerCase().compareTo(o2.getUsername().toLowerCase());
            });
            Collections.sort(siteModerators, (o1, o2) -> {
                return o1.getUsername().toLowerCase().compareTo(o2.getUsername().toLowerCase());
            });
            Collections.sort(plots, (o1, o2) -> {
                return o1.getUsername().toLowerCase().compareTo(o2.getUsername().toLowerCase());
            });
            Collections.sort(promoters, (o1, o2) -> {
                return o1.getUsername().toLowerCase().compareTo(o2.getUsername().toLowerCase());
            });
            Collections.sort(users, (o1, o2) -> {
                return o1.getUsername().toLowerCase().compareTo(o2.getUsername().toLowerCase());
            });

            Collections.sort(offlineAdmins, (o1, o2) -> {
                return o1.getUsername().toLowerCase().compareTo(o2.getUsername().toLowerCase());
            });
            Collections.sort(offlineBrandAmbassadors, (o1, o2) -> {
                return o1.getUsername().toLowerCase().compareTo(o2.getUsername().toLowerCase());
            });
            Collections.sort(offlineSiteModerators, (o1, o2) -> {
                return o1.getUsername().toLowerCase().compareTo(o2.getUsername().toLowerCase());
            });
            Collections.sort(offlinePlots, (o1, o2) -> {
                return o1.getUsername().toLowerCase().compareTo(o2.getUsername().toLowerCase());
            });
            Collections.sort(offlinePromoters, (o1, o2) -> {
                return o1.getUsername().toLowerCase().compareTo(o2.getUsername().toLowerCase());
            });
            Collections.sort(offlineUsers, (o1, o2) -> {
                return o1.getUsername().toLowerCase().compareTo(o2.getUsername().toLowerCase());
            });

            // The order of the addAll calls below is what sets the display order described on the
            // friends field.
            if (!this.friends.isEmpty()) this.friends.clear();
            this.friends.addAll(this.admins);
            this.friends.addAll(this.brandAmbassadors);
            this.friends.addAll(this.siteModerators);
            this.friends.addAll(this.plots);
            this.friends.addAll(this.promoters);
            this.friends.addAll(this.users);

            this.friends.addAll(this.offlineAdmins);
            this.friends.addAll(this.offlineBrandAmbassadors);
            this.friends.addAll(this.offlineSiteModerators);
            this.friends.addAll(this.offlinePlots);
            this.friends.addAll(this.offlinePromoters);
            this.friends.addAll(this.offlineUsers);

            // Published only after the rebuild, on the main thread, so listeners reading
            // getFriends see the new ordering.
            getPlugDJ().getConnectionManager().publish(new FriendsUpdatedEvent());
        });
    }

    /**
     * Linear scan of the combined list; returns the first id match or null, which isFriend relies
     * on.
     */
    public PDJFriendUser findFriendById(int id) {
        for (PDJFriendUser friend : this.friends) {
            if (friend.getId() == id) {
                return friend;
            }
        }

        return null;
    }

    /**
     * Linear scan that logs each compared id pair; returns null when no invite has that id, which
     * hasInvite and the friend actions rely on.
     */
    public PDJUserInvite findInviteById(int id) {
        for (PDJUserInvite invite : this.invites) {
            PlugDJ.logDebug(invite.getId() + "=" + id);
            if (invite.getId() == id) {
                return invite;
            }
        }

        return null;
    }

    public List<PDJFriendUser> getFriends() {
        return this.friends;
    }

    public List<PDJUserInvite> getInvites() {
        return this.invites;
    }

    /**
     * Case-insensitive prefix match that keeps the friends order; an empty query matches every
     * friend because startsWith("") is true.
     */
    public List<PDJFriendUser> searchFriends(String query) {
        List<PDJFriendUser> friendUsers = new ArrayList<>();

        for (PDJFriendUser friendUser : getFriends()) {
            if (friendUser.getUsername().toLowerCase().startsWith(query.toLowerCase())) {
                friendUsers.add(friendUser);
            }
        }

        return friendUsers;
    }

    /**
     * Errors go to onError. On success, only when an invite from this user is held is it removed,
     * friends refetched and EmptyEventE posted. UserFlagEvent carries true only in that case.
     */
    public void unfriendUser(PDJUser user) {
        RestCall<StringArrayModel> addFriendCall = this.endpoint.addFriend(user.getId());

        addFriendCall.enqueue((call, response, model) -> {
            boolean friendRemoved = false;
            if (hasInvite(user.getId())) {
                getInvites().remove(findInviteById(user.getId()));
                refreshFriendsAsync();
                PlugDJ.runOnMainThread(() -> {
                    getPlugDJ().getConnectionManager().publish(new EmptyEventE());
                });
                friendRemoved = true;
            }

            // The lambda below cannot capture friendRemoved because it is reassigned, so its value
            // is copied into an effectively final local.
            boolean finalFriendRemoved = friendRemoved;
            PlugDJ.runOnMainThread(() -> {
                getPlugDJ().getConnectionManager().publish(new UserFlagEvent(user, finalFriendRemoved));
            });
        }, getPlugDJ()::onError);
    }

    /**
     * On success, removes the local invite and refetches friends, then posts EmptyEventE and
     * UserOnlyEvent to the main thread in that order; failures go to onError.
     */
    public void declineInvite(PDJUser user) {
        RestCall<StringArrayModel> call = this.endpoint.ignoreFriend(user.getId());

        call.enqueue((call1, response, model) -> {
            getInvites().remove(findInviteById(user.getId()));
            refreshFriendsAsync();
            PlugDJ.runOnMainThread(() -> {
                getPlugDJ().getConnectionManager().publish(new EmptyEventE());
            });
            PlugDJ.runOnMainThread(() -> {
                getPlugDJ().getConnectionManager().publish(new UserOnlyEvent(user));
            });
        }, getPlugDJ()::onError);
    }

    /**
     * The local lists are not edited here; the user only drops out once the async refetch is
     * categorized. FriendUserEvent is posted without waiting for that, so listeners may still find
     * the user in getFriends.
     */
    public void removeFriend(PDJFriendUser user) {
        RestCall<StringArrayModel> removeFriendCall = this.endpoint.removeFriend(user.getId());

        removeFriendCall.enqueue((call, response, model) -> {
            refreshFriendsAsync();
            PlugDJ.runOnMainThread(() -> {
                getPlugDJ().getConnectionManager().publish(new FriendUserEvent(user));
            });
        }, getPlugDJ()::onError);
    }

    public boolean isFriend(int userId) {
        return findFriendById(userId) != null;
    }

    /**
     * Reads only the local invites list, which the periodic task never refreshes; it changes
     * through initialize, refreshFriendRequests and the friend actions.
     */
    public boolean hasInvite(int userId) {
        return findInviteById(userId) != null;
    }
}
