/*
 * Runs a room's live chat screen. onCreateView inflates the layout, attaches child fragments (song
 * bar or avatar scene, the player, and the cast player when a cast session is active), binds the
 * chat list to the chat history manager's messages, and wires the message field to either send a
 * JSON chat frame over the web socket or, for a muted user, pass a frame to injectFakeMessage. Two
 * subscriptions feed it. Socket events come from the session manager through registerBusEvents,
 * which is guarded by the registered flag, repeated on each onResume and dropped in onDestroy. App
 * events come from the connection manager, registered once in onCreateView. Their handlers add,
 * delete or clear chat rows, keep the list pinned when it is near the bottom, update the title and
 * show dialogs or toasts, while a layout listener reacts to the soft keyboard by moving the ad and
 * the chat container.
 */
package com.evnelix.plugdj.ui.fragments.community;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.MultiAutoCompleteTextView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.crashlytics.android.Crashlytics;
import com.getkeepsafe.taptargetview.TapTarget;
import com.getkeepsafe.taptargetview.TapTargetSequence;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.JsonObject;
import com.evnelix.plugdj.PlugDJ;
import com.evnelix.plugdj.PlugDJApplication;
import com.evnelix.plugdj.PlugDJInstance;
import com.evnelix.plugdj.R;
import com.evnelix.plugdj.api.appevents.AppEvent;
import com.evnelix.plugdj.api.appevents.ChatAddedEvent;
import com.evnelix.plugdj.api.appevents.EmptyEvent;
import com.evnelix.plugdj.api.appevents.CastSessionEndedEvent;
import com.evnelix.plugdj.api.appevents.EmptyEventH;
import com.evnelix.plugdj.api.appevents.RoomStateEvent;
import com.evnelix.plugdj.api.appevents.IgnoredUserEvent;
import com.evnelix.plugdj.api.appevents.RoomStateUpdateEvent;
import com.evnelix.plugdj.api.appevents.StringPairEvent;
import com.evnelix.plugdj.api.appevents.TextEvent;
import com.evnelix.plugdj.api.appevents.UserEvent;
import com.evnelix.plugdj.api.appevents.UserIgnoredEvent;
import com.evnelix.plugdj.api.appevents.FeedbackRequestEvent;
import com.evnelix.plugdj.api.appevents.SettingUpdateEvent;
import com.evnelix.plugdj.api.appevents.ChatHistoryEvent;
import com.evnelix.plugdj.api.appevents.UserUnignoredEvent;
import com.evnelix.plugdj.api.events.AdvanceEvent;
import com.evnelix.plugdj.api.events.ChatDeleteEvent;
import com.evnelix.plugdj.api.events.ChatEvent;
import com.evnelix.plugdj.api.events.ModAddDJEvent;
import com.evnelix.plugdj.api.events.ModBanEvent;
import com.evnelix.plugdj.api.events.ModMoveDJEvent;
import com.evnelix.plugdj.api.events.ModMuteEvent;
import com.evnelix.plugdj.api.events.ModRemoveDJEvent;
import com.evnelix.plugdj.api.events.ModSkipEvent;
import com.evnelix.plugdj.api.events.ModStaffEvent;
import com.evnelix.plugdj.api.events.ModWaitListBanEvent;
import com.evnelix.plugdj.api.events.PlugMaintenanceAlertEvent;
import com.evnelix.plugdj.api.events.PlugMessageEvent;
import com.evnelix.plugdj.api.events.RoomNameUpdateEvent;
import com.evnelix.plugdj.api.events.SkipEvent;
import com.evnelix.plugdj.api.model.PDJBoxedUserChatMessages;
import com.evnelix.plugdj.api.model.PDJGlobalRole;
import com.evnelix.plugdj.api.model.PDJPlayback;
import com.evnelix.plugdj.api.model.PDJRoomRole;
import com.evnelix.plugdj.api.model.PDJRoomState;
import com.evnelix.plugdj.api.model.PDJRoomUser;
import com.evnelix.plugdj.api.translation.PDJCommunitySection;
import com.evnelix.plugdj.api.websocket.model.EventHandler;
import com.evnelix.plugdj.manager.AppEventManager;
import com.evnelix.plugdj.manager.WebSocketEventDispatcher;
import com.evnelix.plugdj.manager.RoomManager;
import com.evnelix.plugdj.service.OnboardingNotifications;
import com.evnelix.plugdj.ui.CommunityActivity;
import com.evnelix.plugdj.ui.ProfileActivity;
import com.evnelix.plugdj.ui.adapters.ChatAdapter;
import com.evnelix.plugdj.ui.fragments.ContextConsumer;
import com.evnelix.plugdj.ui.fragments.BaseFragment;
import com.evnelix.plugdj.ui.views.PDJFeedbackView;
import com.evnelix.plugdj.utils.LifecycleListener;
import com.evnelix.plugdj.utils.MentionTextWatcher;
import com.evnelix.plugdj.utils.MentionTokenizer;
import com.evnelix.plugdj.utils.TextBuilder;
import com.evnelix.plugdj.utils.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Fragment to which users can send and receive live chat messages.
 */
public class CommunityFragment extends BaseFragment implements WebSocketEventDispatcher.WebSocketEventListener, AppEventManager.AppEventListener, ContextConsumer, LifecycleListener {
    private final static String PLAYER_FRAGMENT = "PLAYER_FRAGMENT";
    /**
     * Tag that hideChromecastFragment looks up to find the cast player, so showChromecastFragment
     * must attach it under this same tag.
     */
    private final static String CHROMECAST_FRAGMENT = "CHROMECAST_FRAGMENT";
    private final static String SCENE_FRAGMENT = "SCENE_FRAGMENT";
    /**
     * Total number so far of sent chat messages from the current {@link PlugDJ} instance.
     */
    private static int sentChatCount = 0;

    public ChatAdapter chatAdapter;    //The Chat Adapter.
    /**
     * Keeps registerBusEvents from subscribing twice when onCreateView and onResume both call it;
     * unregisterBusEvents resets it.
     */
    private boolean registered = false;

    public MultiAutoCompleteTextView messageEdit; //The chat EditText.
    public LinearLayoutManager chatLayoutManager;

    /**
     * Last keyboard state seen by the layout listener, so adjustForKeyboard runs only when the
     * state flips and not on every layout pass.
     */
    private boolean keyboardVisible = false;
    private PlayerFragment playerFragment; //Media player.
    private PDJCommunitySection communitySection; //Section contains translations for this view.
    public RecyclerView chatRecyclerView; //Chat RecyclerView instance.
    private FrameLayout chatOverlay; //Used to hide everything from this fragment when player is maximized.
    private AdView adView;

    /**
     * Snapshot of the chat container's RelativeLayout rules taken at creation; Arrays.copyOf makes
     * it a separate array, so later addRule and removeRule calls on the same params do not change
     * it.
     */
    private int[] originalRules;
    /**
     * Starts from the remote config "ads" flag and is set to false when an ad fails to load, after
     * which adjustForKeyboard no longer touches the ad view's visibility.
     */
    private boolean adsEnabled;

    /**
     * The lint warning is suppressed because the guest touch listener consumes touches without
     * calling performClick.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_community, container, false);

        // When the activity is finishing, the bare inflated view is returned with no listeners,
        // child fragments or subscriptions, and the view fields stay null, which is why
        // scrollToBottom and clear check them for null.
        if (getActivity().isFinishing()) {
            PlugDJ.logDebug("Activity is Finishing.");
            return view;
        }

        // With an instance but no current user, the view is returned unwired, because the later
        // steps read getMe() for the guest check and for sending.
        if (PlugDJInstance.getInstance() != null) {
            if (PlugDJInstance.getInstance().getMe() == null) {
                PlugDJ.logInfo("Wierd thing happens...");
                return view;
            }
        }
        // Read before the ad listener is installed, because that listener can later turn this flag
        // off.
        this.adsEnabled = PlugDJApplication.getRemoteConfig(getContext()).getBoolean("ads");
        this.communitySection = PlugDJApplication.getTranslation().getCommunity();

        // Only the non-avatar layout gets the song bar; the avatar layout gets the scene fragment
        // further down instead.
        if (!PlugDJInstance.getCurrent().getLayoutConfig().avatarMode) {
            //Songbar
            final FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.songbar, new SongBarFragment());
            fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_NONE);
            fragmentTransaction.commit();
        }

        this.chatRecyclerView = view.findViewById(R.id.chatrecyclerview);

        // The chat list's parent FrameLayout sits inside a RelativeLayout, and these params are
        // the same object adjustForKeyboard edits in avatar mode.
        final FrameLayout frameLayout = (FrameLayout) chatRecyclerView.getParent();
        final RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) frameLayout.getLayoutParams();
        final int[] rules = layoutParams.getRules();
        this.originalRules = Arrays.copyOf(rules, rules.length);

        this.messageEdit = view.findViewById(R.id.messageEditTextView);
        chatOverlay = view.findViewById(R.id.chatOverlay);

        // Gives the activity the feedback view so it can decide whether to show it; a
        // FeedbackRequestEvent repeats this call later.
        getPdjActivity().showFeedbackIfNeeded((PDJFeedbackView) view.findViewById(R.id.pdjFeedbackView));

        // Vertical list with auto-measure on, so the list sizes itself to its content inside the
        // FrameLayout.
        chatLayoutManager = new LinearLayoutManager(view.getContext());
        chatLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        chatLayoutManager.setAutoMeasureEnabled(true);
        chatLayoutManager.setSmoothScrollbarEnabled(true);

        chatRecyclerView.setLayoutManager(chatLayoutManager);
        // The adapter is built over the chat list from the chat history manager, so messages
        // loaded before this view existed show at once; the first callback opens the user menu and
        // the second opens the delete dialog.
        chatRecyclerView.setAdapter(chatAdapter = new ChatAdapter(PlugDJInstance.getInstance().getChatHistoryManager().getChats(), this::onUserClicked, this::showChatDeleteDialog));

        // Posted, so it scrolls after the first layout once the adapter's item count is known.
        scrollToBottom();

        if (PlugDJInstance.getInstance() != null) {
            // Guests cannot type. The touch listener returns true for every touch, so the field
            // never takes focus or raises the keyboard, and on ACTION_DOWN it clears focus,
            // records a dialog-view analytics event and shows the guest dialog.
            if (PlugDJInstance.getInstance().getMe().isGuest()) {
                messageEdit.setClickable(false);
                messageEdit.setHint(communitySection.CHAT_GUEST_HINT_EDIT_TEXT);

                messageEdit.setOnTouchListener((v, event) -> {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        messageEdit.clearFocus();

                        //Tracker
                        PlugDJApplication application = (PlugDJApplication) getActivity().getApplication();
                        Tracker tracker = application.getTracker();
                        tracker.send(new HitBuilders.EventBuilder()
                                .setCategory("Dialog")
                                .setAction("View")
                                .setLabel("Community: Trigger - Chat")
                                .build());

                        getPdjActivity().showGuestDialog(communitySection.CHAT_DIALOG_GUEST_TEXT, "Community: Trigger - Chat");
                    }
                    return true;
                });
            }
        }

        // The watcher receives this fragment and the field; the tokenizer decides which span of
        // text the autocomplete replaces when a suggestion is picked.
        messageEdit.addTextChangedListener(new MentionTextWatcher(this, messageEdit));
        messageEdit.setTokenizer(new MentionTokenizer());
        // Labels the IME send key; the listener below reacts to any editor action, not only
        // IME_ACTION_SEND.
        messageEdit.setImeActionLabel("Send", EditorInfo.IME_ACTION_SEND);

        // Returns true for every action so the IME never applies its default handling, and an
        // empty field sends nothing and keeps its text.
        messageEdit.setOnEditorActionListener((editTextView, actionId, event) -> {
            // Backslashes and double quotes are backslash-escaped because the text is later spliced
            // into a hand-built JSON string. For example, say "hi" becomes say \"hi\".
            String message = editTextView.getText().toString().replace("\\", "\\\\").replace("\"", "\\\"");

            //Do not send the message too short or the message is sent as null.
            if (message.length() >= 1) {
                // The current user's room entry is what isMuted checks and what sendChatMessage
                // uses for the id and username.
                final RoomManager roomManager = PlugDJInstance.getInstance().getRoomManager();
                final PDJRoomUser model = roomManager.getRoomState().getUser(PlugDJInstance.getInstance().getMe().getId());

                //If user is currently muted.
                if (roomManager.isMuted(model)) {
                    // The muted path passes the raw text, not the escaped copy, because
                    // sendChatMessage builds its frame with Gson, which does its own string
                    // escaping.
                    sendChatMessage(roomManager.getRoomState(), model, editTextView.getText().toString());
                    editTextView.setText("");
                } else {
                    // Sending runs on the shared executor, off the UI thread, and the field is
                    // cleared on the UI thread straight away, without waiting for the send.
                    PlugDJ.getExecutorService().execute(() -> {
                        // The room state is checked again inside the task because the task may run
                        // after leaving the room.
                        if (PlugDJInstance.getInstance().getRoomManager().getRoomState() != null) {
                            Map<String, Object> chatMap = new HashMap<>();
                            chatMap.put("a", "chat");
                            chatMap.put("p", message);
                            chatMap.put("t", (int) (System.currentTimeMillis() / 1000));
                            // The frame is joined as text, so the message must already be quote-
                            // and backslash-escaped (done above) before escapeUnicode runs; "t" is
                            // Unix seconds, so 1500000000123 ms becomes 1500000000.
                            String jsonStr = new TextBuilder("{\"a\":\"chat\",\"p\":\"")
                                    .append(Utils.escapeUnicode(message))
                                    .append("\",\"t\":")
                                    .append(System.currentTimeMillis() / 1000)
                                    .append("}").toString();
                            PlugDJInstance.getInstance().getWebSocket().send(jsonStr);

                            // Post-increment, so the first sent message records 0 and the second
                            // records 1; the counter is static and keeps counting across fragment
                            // instances.
                            Crashlytics.setInt("numOfSentChatMessage", sentChatCount++);

                            //If chat-notification-job is not yet cancelled/complete.
                            if (OnboardingNotifications.isCancelled(getContext(), 4) == false)
                                OnboardingNotifications.cancelJob(getContext(), 103, 4);
                        }
                    });
                    // Analytics is sent on the UI thread as soon as the send is queued, so it
                    // counts attempts even if the task later finds no room state.
                    PlugDJApplication application = (PlugDJApplication) getActivity().getApplication();
                    com.google.android.gms.analytics.Tracker tracker = application.getTracker();
                    tracker.send(new HitBuilders.EventBuilder()
                            .setCategory("Community")
                            .setAction("Chat")
                            .setLabel("Personal")
                            .build());
                    editTextView.setText("");
                }
            }
            return true;
        });

        // In the non-avatar layout the player container is stretched to full width before the
        // player is attached.
        if (!PlugDJInstance.getCurrent().getLayoutConfig().avatarMode) {
            final FrameLayout frameContainer = (FrameLayout) view.findViewById(R.id.player_container);
            frameContainer.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
        }

        // The player is always attached, in both layouts; onHide, onShow and the VIDEO_STREAM
        // setting all act on this reference.
        playerFragment = new PlayerFragment();

        FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.player_container, playerFragment, PLAYER_FRAGMENT);
        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_NONE);
        fragmentTransaction.commit();

        // The avatar layout gets the scene fragment here in place of the song bar.
        if (PlugDJInstance.getCurrent().getLayoutConfig().avatarMode) {
            final FragmentTransaction sceneFragmentTransaction = getChildFragmentManager().beginTransaction();
            sceneFragmentTransaction.replace(R.id.scene_container, new CommunitySceneFragment(), SCENE_FRAGMENT);
            sceneFragmentTransaction.setTransition(FragmentTransaction.TRANSIT_NONE);
            sceneFragmentTransaction.commit();
        }

        // Initial cast state only. EmptyEvent and CastSessionEndedEvent later show and hide the cast
        // fragment while the fragment lives.
        if (getPdjActivity().getPlugDJ().getChromecastManager().isCastSessionActive()) {
            showChromecastFragment();
        } else {
            hideChromecastFragment();
        }

        //Fixes visibility of playerFragment view when video stream needs to be disabled.
        view.post(() -> {
            // Posted because commit is asynchronous, so the player fragment's view exists only
            // after the transaction runs; the null check covers the case where it still does not.
            if (!PlugDJInstance.getCurrent().getLayoutConfig().videoStream && playerFragment.getView() != null)
                playerFragment.getView().setVisibility(View.GONE);
        });

        PlugDJ.logDebug("onCreateView");

        //Register to web socket and app events.
        registerBusEvents();

        // These app event classes are the ones the AppEvent overload of onAppEvent branches on;
        // this subscription is made once per view creation and removed only in onDestroy.
        PlugDJInstance.getInstance().getConnectionManager().register(this, UserIgnoredEvent.class,
                IgnoredUserEvent.class,
                UserUnignoredEvent.class,
                UserEvent.class,
                SettingUpdateEvent.class,
                EmptyEventH.class,
                FeedbackRequestEvent.class,
                RoomStateEvent.class,
                RoomStateUpdateEvent.class,
                TextEvent.class,
                ChatHistoryEvent.class,
                ChatAddedEvent.class,
                StringPairEvent.class,
                RoomStateEvent.class,
                EmptyEvent.class,
                CastSessionEndedEvent.class);

        // Loads the ad every time the view is created, whatever adsEnabled says; adsEnabled only
        // controls the keyboard-driven visibility changes.
        adView = (AdView) view.findViewById(R.id.adView);
        // The request marks one device id as a test device.
        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice("9ECAC269A891962C6C04A8087F7A150A")
                .build();
        // A failed load hides the ad and clears adsEnabled, so opening or closing the keyboard
        // never shows it again.
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int errorCode) {
                CommunityFragment.this.adsEnabled = false;
                adView.setVisibility(View.GONE);
                super.onAdFailedToLoad(errorCode);
            }
        });
        adView.loadAd(adRequest);

        //Add a global layout, in order to handle visibility of the adView.
        view.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
            // Runs on every global layout pass of the fragment's view tree.
            Rect r = new Rect();
            view.getWindowVisibleDisplayFrame(r);
            // The visible window frame ends above the soft keyboard, so heightDiff is roughly the
            // keyboard height.
            int heightDiff = view.getRootView().getHeight() - (r.bottom);

            //If the keyboard is visible.
            if (heightDiff > view.getRootView().getHeight() * 0.15) {
                // Above 15% of the root height counts as the keyboard being open: with a 2000 px
                // root, a bottom at 1200 gives 800 > 300 (open), and a bottom at 1900 gives 100
                // (closed).
                if (!keyboardVisible) {
                    adjustForKeyboard(true);
                    keyboardVisible = true;
                }
            } else {
                if (keyboardVisible) {
                    adjustForKeyboard(false);
                    keyboardVisible = false;
                }
            }
        });

        return view;
    }

    /**
     * Runs only when the keyboard state flips. It hides the ad while typing, moves the chat
     * container in avatar mode, then posts scrollIfNearBottom so the newest messages stay in view
     * after the resize.
     */
    private void adjustForKeyboard(boolean on) {
        //Hide the ad when the keyboard is visible.
        if (adsEnabled) {
            // Skipped once a load failure has cleared adsEnabled, so a hidden failed ad stays
            // hidden.
            adView.setVisibility((on) ? View.GONE : View.VISIBLE);
        }

        //Adjust the layout of the chat RecyclerView.
        if (PlugDJInstance.getCurrent().getLayoutConfig().avatarMode) {
            // Only the avatar layout is moved; in the other layout the container keeps its rules
            // and the window resize alone makes room.
            final FrameLayout frameLayout = (FrameLayout) chatRecyclerView.getParent();
            final RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) frameLayout.getLayoutParams();

            // With the keyboard open, the container is freed from sitting below the feedback view
            // and given a fixed 110 dp top margin; with it closed, the BELOW rule comes back and
            // the margin goes to 0.
            if (on) {
                layoutParams.removeRule(RelativeLayout.BELOW);
                layoutParams.topMargin = (int) Utils.dpToPx(getContext(), 110f);
            } else {
                layoutParams.addRule(RelativeLayout.BELOW, R.id.pdjFeedbackView);
                layoutParams.topMargin = 0;
            }

            // Setting the params again makes the view request a new layout after they were edited
            // in place.
            frameLayout.setLayoutParams(layoutParams);
        }

        //If there are new messages that still needs to be visible.
        adView.post(() -> scrollIfNearBottom());
    }

    /**
     * replace swaps any existing cast player for a new one under the shared tag, so repeated calls
     * never stack two of them.
     */
    private void showChromecastFragment() {
        final FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        transaction.replace(R.id.chromecast_container, new ChromecastPlayerFragment(), CHROMECAST_FRAGMENT);
        transaction.setTransition(FragmentTransaction.TRANSIT_NONE);
        transaction.commit();
    }

    /**
     * A no-op when no cast player is attached.
     */
    private void hideChromecastFragment() {
        final Fragment fragment = getChildFragmentManager().findFragmentByTag(CHROMECAST_FRAGMENT);

        if (fragment != null) {
            final FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
            transaction.remove(fragment);
            transaction.setTransition(FragmentTransaction.TRANSIT_NONE);
            // commitAllowingStateLoss lets the removal go through when the event arrives after the
            // activity saved its state, where plain commit would throw.
            transaction.commitAllowingStateLoss();
        }
    }

    /**
     * Called on each RoomStateEvent; only the "community-main" flag in the "walkthrough"
     * preferences stops it from running again, and that flag is set only when the whole sequence
     * finishes.
     */
    private void showWalkthrough() {
        final SharedPreferences walkthrough = getContext().getSharedPreferences("walkthrough", 0);

        //Walkthrough dialog
        if (!walkthrough.getBoolean("community-main", false)) {
            // The cast assumes the host is a CommunityActivity, whose four views the targets point
            // at: the option button, the logo, the second option button and the title.
            final CommunityActivity activity = (CommunityActivity) getPdjActivity();

            // Targets are shown in the order listed, and none can be dismissed by tapping outside
            // it.
            TapTargetSequence targetSequence = new TapTargetSequence(activity);
            targetSequence.targets(
                    TapTarget.forView(activity.getOptionButton(),
                            communitySection.WALKTHROUGH_COMMUNITY_RIGHT_MENU_TITLE,
                            communitySection.WALKTHROUGH_COMMUNITY_RIGHT_MENU_DESCRIPTION)
                            .drawShadow(true)
                            .cancelable(false)
                            .outerCircleColor(R.color.purple)
                            .outerCircleAlpha(0.85f)
                            .descriptionTextAlpha(.9f)
                            .titleTextColor(R.color.textColorPrimary)
                            .descriptionTextColor(R.color.textColorPrimary),
                    TapTarget.forView(activity.getLogoButton(),
                            communitySection.WALKTHROUGH_COMMUNITY_MAIN_MENU_TITLE,
                            communitySection.WALKTHROUGH_COMMUNITY_MAIN_MENU_DESCRIPTION)
                            .drawShadow(true)
                            .cancelable(false)
                            .outerCircleColor(R.color.purple)
                            .outerCircleAlpha(0.85f)
                            .descriptionTextAlpha(.9f)
                            .titleTextColor(R.color.textColorPrimary)
                            .descriptionTextColor(R.color.textColorPrimary),
                    TapTarget.forView(activity.getOptionButton2(),
                            communitySection.WALKTHROUGH_COMMUNITY_COMMUNITY_MENU_TITLE,
                            communitySection.WALKTHROUGH_COMMUNITY_COMMUNITY_MENU_DESCRIPTION)
                            .drawShadow(true)
                            .cancelable(false)
                            .outerCircleColor(R.color.purple)
                            .outerCircleAlpha(0.85f)
                            .descriptionTextAlpha(.9f)
                            .titleTextColor(R.color.textColorPrimary)
                            .descriptionTextColor(R.color.textColorPrimary),
                    TapTarget.forView(activity.getTitleView(),
                            communitySection.WALKTHROUGH_COMMUNITY_INFO_TITLE,
                            communitySection.WALKTHROUGH_COMMUNITY_INFO_DESCRIPTION)
                            .drawShadow(true)
                            .targetRadius(30)
                            .cancelable(false)
                            .outerCircleColor(R.color.purple)
                            .outerCircleAlpha(0.85f)
                            .descriptionTextAlpha(.9f)
                            .titleTextColor(R.color.textColorPrimary)
                            .descriptionTextColor(R.color.textColorPrimary)
            ).listener(new TapTargetSequence.Listener() {
                // Finishing the sequence saves the flag and sends the "End" analytics event, and
                // the "Start" event is sent right after start() below.
                @Override
                public void onSequenceFinish() {
                    walkthrough.edit().putBoolean("community-main", true).apply();

                    getPdjActivity().getPdjApplication().getTracker().send(new HitBuilders.EventBuilder()
                            .setCategory("Community")
                            .setAction("Walkthrough")
                            .setLabel("End")
                            .build());
                }

                // Step and cancel do nothing, so a sequence that ends without finishing leaves the
                // flag unset and the walkthrough shows again next time.
                @Override
                public void onSequenceStep(TapTarget lastTarget, boolean targetClicked) {

                }

                @Override
                public void onSequenceCanceled(TapTarget lastTarget) {

                }
            }).start();

            //Tracker
            getPdjActivity().getPdjApplication().getTracker().send(new HitBuilders.EventBuilder()
                    .setCategory("Community")
                    .setAction("Walkthrough")
                    .setLabel("Start")
                    .build());
        }
    }

    /**
     * Scrolls on every start, so returning to the screen always lands on the newest message.
     */
    @Override
    public void onStart() {
        super.onStart();

        scrollToBottom();
    }

    /**
     * Scroll to the bottom of the RecyclerView e.i. the last chat-message.
     */
    private void scrollToBottom() {
        if (chatRecyclerView != null) {
            // The posted runnable checks again because it runs later, when the view or adapter may
            // have been set up or replaced.
            chatRecyclerView.post(() -> {
                if (chatRecyclerView != null && chatAdapter != null)
                    chatRecyclerView.scrollToPosition(chatAdapter.getItemCount() - 1);
            });
        }
    }

    /**
     * Create the delete alert dialog.
     *
     * @param message Source message to be delete.
     */
    private void showChatDeleteDialog(RecyclerView.ViewHolder view, PDJBoxedUserChatMessages message, int position) {
        // user is the current user's entry in the room state, and role is read from the room
        // state, and the two decide whether the author's message may be deleted.
        final PDJRoomUser user = PlugDJInstance.getInstance().getRoomManager()
                .getRoomState().getUser(PlugDJInstance.getInstance().getMe().getId());
        // Deletion is offered when either the room role has deleteChat, the message is not the
        // viewer's own, and the room role id is strictly higher than the author's (ids 3 against 1
        // pass, equal ids fail), or the viewer's global role is at least brand ambassador and
        // strictly above the author's global role; otherwise nothing happens.
        final PDJRoomRole role = PlugDJInstance.getInstance().getRoomManager().getRoomState().getRole();

        //Check permission and if user is not trying to delete their own message.
        if ((role.getPermissions().deleteChat && user.getId() != message.getUid() && role.getId() > message.getUser().getRole().getId())
                || (user.getGRole().getId() >= PDJGlobalRole.BRAND_AMBASSADOR.getId() && user.getGRole().getId() > message.getUser().getGRole().getId())
                ) {
            new MaterialDialog.Builder(getContext())
                    .title(communitySection.CHAT_REMOVE_DIALOG_TITLE)
                    .content(communitySection.CHAT_REMOVE_DIALOG_CONTENT)
                    .positiveText(communitySection.CHAT_REMOVE_DIALOG_DELETE)
                    .negativeText(communitySection.CHAT_REMOVE_DIALOG_CANCEL)
                    .onPositive((dialog, which) -> {
                        PlugDJApplication application = (PlugDJApplication) getActivity().getApplication();
                        com.google.android.gms.analytics.Tracker tracker = application.getTracker();
                        tracker.send(new HitBuilders.EventBuilder()
                                .setCategory("Moderation")
                                .setAction("Chat")
                                .setLabel("Delete")
                                .build());

                        // Confirming only hands the message to the chat history manager; this
                        // method removes nothing from the adapter itself.
                        PlugDJInstance.getInstance().getChatHistoryManager().sendChatMessages(message);
                    })
                    .show();
        }
    }

    /**
     * Send a chat message.
     *
     * @param roomState Helper class that contains information about current room state.
     * @param user      Helper class to manage the user.
     * @param message   Source message.
     */
    private void sendChatMessage(PDJRoomState roomState, PDJRoomUser user, String message) {
        // The cid is "<userId>-<milliseconds>", as PDJUserChatMessage reads its time from it.
        final JsonObject p = new JsonObject();
        p.addProperty("cid", user.getId() + "-" + System.currentTimeMillis());
        p.addProperty("message", message);
        p.addProperty("sub", 0);
        p.addProperty("uid", user.getId());
        p.addProperty("un", user.getUsername());
        final JsonObject json = new JsonObject();
        json.addProperty("a", "chat");
        json.add("p", p);
        // The frame carries the room slug under "s" next to the chat payload.
        json.addProperty("s", roomState.getMeta().getSlug());

        // The object is wrapped in a one-element JSON array before it goes to injectFakeMessage
        // instead of send.
        PlugDJInstance.getInstance().getWebSocket().injectFakeMessage("[" + PlugDJ.gson.toJson(json) + "]");
    }

    /**
     * Creates user menu, to perform some actions against/with the user.
     *
     * @param user The user clicked upon.
     */
    public void showUserMenu(PDJRoomUser user) {
        // Does nothing for a null user or when the clicked user is the viewer. Guests get the
        // guest dialog, and everyone else gets a list of translated item strings whose order
        // follows the checks below.
        final PlugDJ client = PlugDJInstance.getInstance();
        final PDJRoomState state = PlugDJInstance.getInstance().getRoomManager().getRoomState();
        // The viewer's room entry supplies the role, global role and permissions used in every
        // check below.
        final PDJRoomUser meModel = state.getUser(client.getMe().getId());

        //If user exists. and the clicked user is not the same as me.
        if (user != null && meModel.getId() != user.getId()) {
            // A user who appears in chat may have left; such a user gets no mention, skip, mute,
            // ignore or wait list items.
            final boolean inRoom = (state.getUser(user.getId()) != null);

            //User is a guest. Show a GuestDialog to guest users.
            if (client.getMe().isGuest()) {
                getPdjActivity().showGuestDialog(communitySection.GUEST_DIALOG_USERMENU_TEXT, "Community: Trigger - User Rollover");
            } else {
                // The callback dispatches by comparing the tapped text to these same strings
                // case-insensitively, so two items whose translations match would both go to the
                // first matching branch.
                final List<CharSequence> items = new ArrayList<>();

                //If the user is in the room, add mention option.
                if (inRoom)
                    items.add(communitySection.USERMENU_DIALOG_MENTION_ITEM);
                items.add(communitySection.USERMENU_DIALOG_ADD_FRIEND_ITEM);
                items.add(communitySection.USERMENU_DIALOG_PRIFLE_ITEM);

                //If user has permissions to skip users.
                if (meModel.getRole().getPermissions().forceSkip || meModel.getGRole().getId() >= PDJGlobalRole.BRAND_AMBASSADOR.getId()) {
                    //Add a skip option if user is currently on the decks and with same id as clicked user.
                    if (user.getId() == state.getBooth().getCurrentDJ() && inRoom)
                        items.add(communitySection.USERMENU_DIALOG_SKIP_ITEM);
                }

                //Allow change user role if user has a higher role than the other, or if global role is bassador or admin.
                //Also check if user has certain role permissions and if the clicked "user" has higher role.
                if ((meModel.getRole().getId() > user.getRole().getId() && meModel.getRole().getId() >= PDJRoomRole.MANAGER.getId())
                        || (meModel.getGRole().getId() >= PDJGlobalRole.BRAND_AMBASSADOR.getId() && user.getRole().getId() <= PDJRoomRole.BOUNCER.getId())
                        || (meModel.getGRole() == PDJGlobalRole.ADMIN)
                        ) {
                    // Change role is offered when the viewer's room role outranks the target's and
                    // is at least manager, when the viewer's global role is at least brand
                    // ambassador and the target's room role is bouncer or lower, or when the
                    // viewer is a global admin.
                    items.add(communitySection.USERMENU_DIALOG_CHANGE_ROLE_ITEM);
                }

                //Allow user to ban if the user has correct permssions and "me" has a higher role than the clicked "user"
                if ((meModel.getRole().getPermissions().banPeople && meModel.getRole().getId() > user.getRole().getId() && user.getGRole() == PDJGlobalRole.NONE) //Normal ban option. 1
                        || meModel.getGRole().getId() >= PDJGlobalRole.SITE_MODERATOR.getId()) { //Allow global check. 2
                    // Ban and booth ban are always added together, either when the viewer has
                    // banPeople, outranks the target's room role and the target has no global
                    // role, or when the viewer's global role is site moderator or above, whatever
                    // the target's rank.
                    items.add(communitySection.USERMENU_DIALOG_BAN_ITEM);
                    items.add(communitySection.USERMENU_DIALOG_BOOTH_BAN_ITEM);
                }

                //Allow user to mute the clicked user.
                if (((meModel.getRole().getPermissions().banPeople && user.getRole().getId() == 0) || meModel.getGRole().getId() >= PDJGlobalRole.SITE_MODERATOR.getId() && user.getRole().getId() == 0)
                        && !PlugDJInstance.getInstance().getRoomManager().isMuted(user) //Only allow muting user if actually has the correct permissions. Make sure user is not already muted.
                        && inRoom) {
                    // Java gives && precedence over ||, so the first group reads as (banPeople and
                    // target role 0) or (site moderator+ and target role 0); the target must also
                    // not be muted already and must be in the room.
                    items.add(communitySection.USERMENU_DIALOG_MUTE_ITEM);
                }

                //Allow user to ignore
                if (inRoom)
                    items.add(communitySection.USERMENU_DIALOG_IGNORE_ITEM);
                // An ignored user always gets Unignore, even when out of the room; there Ignore
                // was never added, so the remove call finds nothing to remove.
                if (client.getChatManager().isIgnored(user.getId())) {
                    items.remove(communitySection.USERMENU_DIALOG_IGNORE_ITEM);
                    items.add(communitySection.USERMENU_DIALOG_UNIGNORE_ITEM);
                }
                //Hide the friend option if already friends.
                if (client.getMediaManager().isFriend(user.getId())) {
                    // Friends lose the add-friend item; the remove is by value, so it matches the
                    // same translated string that was added.
                    items.remove(communitySection.USERMENU_DIALOG_ADD_FRIEND_ITEM);
                }

                //Allow staff to add or remove users to waitlist if staff has permission to move the DJ's.
                if (inRoom && ((meModel.getRole().getId() > PDJRoomRole.BOUNCER.getId()) || (meModel.getGRole().getId() >= PDJGlobalRole.BRAND_AMBASSADOR.getId()))) {
                    // Needs a room role above bouncer or a global role of brand ambassador or
                    // higher. A user who is neither on the wait list nor the current DJ gets Add,
                    // and everyone else, the current DJ included, gets Remove.
                    if ((state.getBooth().isOnWaitList(user.getId()) == false && state.getBooth().getCurrentDJ() != user.getId())) {
                        items.add(communitySection.USERMENU_DIALOG_ADD_TO_WAITLIST_ITEM);
                    } else {
                        items.add(communitySection.USERMENU_DIALOG_REMOVE_FROM_WAITLIST_ITEM);
                    }
                }

                new MaterialDialog.Builder(getContext())
                        .negativeText(communitySection.USERMENU_DIALOG_NEGATIVE)
                        .title(user.getUsername())
                        .items(items.toArray(new CharSequence[0]))
                        .itemsCallback((dialog, itemView, position, text) -> {
                            // The tapped item's text is all the callback uses to choose an action;
                            // position is ignored.
                            final String itemText = text.toString();

                            if (itemText.equalsIgnoreCase(communitySection.USERMENU_DIALOG_ADD_FRIEND_ITEM)) {
                                PlugDJInstance.getInstance().getMediaManager().unfriendUser(user);
                                //Tracker
                                PlugDJApplication application = (PlugDJApplication) getActivity().getApplication();
                                Tracker tracker = application.getTracker();
                                tracker.send(new HitBuilders.EventBuilder()
                                        .setCategory("User Rollover")
                                        .setAction("Friend Request")
                                        .setLabel("Sent")
                                        .build());

                                // An extra analytics event is sent only when the activity was
                                // launched with the matching push-notification action; missing
                                // extras or a missing action compare as no match.
                                Bundle extr = getActivity().getIntent().getExtras();

                                if (extr != null && extr.getString("action", "").equalsIgnoreCase("Day 4/X - Make Friends!")) {
                                    PlugDJ.logInfo("Sent friend request (from push notification)");
                                    tracker.send(new HitBuilders.EventBuilder()
                                            .setCategory("Push Notification (Day)")
                                            .setAction("Day 4/X - Make Friends!")
                                            .setLabel("Sent Friend Request")
                                            .build());
                                }
                            } else if (itemText.equalsIgnoreCase(communitySection.USERMENU_DIALOG_IGNORE_ITEM)) {
                                PlugDJInstance.getInstance().getChatManager().ignoreUser(user);
                            } else if (itemText.equalsIgnoreCase(communitySection.USERMENU_DIALOG_UNIGNORE_ITEM)) {
                                PlugDJInstance.getInstance().getChatManager().unignoreUser(user.getId());
                            } else if (itemText.equalsIgnoreCase(communitySection.USERMENU_DIALOG_MENTION_ITEM)) {
                                // Appends " @name", trims, then adds a single trailing space: an
                                // empty field with user bob gives "@bob ", and "hi" gives "hi @bob
                                // ". The cursor then moves to the end.
                                messageEdit.setText((new TextBuilder(messageEdit.getText().toString()).append(" @").append(user.getUsername()).append(" ").toString().trim() + " "));
                                messageEdit.setSelection(messageEdit.getText().length());

                                ((CommunityActivity) getPdjActivity()).setupWindowInsets();
                                showKeyboard();
                            } else if (itemText.equalsIgnoreCase(communitySection.USERMENU_DIALOG_PRIFLE_ITEM)) {
                                // Initialize a new Intent
                                Intent intent = new Intent(getActivity(), ProfileActivity.class);

                                //Set the needed extras before passing to next activity.
                                Bundle extras = new Bundle();
                                // ProfileActivity receives the clicked user's id under the "id"
                                // extra.
                                extras.putInt("id", user.getId());
                                intent.putExtras(extras);

                                //Start the created intent.
                                startActivity(intent);

                                //Tracker
                                PlugDJApplication application = (PlugDJApplication) getActivity().getApplication();
                                Tracker tracker = application.getTracker();
                                tracker.send(new HitBuilders.EventBuilder()
                                        .setCategory("User Rollover")
                                        .setAction("Profile")
                                        .setLabel("View")
                                        .build());
                            } else if (itemText.equalsIgnoreCase(communitySection.USERMENU_DIALOG_CHANGE_ROLE_ITEM)) {
                                final RolePermissionsDialog rolePermissionDialog = new RolePermissionsDialog();

                                //Pass the needed arguments to the fragment.
                                Bundle b = new Bundle();
                                // Each moderation dialog receives the user serialized to JSON
                                // under "u" and is shown with this fragment's child manager under
                                // its own tag.
                                b.putString("u", user.toJson());
                                rolePermissionDialog.setArguments(b);

                                rolePermissionDialog.show(getChildFragmentManager(), "COMMUNITY_PERMISSION_FRAGMENT");
                            } else if (itemText.equalsIgnoreCase(communitySection.USERMENU_DIALOG_BAN_ITEM)) {
                                final BanUserDialogFragment banUserDialog = new BanUserDialogFragment();

                                //Pass the needed arguments to the fragment.
                                Bundle b = new Bundle();
                                b.putString("u", user.toJson());
                                banUserDialog.setArguments(b);

                                banUserDialog.show(getChildFragmentManager(), "COMMUNITY_BAN_FRAGMENT");
                            } else if (itemText.equalsIgnoreCase(communitySection.USERMENU_DIALOG_BOOTH_BAN_ITEM)) {
                                final BoothBanDialog boothBanDialog = new BoothBanDialog();

                                //Pass the needed arguments to the fragment.
                                Bundle b = new Bundle();
                                b.putString("u", user.toJson());
                                boothBanDialog.setArguments(b);
                                boothBanDialog.show(getChildFragmentManager(), "COMMUNITY_BOOTH_BAN_FRAGMENT");
                            } else if (itemText.equalsIgnoreCase(communitySection.USERMENU_DIALOG_MUTE_ITEM)) {
                                final MuteUserDialogFragment muteUserDialog = new MuteUserDialogFragment();

                                //Pass the needed arguments to the fragment.
                                Bundle b = new Bundle();
                                b.putString("u", user.toJson());
                                muteUserDialog.setArguments(b);
                                muteUserDialog.show(getChildFragmentManager(), "COMMUNITY_MUTE_FRAGMENT");

                            } else if (itemText.equalsIgnoreCase(communitySection.USERMENU_DIALOG_SKIP_ITEM)) {
                                //Tracker
                                PlugDJApplication application = (PlugDJApplication) getActivity().getApplication();
                                // Choosing skip only sends analytics and opens a confirmation; the
                                // vote happens in showForceSkipDialog with the playback that was
                                // read when the menu was built.
                                Tracker tracker = application.getTracker();
                                tracker.send(new HitBuilders.EventBuilder()
                                        .setCategory("Moderation")
                                        .setAction("Song")
                                        .setLabel("Skip")
                                        .build());

                                //Show a dialog before force skipping with current song.
                                showForceSkipDialog(user, state.getPlayback());
                            } else if (itemText.equalsIgnoreCase(communitySection.USERMENU_DIALOG_ADD_TO_WAITLIST_ITEM)) {
                                //Add user to the booth waitlist.
                                client.getRoomManager().clearRole(user);

                                //Tracker
                                PlugDJApplication application = (PlugDJApplication) getActivity().getApplication();
                                Tracker tracker = application.getTracker();
                                tracker.send(new HitBuilders.EventBuilder()
                                        .setCategory("Moderation")
                                        .setAction("Wait List")
                                        .setLabel("Add User")
                                        .build());
                            } else if (itemText.equalsIgnoreCase(communitySection.USERMENU_DIALOG_REMOVE_FROM_WAITLIST_ITEM)) {
                                //Remove user from booth waitlist.
                                client.getRoomManager().removeUserFromWaitlist(user);

                                //Tracker
                                PlugDJApplication application = (PlugDJApplication) getActivity().getApplication();
                                Tracker tracker = application.getTracker();
                                tracker.send(new HitBuilders.EventBuilder()
                                        .setCategory("Moderation")
                                        .setAction("Wait List")
                                        .setLabel("Remove User")
                                        .build());
                            }
                        })
                        .build().show();
            }
        }
    }

    private void showKeyboard() {
        if (messageEdit != null) {
            InputMethodManager mgr = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            // Asks the input method to toggle the soft keyboard and then focuses the field;
            // nothing happens if the field was never set.
            mgr.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);

            messageEdit.requestFocus();
        }
    }

    /**
     * Called when user clicks on the chatview. This is registered in {@link ChatAdapter}.
     */
    private void onUserClicked(RecyclerView.ViewHolder view, PDJRoomUser user, int position) {
        // Only the user is used; the holder and position the adapter passes in are ignored.
        showUserMenu(user);
    }

    /**
     * Shows the dialog to confirm force skip.
     */
    public void showForceSkipDialog(PDJRoomUser me, PDJPlayback playback) {
        // me is the clicked user passed from showUserMenu; confirming calls vote with that user
        // and the captured playback, and the neutral button just dismisses.
        new MaterialDialog.Builder(getContext())
                .title(communitySection.FORCE_SKIP_DIALOG_TITLE)
                .content(communitySection.FORCE_SKIP_DIALOG_CONTENT)
                .positiveText(communitySection.FORCE_SKIP_DIALOG_SKIP)
                .neutralText(communitySection.FORCE_SKIP_DIALOG_CANCEL)
                .onPositive((dialog, which) -> PlugDJInstance.getInstance().getRoomManager().vote(me, playback))
                .show();
    }

    /**
     * Hide the keyboard (if visible). In order to avoid issue when pausing with "keyboard visible".
     */
    public void clear() {
        if (messageEdit != null) {
            // Hiding uses the field's window token, so it works whichever view has focus in that
            // window.
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(messageEdit.getWindowToken(), 0);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Only logs; both subscriptions stay registered until onDestroy.
        PlugDJ.logInfo("dv");
    }

    /**
     * Unregister from connections when fragment is destroyed.
     */
    @Override
    public void onDestroy() {
        // Both subscriptions end here, so handlers stay registered between onDestroyView and
        // onDestroy.
        super.onDestroy();

        if (PlugDJInstance.getInstance() != null) {
            // Skipped when the instance is gone, which also leaves the registered flag unchanged.
            PlugDJInstance.getInstance().getConnectionManager().unregister(this);
            unregisterBusEvents();
        }
    }

    /**
     * Make sure to always register when resuming the fragment.
     */
    @Override
    public void onResume() {
        //Register when fragment is being resumed. e.g. after mini player is maximized.
        registerBusEvents();

        // Registration comes before super.onResume; the registered flag makes it a no-op when
        // onCreateView has already subscribed.
        super.onResume();
    }

    @Override
    public void onPause() {
        //Remove keyboard. Just to make sure the keyboard is never visible when app is sent to background or screen is turned off.
        clear();

        // The keyboard is hidden before pausing, so it is never left open when the app goes to the
        // background.
        super.onPause();
    }

    /**
     * Register this fragment to {@link PlugDJ}.
     */
    public void registerBusEvents() {
        // The flag is set only after a real registration, so a call made while the instance is
        // null is retried on the next resume.
        if (registered == false && PlugDJInstance.getInstance() != null) {
            PlugDJInstance.getInstance().getSessionManager().register(this, AdvanceEvent.class,
                    ChatDeleteEvent.class,
                    ChatEvent.class,
                    SkipEvent.class,
                    ModStaffEvent.class,
                    ModSkipEvent.class,
                    PlugMaintenanceAlertEvent.class,
                    PlugMessageEvent.class,
                    ModWaitListBanEvent.class,
                    ModBanEvent.class,
                    ModWaitListBanEvent.class,
                    ModMuteEvent.class,
                    ModMoveDJEvent.class,
                    ModAddDJEvent.class,
                    ModRemoveDJEvent.class,
                    RoomNameUpdateEvent.class
            );

            // These socket events are delivered to the EventHandler overload of onAppEvent.
            this.registered = true;
        }
    }

    /**
     * Unregister from {@link PlugDJ} fragment events.
     */
    public void unregisterBusEvents() {
        if (PlugDJInstance.getInstance() != null) {
            PlugDJInstance.getInstance().getSessionManager().unregister(this);

            // Cleared only when the instance exists, so the next registerBusEvents subscribes
            // again.
            this.registered = false;
        }
    }

    @Override
    public void onAppEvent(PlugDJ client, EventHandler eventType, PDJRoomState roomState, Object event) {
        // Events that arrive without a room state are ignored entirely.
        if (roomState != null) {
            //Updating title
            if (eventType instanceof RoomNameUpdateEvent) {
                getPdjActivity().setTitle(roomState.getMeta().getName());
            }

            //Update title
            if (eventType instanceof AdvanceEvent || eventType == null) {
                // A null eventType is handled like an advance and refreshes the title from the
                // room metadata.
                getActivity().setTitle(roomState.getMeta().getName());

                //Tracker - If user just played from a notification (tab).
                if (roomState.getPlayback().getMedia() != null) {
                    if (client.getMe().getId() == roomState.getBooth().getCurrentDJ()) {
                        final Bundle extr = getPdjActivity().getIntent().getExtras();

                        if (extr != null && extr.getString("action", "").equalsIgnoreCase("Day 3 - Start DJ'ing")) {
                            PlugDJ.logInfo("Played song from notification!");

                            //Tracker for push notificaton
                            getPdjActivity().getPdjApplication().getTracker().send(new HitBuilders.EventBuilder()
                                    .setCategory("Push Notification (Day)")
                                    .setAction("Day 3 - Start DJ'ing")
                                    .setLabel("Song Played")
                                    .build());
                        }
                    }
                }
            }

            //If someone gets banned from joining waitlist
            if (eventType instanceof ModWaitListBanEvent) {
                // For this event type the event argument is the ban payload.
                final ModWaitListBanEvent.WaitListBan ban = (ModWaitListBanEvent.WaitListBan) event;

                // Only the banned user sees the dialog; bans on anyone else are ignored here.
                if (PlugDJInstance.getInstance().getMe().getId() == ban.getTargetId()) {
                    String banTypeText = "";

                    // Maps the duration to its translated text (SHORT to the 15-minute text,
                    // MEDIUM to one hour, LONG to one day, FOREVER to forever); any other value
                    // leaves the empty string.
                    switch (ban.getDuration()) {
                        case SHORT:
                            banTypeText = communitySection.WAITLIST_BANNED_DURATION_15MIN;
                            break;
                        case MEDIUM:
                            banTypeText = communitySection.WAITLIST_BANNED_DURATION_ONE_HOUR;
                            break;
                        case LONG:
                            banTypeText = communitySection.WAITLIST_BANNED_DURATION_ONE_DAY;
                            break;
                        case FOREVER:
                            banTypeText = communitySection.WAITLIST_BANNED_DURATION_FOREVER;
                            break;
                    }

                    // Fills both placeholders: a MEDIUM ban puts the moderator's name into
                    // %modName% and the one-hour text into %duration%.
                    final String text = communitySection.WAITLIST_BANNED_DIALOG_EVENT_TEXT
                            .replace("%modName%", ban.getMod())
                            .replace("%duration%", banTypeText);

                    new MaterialDialog.Builder(getContext())
                            .title(communitySection.WAITLIST_BANNED_DIALOG_TITLE)
                            .content(text)
                            .positiveText(communitySection.WAITLIST_BANNED_DIALOG_POSITIVE_BUTTON)
                            .build()
                            .show();
                }
            }
        }
    }

    @Override
    public void onPictureInPictureModeChanged(boolean isPictureInPicture) {
        // In picture-in-picture only the player stays visible; the chat list and the message field
        // are hidden and shown again on exit.
        if (isPictureInPicture == true) {
            chatRecyclerView.setVisibility(View.GONE);
            messageEdit.setVisibility(View.GONE);
        } else {
            chatRecyclerView.setVisibility(View.VISIBLE);
            messageEdit.setVisibility(View.VISIBLE);
        }

        // The super call comes after the visibility changes.
        super.onPictureInPictureModeChanged(isPictureInPicture);
    }

    /**
     * Scroll to the end if near the last chat message.
     */
    private void scrollIfNearBottom() {
        //If chat RecyclerView is not null.
        if (chatRecyclerView != null) {
            // With no visible item the position is RecyclerView.NO_POSITION (-1), which makes the
            // gap larger by one.
            int pos = chatLayoutManager.findLastVisibleItemPosition();
            int itemCount = chatAdapter.getItemCount();

            // Near the end means within 5: with 100 items and 95 last visible, 100 - 95 = 5
            // scrolls; with 94 visible the gap is 6 and the list stays put while the user reads
            // older messages.
            if (itemCount - pos <= 5) {
                PlugDJ.logDebug("should scroll");

                chatRecyclerView.scrollToPosition(chatAdapter.getItemCount() - 1);
            }
        }
    }

    @Override
    public void onAppEvent(PlugDJ client, AppEvent type, Object event) {
        // A new message is appended, and the list follows it only if the user was already near the
        // bottom.
        if (type instanceof ChatAddedEvent) {
            final ChatAddedEvent e = (ChatAddedEvent) type;
            chatAdapter.addMessage(e.getChat());

            //scroll to end if user is near end of the chat list.
            scrollIfNearBottom();
        } else if (type instanceof ChatHistoryEvent) {
            final ChatHistoryEvent e = (ChatHistoryEvent) type;
            // History rows are added using the event's count, and the scroll is posted so it
            // measures after the new rows are laid out.
            chatAdapter.appendChatItems(e.getCount(), e.getMessages());

            //Show last item in the chat (after updating chat list to new items).
            chatRecyclerView.post(() -> scrollIfNearBottom());
        } else if (type instanceof TextEvent) {
            final TextEvent e = (TextEvent) type;
            // The event's text is a chat cid, and every message with that cid is removed.
            chatAdapter.removeMessagesByCid(e.getText());
        } else if (type instanceof RoomStateEvent) {
            //Trigger walkthrough (if not already triggered)
            showWalkthrough();

            // A fresh room state also jumps the list to the newest message, after the walkthrough
            // check.
            scrollToBottom();
        } else if (type instanceof UserIgnoredEvent) {
            final UserIgnoredEvent event2 = (UserIgnoredEvent) type;
            // The toast text is the translation with %username% replaced by the ignored user's
            // name.
            final String startedIgnoring = communitySection.STARTED_IGNORING_TOAST.replace("%username%", event2.getUser().getUsername());
            Toast.makeText(getContext(), startedIgnoring, Toast.LENGTH_SHORT).show();
        } else if (type instanceof UserUnignoredEvent) {
            //Make a toast with the username who you've stopped ignoring.
            final UserUnignoredEvent ignoredEvent = (UserUnignoredEvent) type;
            final String stoppedIgnoring = communitySection.STOPED_IGNORING_TOAST.replace("%username%", ignoredEvent.getIgnoredUser().getUsername());
            Toast.makeText(getContext(), stoppedIgnoring, Toast.LENGTH_SHORT).show();
        } else if (type instanceof IgnoredUserEvent) {
            final IgnoredUserEvent e = (IgnoredUserEvent) type;
            // For IgnoredUserEvent the event argument is the Exception from a failed unignore, and
            // its message is appended to the toast.
            final Exception ex = (Exception) event;
            Toast.makeText(getContext(), "Something went wrong! Cannot stop ignoring " + e.getUser().getUsername() + "!\n" + ex.getMessage(), Toast.LENGTH_SHORT).show();
        } else if (type instanceof UserEvent) {
            final UserEvent e = (UserEvent) type;
            final Exception ex = (Exception) event;
            // UserEvent reports a failed ignore the same way, with the exception taken from the
            // event argument.
            Toast.makeText(getContext(), "Something went wrong! Cannot start ignoring " + e.getUser().getUsername() + "!\n" + ex.getMessage(), Toast.LENGTH_SHORT).show();
        } else if (type instanceof SettingUpdateEvent) {  //Settings update.
            // Only boolean settings are handled; other value types fall through untouched.
            if (((SettingUpdateEvent) type).getValue() instanceof Boolean) {
                final SettingUpdateEvent update = (SettingUpdateEvent) type;

                // Chat image display is applied to existing rows by rebinding them all.
                if (update.getSettingName().equalsIgnoreCase("CHAT_IMAGES")) {
                    chatAdapter.notifyDataSetChanged();
                } else if (update.getSettingName().equalsIgnoreCase("VIDEO_STREAM")) {
                    //If the video stream should be disabled.
                    if (!((Boolean) update.getValue())) {
                        // Turning the video stream off only hides the player view and leaves
                        // playback running.
                        if (playerFragment.getView() != null)
                            playerFragment.getView().setVisibility(View.GONE);
                    } else { //If the video stream should be enabled again.
                        // Turning it back on replays the room's current playback before showing
                        // the view; if the player is null the view stays hidden.
                        if (playerFragment.getPlayer() != null) {
                            final RoomManager manager = PlugDJInstance.getInstance().getRoomManager();
                            //Play media first in order to set the correct playback data to the video-stream.
                            playerFragment.getPlayer().play(manager.getRoomState().getPlayback());
                            playerFragment.getView().setVisibility(View.VISIBLE);
                        }
                    }
                } else if (update.getSettingName().equalsIgnoreCase("AVATAR_MODE")) {
                    // A layout mode change restarts the activity with its own intent, so
                    // onCreateView runs again and reads the new layout config.
                    Intent intent = getActivity().getIntent();

                    getActivity().finish();
                    getContext().startActivity(intent);
                }
            }
        } else if (type instanceof EmptyEventH) {
            // EmptyEventH rebinds every chat row.
            chatAdapter.notifyDataSetChanged();
        } else if (type instanceof FeedbackRequestEvent && getView() != null) {
            // Checked against getView() so a request that arrives without a view does nothing.
            getPdjActivity().showFeedbackIfNeeded((PDJFeedbackView) getView().findViewById(R.id.pdjFeedbackView));
        } else if (type instanceof StringPairEvent) {
            // StringPairEvent clears the whole chat list.
            if (chatAdapter != null)
                chatAdapter.clearMessages();
        } else if (type instanceof CastSessionEndedEvent) {
            // The cast player follows the cast session: it is removed when the session ends and
            // attached again on EmptyEvent.
            hideChromecastFragment();
        } else if (type instanceof EmptyEvent) {
            showChromecastFragment();
        }
    }

    @Override
    public void onHide() {
        // onHide and onShow mirror each other: the overlay's visibility and the player's
        // start/stop change together.
        if (chatOverlay != null)
            chatOverlay.setVisibility(View.GONE);

        // The player is paused along with hiding the overlay; onShow reverses both.
        if (playerFragment != null)
            playerFragment.onHide();
    }

    @Override
    public void onShow() {
        if (chatOverlay != null)
            chatOverlay.setVisibility(View.VISIBLE);

        if (playerFragment != null)
            playerFragment.onShow();
    }

    @Override
    public void accept(Context context) {
        // Passes the context to every direct child that implements ContextConsumer; nested
        // children are reached only if those children forward it.
        for (Fragment fragment : getChildFragmentManager().getFragments()) {
            if (fragment instanceof ContextConsumer)
                ((ContextConsumer) fragment).accept(context);
        }
    }
}
