/*
 * Builds the right-hand control panel of a community screen and keeps it in step with the room:
 * voting (woot, meh, grab), skip, snooze and refresh of the player, the video-stream toggle,
 * sharing, casting and joining or leaving the wait list. onCreateView wires the buttons and then
 * registers the fragment for room events and for app-level setting and cast events, and onDestroy
 * unregisters both. Room events arrive in the four-argument onAppEvent, which redraws only the
 * sections the event type affects, while a null event redraws every section. Click handlers change
 * the shared view state on the controller (videoStream, snoozed, chromecastConnected) and then
 * rely on that redraw to settle button visibility.
 */
package com.evnelix.plugdj.ui.fragments.community;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.MediaRouteButton;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.cast.Cast;
import com.google.android.gms.cast.framework.CastButtonFactory;
import com.google.android.gms.cast.framework.CastContext;
import com.google.gson.JsonParseException;
import com.evnelix.plugdj.PlugDJ;
import com.evnelix.plugdj.PlugDJApplication;
import com.evnelix.plugdj.R;
import com.evnelix.plugdj.android.chromecast.CastDialogFactory;
import com.evnelix.plugdj.api.appevents.AppEvent;
import com.evnelix.plugdj.api.appevents.CastSessionEndedEvent;
import com.evnelix.plugdj.api.appevents.CastSessionStartedEvent;
import com.evnelix.plugdj.api.appevents.SettingUpdateEvent;
import com.evnelix.plugdj.api.backend.model.TextArrayModel;
import com.evnelix.plugdj.api.events.AdvanceEvent;
import com.evnelix.plugdj.api.events.DjListLockedEvent;
import com.evnelix.plugdj.api.events.DjListUpdateEvent;
import com.evnelix.plugdj.api.events.GrabEvent;
import com.evnelix.plugdj.api.events.ModStaffEvent;
import com.evnelix.plugdj.api.events.VoteEvent;
import com.evnelix.plugdj.api.model.PDJGlobalRole;
import com.evnelix.plugdj.api.model.PDJMe;
import com.evnelix.plugdj.api.model.PDJRoomState;
import com.evnelix.plugdj.api.model.PDJRoomUser;
import com.evnelix.plugdj.api.translation.PDJCommunitySection;
import com.evnelix.plugdj.api.websocket.model.EventHandler;
import com.evnelix.plugdj.PlugDJInstance;
import com.evnelix.plugdj.manager.AppEventManager;
import com.evnelix.plugdj.manager.WebSocketEventDispatcher;
import com.evnelix.plugdj.ui.CommunityActivity;
import com.evnelix.plugdj.ui.GrabActivity;
import com.evnelix.plugdj.ui.fragments.BaseFragment;
import com.evnelix.plugdj.ui.views.PlugButton;
import com.evnelix.plugdj.ui.views.PlugIconButton;
import com.evnelix.plugdj.ui.views.VoteButton;

import xyz.pelvitro.dhttp.exception.ForbiddenException;

/**
 * Acts as click listener for the three vote buttons and as listener for both room events and app
 * events, so each of the two onAppEvent overloads serves a different registration.
 */
public class RightMenuFragment extends BaseFragment implements View.OnClickListener, WebSocketEventDispatcher.WebSocketEventListener, AppEventManager.AppEventListener {
    private CastContext castContext;
    private View chromecastView;
    /**
     * Logs each received cast message at debug level as namespace, a colon, then the message.
     */
    private Cast.MessageReceivedCallback messageCallback = (castDevice, namespace, message) -> PlugDJ.logDebug(namespace + " : " + message);
    /**
     * Set in onCreateView; it stays null if the view was built while the activity was finishing,
     * which is why onDestroy checks it before unregistering.
     */
    private PlugDJInstance controller;
    /**
     * Guards registerEventListeners and unregisterEventListeners so the fragment is registered at
     * most once and only unregistered when it was registered.
     */
    private boolean registered = false;
    /**
     * Cached once at view creation and used by the click handlers, whereas the room-event
     * onAppEvent reads a fresh value from the controller it is given.
     */
    private PDJMe me;

    /**
     * Source of every translated title, dialog text and button template used in this panel.
     */
    private PDJCommunitySection communitySection;

    /**
     * Does nothing until chromecastView has been looked up, so a call before onCreateView is
     * ignored.
     */
    public void setChromecastVisible(boolean visible) {
        if (chromecastView != null) {
            chromecastView.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * These button fields are assigned in onCreateView and remain null when the activity was
     * already finishing, because the early return skips their lookup.
     */
    public PlugIconButton snoozeButton;
    public PlugIconButton refreshButton;
    public PlugIconButton skipButton;
    public PlugIconButton shareButton;
    public PlugIconButton streamButton;

    public VoteButton wootButton;
    public VoteButton mehButton;
    public VoteButton grabButton;

    public PlugButton waitlistButton;

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.fragment_right_menu_controlls, container, false);

        // Returning here leaves every field and listener unset and registers nothing, so the panel
        // stays inert for an activity that is going away.
        if (getActivity().isFinishing()) {
            PlugDJ.logDebug("Activity is Finishing.");
            return v;
        }

        communitySection = PlugDJApplication.getTranslation().getCommunity();

        controller = PlugDJInstance.getCurrent();
        me = controller.getMe();

        wootButton = (VoteButton) v.findViewById(R.id.woot_btn);
        grabButton = (VoteButton) v.findViewById(R.id.grab_btn);
        mehButton = (VoteButton) v.findViewById(R.id.meh_btn);

        wootButton.setOnClickListener(this);
        grabButton.setOnClickListener(this);
        mehButton.setOnClickListener(this);

        skipButton = (PlugIconButton) v.findViewById(R.id.skip_btn);
        // Compares the current user's id with the current DJ: the DJ skips their own song
        // directly, and anyone else gets the force-skip dialog from the CommunityFragment found by
        // tag, fed with the current DJ's user and the playback.
        skipButton.setOnClickListener(v1 -> {
            //get current room state
            PDJRoomState state = PlugDJ.getInstance().getRoomManager().getRoomState();

            if (me.getId() == state.getBooth().getCurrentDJ()) {
                ((PlugDJApplication) getActivity().getApplication()).getTracker().send(new HitBuilders.EventBuilder()
                        .setCategory("Community")
                        .setAction("Song")
                        .setLabel("Self Skip")
                        .build());

                controller.getRoomManager().skip();
            } else {
                ((PlugDJApplication) getActivity().getApplication()).getTracker().send(new HitBuilders.EventBuilder()
                        .setCategory("Moderation")
                        .setAction("Song")
                        .setLabel("Skip")
                        .build());
                // a moderator is skipping a dj
                ((CommunityFragment) getActivity().getSupportFragmentManager()
                        .findFragmentByTag("COMMUNITY_FRAGMENT"))
                        .showForceSkipDialog(state.getUser(state.getBooth().getCurrentDJ()), state.getPlayback());
            }
        });
        // Hidden until a room event shows it for the current DJ or for a user allowed to force
        // skip.
        skipButton.setVisibility(View.GONE);

        snoozeButton = (PlugIconButton) v.findViewById(R.id.snooze_btn);

        streamButton = (PlugIconButton) v.findViewById(R.id.stream_btn);
        shareButton = (PlugIconButton) v.findViewById(R.id.share_btn);
        // Shares the room built from the current room state and then records a share hit; when no
        // room state is loaded yet nothing is shared or recorded.
        shareButton.setOnClickListener(v1 -> {
            // Nothing is shared until a room state is loaded.
            PDJRoomState state = controller.getRoomManager().getRoomState();
            if (state == null) return;
            getPdjActivity().shareRoom(state.toRoom());

            getPdjActivity().getPdjApplication().getTracker().send(new HitBuilders.EventBuilder()
                    .setCategory("Community")
                    .setAction("Share")
                    .setLabel("Right Menu")
                    .build());
        });
        // Flips the videoStream view-state flag. Turning it on clears snoozed, replays the current
        // playback and shows the player. Turning it off runs the snooze handler and hides the
        // player. Nothing changes when the player fragment cannot be found under the community
        // fragment.
        streamButton.setOnClickListener(v1 -> {
            PlayerFragment fragment = ((PlayerFragment) getActivity()
                    .getSupportFragmentManager()
                    .findFragmentByTag("COMMUNITY_FRAGMENT")
                    .getChildFragmentManager()
                    .findFragmentByTag("PLAYER_FRAGMENT"));

            if (fragment != null) {
                controller.getViewState().videoStream = !controller.getViewState().videoStream;

                if (controller.getViewState().videoStream) {
                    controller.getViewState().snoozed = false;
                    fragment.getPlayer().play(PlugDJ.getInstance().getRoomManager().getRoomState().getPlayback());
                    fragment.getView().setVisibility(View.VISIBLE);
                } else {
                    // Reuses the snooze click so that switching the stream off also sets snoozed
                    // and pauses the local player or sends snooze to the cast device.
                    snoozeButton.performClick();
                    fragment.getView().setVisibility(View.GONE);
                }

                // A null event makes onAppEvent run every section, so the whole panel is
                // redrawn for the new stream state.
                onAppEvent(controller, null, PlugDJ.getInstance().getRoomManager().getRoomState(), null);
            }
        });

        //chromecast
        try {
            // Cast setup lives in one try block; any exception while finding the views or getting
            // the shared CastContext hides the cast control and the rest of the view still builds.
            chromecastView = v.findViewById(R.id.chromecast);
            MediaRouteButton mediaRouteButton = (MediaRouteButton) v.findViewById(R.id.media_route_button);
            mediaRouteButton.setDialogFactory(new CastDialogFactory());
            CastButtonFactory.setUpMediaRouteButton(getActivity().getApplicationContext(), mediaRouteButton);
            // The visible chromecast view forwards its taps to the MediaRouteButton, which opens
            // the route dialog built by CastDialogFactory.
            chromecastView.setOnClickListener(v12 -> mediaRouteButton.performClick());
            castContext = CastContext.getSharedInstance(getContext());

            // With a cast session already running, the stream toggle is hidden, matching what a
            // CastSessionStartedEvent does later.
            if (castContext.getSessionManager().getCurrentCastSession() != null) {
                streamButton.setVisibility(View.GONE);
            }

            setChromecastVisible(getPdjActivity().getHasCastRoute());
        } catch (Exception e) {
            setChromecastVisible(false);
        }

        // Snoozing hides its own button and sets snoozed, then either pauses the local player or,
        // when connected to a cast device, sends the snooze there instead.
        snoozeButton.setOnClickListener(v1 -> {
            snoozeButton.setVisibility(View.GONE);
            controller.getViewState().snoozed = true;

            if (!controller.getViewState().chromecastConnected) {
                PlayerFragment fragment = (PlayerFragment) getActivity()
                        .getSupportFragmentManager()
                        .findFragmentByTag("COMMUNITY_FRAGMENT")
                        .getChildFragmentManager()
                        .findFragmentByTag("PLAYER_FRAGMENT");
                if (fragment != null) {
                    fragment.getPlayer().pause();
                }
            } else {
                getPdjActivity().getPlugDJ().getChromecastManager().sendSnooze();
            }
        });

        refreshButton = (PlugIconButton) v.findViewById(R.id.ref_btn);
        // Undoes a snooze: clears snoozed, unlocks the screen, resumes the local player or sends
        // refresh to the cast device, and shows the snooze button again.
        refreshButton.setOnClickListener(v1 -> {
            controller.getViewState().snoozed = false;
            CommunityActivity.Companion.setScreenLocked(false);
            if (!controller.getViewState().chromecastConnected) {
                PlayerFragment fragment = (PlayerFragment) getActivity()
                        .getSupportFragmentManager()
                        .findFragmentByTag("COMMUNITY_FRAGMENT")
                        .getChildFragmentManager()
                        .findFragmentByTag("PLAYER_FRAGMENT");
                if (fragment != null) {
                    fragment.getPlayer().resume();
                }
            } else {
                getPdjActivity().getPlugDJ().getChromecastManager().sendRefresh();
            }
            snoozeButton.setVisibility(View.VISIBLE);
        });

        waitlistButton = (PlugButton) v.findViewById(R.id.waitlist_btn);

        // Guests only see the guest dialog. Other users are checked in order: no playlists, no
        // active playlist, an active playlist with zero items; each case shows its own dialog, and
        // only when all pass does the button join or leave.
        waitlistButton.setOnClickListener(view -> {
            if (me.isGuest()) {
                getPdjActivity().showGuestDialog(communitySection.RIGHT_MENU_DIALOG_JOIN_GUEST_TEXT, "Community: Trigger - Waitlist Join");
                ((PlugDJApplication) getActivity().getApplication()).getTracker().send(new HitBuilders.EventBuilder()
                        .setCategory("Dialog")
                        .setAction("View")
                        .setLabel("Community: Trigger - Waitlist Join")
                        .build());
            } else {
                PDJRoomState state = controller.getRoomManager().getRoomState();

                //check if the user has a playlist
                if (controller.getSettingsManager().getPlaylists().isEmpty()) {
                    new MaterialDialog.Builder(view.getContext()).content(communitySection.RIGHT_MENU_DIALOG_JOIN_NO_PLAYLIST_TEXT).negativeText("OK").show();
                } else if (controller.getSettingsManager().getActivePlaylist() == null) {//check if there is an active playlist
                    new MaterialDialog.Builder(view.getContext()).content("Error: activePlaylistNotFound?").negativeText("OK").show();
                } else if (controller.getSettingsManager().getActivePlaylist().getCount() == 0) {//check if active playlist has no items
                    new MaterialDialog.Builder(view.getContext()).content(communitySection.RIGHT_MENU_DIALOG_JOIN_NO_MEDIA_IN_SELECTED_PLAYLIST_TEXT).negativeText("OK").show();
                } else {
                    Tracker t = ((PlugDJApplication) getActivity().getApplication()).getTracker();
                    //check if i am a DJ or if i am in the waitlist
                    if (state.getBooth().getCurrentDJ() != me.getId() &&
                            !state.getBooth().isOnWaitList(PlugDJ.getInstance().getMe().getId())) {

                        HitBuilders.EventBuilder eventBuilder = new HitBuilders.EventBuilder()
                                .setCategory("Community")
                                .setAction("Wait List");
                        //join wait list
                        controller.getRoomManager().joinWaitList(result -> {
                            t.send(eventBuilder
                                    .setLabel("Join Wait List")
                                    .build());

                            Bundle extras = getPdjActivity().getIntent().getExtras();
                            // The empty-string default means a missing "action" extra never
                            // matches.
                            if (extras != null && extras.getString("action", "").equalsIgnoreCase("Day 3 - Start DJ'ing")) {
                                PlugDJ.logInfo("Joined waitlist from notification!");
                                t.send(new HitBuilders.EventBuilder()
                                        .setCategory("Push Notification (Day)")
                                        .setAction("Day 3 - Start DJ'ing")
                                        .setLabel("Joined Wait List")
                                        .build());
                            }
                        }, throwable -> {
                            // A forbidden response whose body parses as a TextArrayModel returns
                            // here without logging; when its first entry equals "waitlistBan"
                            // (ignoring case), a banned hit is recorded and the ban dialog is
                            // shown. A JsonParseException falls through to the error log below.
                            if (throwable instanceof ForbiddenException) {
                                ForbiddenException exception = (ForbiddenException) throwable;
                                // a parsable forbidden response is handled here and not logged
                                try {
                                    TextArrayModel model = PlugDJ.gson.fromJson(exception.getResponse().getBody(), TextArrayModel.class);
                                    String entry = ((String[]) model.data)[0];
                                    boolean modeMatch = entry.equalsIgnoreCase("waitlistBan");

                                    if (modeMatch) {
                                        t.send(eventBuilder
                                                .setLabel("Join Wait List: Banned")
                                                .build());
                                        //show dialog
                                        PlugDJ.runOnMainThread(() -> new MaterialDialog.Builder(view.getContext())
                                                .title(communitySection.WAITLIST_BANNED_DIALOG_TITLE)
                                                .content(communitySection.WAITLIST_BANNED_DIALOG_TEXT)
                                                .positiveText(communitySection.WAITLIST_BANNED_DIALOG_POSITIVE_BUTTON)
                                                .build()
                                                .show());
                                    }
                                    return;
                                } catch (JsonParseException ignored) {
                                }
                            }
                            PlugDJ.logError("joinWaitlist failed", throwable);
                        });
                    } else {
                        //leave waitlist
                        new MaterialDialog.Builder(view.getContext())
                                .content(communitySection.RIGHT_MENU_DIALOG_LEAVE_WAITLIST_TEXT)
                                .negativeText(communitySection.RIGHT_MENU_DIALOG_LEAVE_WAITLIST_NEGATIVE)
                                .positiveText(communitySection.RIGHT_MENU_DIALOG_LEAVE_WAITLIST_POSITIVE)
                                .onPositive((dialog, which) -> {
                                    t.send(new HitBuilders.EventBuilder()
                                            .setCategory("Community")
                                            .setAction("Wait List")
                                            .setLabel("Leave Wait List")
                                            .build());
                                    controller.getRoomManager().fetchPlayback();
                                }).show();
                    }
                }
            }
        });

        // Final visibility is decided by onAppEvent on advance, staff or null events.
        skipButton.setVisibility(View.GONE);

        // Room events are registered only after every button exists, because onAppEvent reads all
        // the button fields.
        registerEventListeners();

        // These setting and cast events reach the three-argument onAppEvent rather than the
        // room-event overload.
        controller.getConnectionManager().register(this, SettingUpdateEvent.class, CastSessionEndedEvent.class, CastSessionStartedEvent.class);

        return v;
    }

    /**
     * Woot votes 1, meh votes -1 and grab opens GrabActivity for signed-in users. Guests instead
     * get the guest dialog for that button plus a dialog-view hit. Each click sends exactly one
     * hit; a non-guest grab sends the vote hit without a label.
     */
    @Override
    public void onClick(View v) {
        String dialog = null;
        String label2 = "";

        Tracker t = ((PlugDJApplication) getActivity().getApplication()).getTracker();
        HitBuilders.EventBuilder eventBuilder = new HitBuilders.EventBuilder()
                .setCategory("Community")
                .setAction("Vote");
        HitBuilders.EventBuilder eventBuilder2 = new HitBuilders.EventBuilder()
                .setCategory("Dialog")
                .setAction("View");

        if (v == wootButton) {
            if (!me.isGuest()) {
                eventBuilder.setLabel("Woot");
                controller.getRoomManager().vote(1);
            } else {
                dialog = communitySection.RIGHT_MENU_DIALOG_WOOT_GUEST_TEXT;
                label2 = "Community: Trigger - Vote: Woot";
            }
        } else if (v == mehButton) {
            if (!me.isGuest()) {
                eventBuilder.setLabel("Meh");
                controller.getRoomManager().vote(-1);
            } else {
                dialog = communitySection.RIGHT_MENU_DIALOG_MEH_GUEST_TEXT;
                label2 = "Community: Trigger - Vote: Meh";
            }
        } else if (v == grabButton) {
            if (!me.isGuest()) {
                // grab the song
                Context context = v.getContext();
                Intent intent = new Intent(context, GrabActivity.class);
                context.startActivity(intent);
            } else {
                dialog = communitySection.RIGHT_MENU_DIALOG_GRAB_GUEST_TEXT;
                label2 = "Community: Trigger - Vote: Grab";
            }
        }

        // A non-null dialog text marks the guest path, so the dialog hit is sent instead of the
        // vote hit.
        if (dialog != null) {
            eventBuilder2.setLabel(label2);
            t.send(eventBuilder2.build());

            getPdjActivity().showGuestDialog(dialog, label2);
        } else t.send(eventBuilder.build());
    }

    @Override
    public void onDestroy() {
        // Both registrations from onCreateView are undone here; the controller check covers a view
        // that was built while the activity was finishing.
        unregisterEventListeners();
        if (controller != null) {
            controller.getConnectionManager().unregister(this);
        }
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Idempotent: a second call while registered does nothing, so the fragment never receives a
     * room event twice.
     */
    public void registerEventListeners() {
        if (!registered) {
            PlugDJ.getInstance().getSessionManager().register(this,
                    AdvanceEvent.class,
                    VoteEvent.class,
                    GrabEvent.class,
                    DjListUpdateEvent.class,
                    ModStaffEvent.class,
                    DjListLockedEvent.class,
                    ModStaffEvent.class
            );
            registered = true;
        }
    }

    public void unregisterEventListeners() {
        // Also skips the call when the PlugDJ instance is gone, and resets the flag only when it
        // actually unregistered.
        if (registered && PlugDJ.getInstance() != null) {
            PlugDJ.getInstance().getSessionManager().unregister(this);
            registered = false;
        }
    }

    @Override
    public void onAppEvent(PlugDJ controller, EventHandler e, PDJRoomState s, Object data) {
        if (s != null) {

            PlugDJInstance controller2 = (PlugDJInstance) controller;
            PDJMe me = controller2.getMe();
            PDJRoomUser user = s.getUser(me.getId());

            //fix that the buttons don't re-appear when hide video player is enabled
            if (!controller2.getViewState().videoStream) {
                snoozeButton.setVisibility(View.GONE);
                refreshButton.setVisibility(View.GONE);
                streamButton.setIcon(R.drawable.icon_enable);
            } else {
                streamButton.setIcon(R.drawable.icon_disable);
                if (!controller2.getViewState().snoozed) {
                    snoozeButton.setVisibility(View.VISIBLE);
                }
                refreshButton.setVisibility(View.VISIBLE);
            }

            // The current DJ gets the plain skip title. Another user gets the force-skip title
            // when they hold the forceSkip permission or have a global role id at or above
            // BRAND_AMBASSADOR's, and media is playing. Everyone else has the button hidden.
            if (e instanceof AdvanceEvent || e instanceof ModStaffEvent || e == null) {
                if (s.getBooth().getCurrentDJ() == me.getId()) {
                    skipButton.setTitle(communitySection.RIGHT_MENU_SKIP_BUTTON);

                    if (skipButton.getVisibility() == View.GONE) {
                        skipButton.setVisibility(View.VISIBLE);
                    }
                } else if ((user.getRole().getPermissions().forceSkip || user.getGRole().getId() >= PDJGlobalRole.BRAND_AMBASSADOR.getId())
                        && s.getPlayback().getMedia() != null) {
                    skipButton.setTitle(communitySection.RIGHT_MENU_FORCE_SKIP_BUTTON);
                    PlugDJ.logDebug("Force skip visible");
                    if (skipButton.getVisibility() == View.GONE) {
                        skipButton.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (skipButton.getVisibility() == View.VISIBLE) {
                        skipButton.setVisibility(View.GONE);
                    }
                }
            }

            // Vote 1 marks woot ACTIVATED and meh ACTIVE, -1 does the reverse, and any other
            // stored value leaves the modes as they were. With no stored vote both are ACTIVE.
            if (e instanceof VoteEvent || e instanceof GrabEvent || e instanceof AdvanceEvent || e == null) {
                wootButton.setCount(s.getWootsCount());
                mehButton.setCount(s.getMehsCount());
                //check if the current user has voted for this song
                if (s.getVotes().containsKey(me.getId())) {
                    //get the vote and determine what type it is
                    int vote = s.getVotes().get(me.getId());

                    if (vote == 1) {
                        wootButton.setMode(VoteButton.Mode.ACTIVATED);
                        mehButton.setMode(VoteButton.Mode.ACTIVE);
                    } else if (vote == -1) {
                        wootButton.setMode(VoteButton.Mode.ACTIVE);
                        mehButton.setMode(VoteButton.Mode.ACTIVATED);
                    }
                } else {
                    mehButton.setMode(VoteButton.Mode.ACTIVE);
                    wootButton.setMode(VoteButton.Mode.ACTIVE);
                }
            }

            // Grab mode is ACTIVATED only when the current user's id is a key in the room's grabs
            // map.
            if (e instanceof GrabEvent || e instanceof AdvanceEvent || e == null) {
                grabButton.setCount(s.getGrabsCount());
                if (s.getGrabs().containsKey(me.getId())) {
                    grabButton.setMode(VoteButton.Mode.ACTIVATED);
                } else {
                    grabButton.setMode(VoteButton.Mode.ACTIVE);
                }
            }

            // Sets the wait-list button from the user's place and the queue size. The current DJ
            // gets the quit title. A user on the list gets the leave template with its position
            // and size placeholders filled, e.g. size 12 gives "%waitlistSize%" → "12". Otherwise
            // a size from 1 to 49 gives the join template, exactly 50 gives the full title and
            // makes the button unclickable, and 0 (or more than 50) falls to the locked check.
            if (e instanceof DjListUpdateEvent || e instanceof AdvanceEvent || e instanceof ModStaffEvent || e instanceof DjListLockedEvent || e == null) {
                int waitlistSize = s.getBooth().getWaitingDJs().size();

                if (s.getBooth().getCurrentDJ() != me.getId()) {
                    //check if is i am in the waitlist to leave or join or show how many seats are left
                    if (s.getBooth().isOnWaitList(me.getId())) {
                        String template = communitySection.RIGHT_MENU_LEAVE_WAITLIST_BUTTON;
                        String value = template.replace("%userWaitListPosition%", "" + s.getBooth().getWaitListPositionOf(me.getId()));
                        value = value.replace("%waitlistSize%", "" + waitlistSize);

                        waitlistButton.setTitle(value);

                        //be sure that it the leave color is set (when i recently joined)
                        waitlistButton.setBackgroundColor(Color.parseColor("#f15634"));
                        waitlistButton.setClickable(true);
                    } else {
                        //check if there is a seat open
                        if (waitlistSize >= 1 && waitlistSize < 50) {
                            String template = communitySection.RIGHT_MENU_JOIN_WAITLIST_BUTTON;
                            template = template.replace("%waitlistSize%", "" + waitlistSize);

                            waitlistButton.setTitle(template);
                            waitlistButton.setBackgroundColor(Color.parseColor("#00a0df"));
                            waitlistButton.setClickable(true);
                            //waitlist seems full
                        } else if (waitlistSize >= 1 && waitlistSize == 50) {
                            waitlistButton.setTitle(communitySection.RIGHT_MENU_WAITLIST_FULL_BUTTON);
                            waitlistButton.setBackgroundColor(Color.parseColor("#444a59"));
                            waitlistButton.setClickable(false);
                        } else {
                            // A locked booth blocks the join only when the user's role lacks
                            // joinLockedWaitList permission; otherwise the click-to-DJ title is
                            // shown.
                            if (s.getBooth().isLocked() &&
                                    !user.getRole().getPermissions().joinLockedWaitList) {
                                waitlistButton.setTitle(communitySection.RIGHT_MENU_WAITLIST_LOCKED_BUTTON);
                                waitlistButton.setBackgroundColor(Color.parseColor("#444a59"));
                                waitlistButton.setClickable(false);
                            } else {
                                waitlistButton.setTitle(communitySection.RIGHT_MENU_CLICK_TO_DJ_BUTTON);
                                waitlistButton.setBackgroundColor(Color.parseColor("#00a0df"));
                                waitlistButton.setClickable(true);
                            }
                        }
                    }
                } else {
                    waitlistButton.setTitle(communitySection.RIGHT_MENU_QUIT_DJING_BUTTON);
                    waitlistButton.setBackgroundColor(Color.parseColor("#f15634"));
                    waitlistButton.setClickable(true);
                }
            }

            // Runs after the vote and grab blocks, so its DISABLED modes win. With no media, skip,
            // snooze and refresh are hidden and all three vote buttons are disabled. The current
            // DJ also gets disabled vote buttons, plus skip and refresh.
            if (e instanceof AdvanceEvent ||
                    e instanceof ModStaffEvent ||
                    e == null) {
                if (s.getPlayback().getMedia() == null) {
                    skipButton.setVisibility(View.GONE);
                    snoozeButton.setVisibility(View.GONE);
                    refreshButton.setVisibility(View.GONE);
                    wootButton.setMode(VoteButton.Mode.DISABLED);
                    grabButton.setMode(VoteButton.Mode.DISABLED);
                    mehButton.setMode(VoteButton.Mode.DISABLED);
                } else {
                    if (s.getBooth().getCurrentDJ() == me.getId()) {
                        wootButton.setMode(VoteButton.Mode.DISABLED);
                        grabButton.setMode(VoteButton.Mode.DISABLED);
                        mehButton.setMode(VoteButton.Mode.DISABLED);
                        refreshButton.setVisibility(View.VISIBLE);

                        if (controller2.getViewState().snoozed) {
                            snoozeButton.setVisibility(View.GONE);
                        } else snoozeButton.setVisibility(View.VISIBLE);

                        skipButton.setTitle(communitySection.RIGHT_MENU_SKIP_BUTTON);
                        skipButton.setVisibility(View.VISIBLE);
                    } else {
                        // This block can only show the force-skip button, and uses SITE_MODERATOR
                        // as its global-role threshold. Hiding it is left to the skip block above.
                        if (user.getRole().getPermissions().forceSkip || user.getGRole().getId() >= PDJGlobalRole.SITE_MODERATOR.getId()) {
                            if (s.getPlayback().getMedia() != null) {
                                PlugDJ.logDebug("force skip button visible");
                                skipButton.setTitle(communitySection.RIGHT_MENU_FORCE_SKIP_BUTTON);
                                skipButton.setVisibility(View.VISIBLE);
                            }
                        }

                        if (refreshButton.getVisibility() == View.GONE) {
                            refreshButton.setVisibility(View.VISIBLE);
                        }

                        if (controller2.getViewState().snoozed) {
                            snoozeButton.setVisibility(View.GONE);
                        } else snoozeButton.setVisibility(View.VISIBLE);

                        // Refresh finally follows the video-stream setting, overriding the
                        // visibility set just above.
                        if (!controller2.getViewState().videoStream) {
                            refreshButton.setVisibility(View.GONE);
                        } else refreshButton.setVisibility(View.VISIBLE);
                    }
                }
            }

            // Runs last for every event, so guests always see the Guest mode whatever earlier
            // blocks set.
            if (me.isGuest()) {
                wootButton.setMode(VoteButton.Mode.Guest);
                grabButton.setMode(VoteButton.Mode.Guest);
                mehButton.setMode(VoteButton.Mode.Guest);
            }
        }
    }

    @Override
    public void onAppEvent(PlugDJ controller, AppEvent e, Object data) {
        if (e instanceof SettingUpdateEvent) {
            if (((SettingUpdateEvent) e).getValue() instanceof Boolean) {
                String key = ((SettingUpdateEvent) e).getSettingName();
                if (key.equalsIgnoreCase("VIDEO_STREAM")) {
                    onAppEvent(controller, null, this.controller.getRoomManager().getRoomState(), null);
                }
            }
        } else if (e instanceof CastSessionStartedEvent) {
            streamButton.setVisibility(View.GONE);
        } else if (e instanceof CastSessionEndedEvent) {
            streamButton.setVisibility(View.VISIBLE);
        }
    }
}
