/*
 * Shows the friends screen with two tabs: all friends (currentTab 1) and friend requests
 * (currentTab 2). showFragment places the matching child fragment in content_frame. The tab is
 * read from saved state or arguments under key "v" and written back in onSaveInstanceState. Typing
 * in the search field rebuilds the friends list with the text as its "query" argument, and
 * onResume reloads the current tab the same way. App events registered in onCreateView refresh the
 * friend counter, the list, the invites list or the feedback view. They are ignored from
 * onSaveInstanceState until the next onResume.
 */
package com.evnelix.plugdj.ui.fragments.friends;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.WindowInsetsCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders.EventBuilder;
import com.google.android.gms.analytics.Tracker;
import com.evnelix.plugdj.PlugDJ;
import com.evnelix.plugdj.PlugDJApplication;
import com.evnelix.plugdj.PlugDJInstance;
import com.evnelix.plugdj.R;
import com.evnelix.plugdj.api.appevents.AppEvent;
import com.evnelix.plugdj.api.appevents.EmptyEventE;
import com.evnelix.plugdj.api.appevents.FeedbackRequestEvent;
import com.evnelix.plugdj.api.appevents.FriendsUpdatedEvent;
import com.evnelix.plugdj.manager.AppEventManager;
import com.evnelix.plugdj.service.task.FriendInvitesTask;
import com.evnelix.plugdj.service.task.FriendRequestActionTask;
import com.evnelix.plugdj.ui.fragments.BaseFragment;
import com.evnelix.plugdj.ui.views.PDJFeedbackView;
import com.evnelix.plugdj.ui.views.PlugButton;

public class FriendsFragment extends BaseFragment implements AppEventManager.AppEventListener {

    /**
     * Shows the friend count against 350, e.g. 12 friends gives "12/350"; set on creation and on
     * each FriendsUpdatedEvent.
     */
    private TextView counterText;

    /**
     * 1 means all friends and 2 means requests. For any other value onCreateView shows no child,
     * while reloadCurrentTab treats it as requests.
     */
    private int currentTab = 1;
    private PlugButton allFriendsButton;
    private PlugButton requestsButton;
    private AutoCompleteTextView searchField;
    /**
     * Last child passed to showFragment; onAppEvent uses it to refresh the invites list in place.
     */
    private Fragment currentFragment;
    private View searchCounterView;
    private PlugDJ plugDJ;
    /**
     * Set in onSaveInstanceState and cleared in onResume. While it is true, onAppEvent returns at
     * once and commits no fragment transaction, which commit() would reject with
     * IllegalStateException after state is saved.
     */
    private boolean stateSaved = false;

    @Override
    public void applyWindowInsets(WindowInsetsCompat windowInsets) {
        // Bottom padding equals the stable bottom inset, so the content stays above the system bar
        // at the bottom.
        getView().setPadding(0, 0, 0, windowInsets.getStableInsetBottom());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A finishing activity gets no view and nothing is registered, which leaves plugDJ null
        // for onDestroy.
        if (getActivity().isFinishing()) return null;

        plugDJ = PlugDJ.getInstance();

        View rootView = inflater.inflate(R.layout.fragment_friends_full, container, false);
        getPdjActivity().showFeedbackIfNeeded(((PDJFeedbackView) rootView.findViewById(R.id.pdjFeedbackView)));


        // Saved state takes priority so the tab the user left is restored; otherwise the caller's
        // "v" argument is used, with tab 1 as default.
        Bundle b = savedInstanceState == null ? getArguments() : savedInstanceState;


        currentTab = b.getInt("v", 1);
        allFriendsButton = ((PlugButton) rootView.findViewById(R.id.all_friends_btn));
        requestsButton = ((PlugButton) rootView.findViewById(R.id.friends_requests_btn));


        searchField = ((AutoCompleteTextView) rootView.findViewById(R.id.search_et));

        counterText = ((TextView) rootView.findViewById(R.id.friends_counter_tv));
        counterText.setText(plugDJ.getMediaManager().getFriends().size() + "/350");

        searchCounterView = rootView.findViewById(R.id.search_counter_view);

        searchField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Fires on every edit, including the clears done by the tab buttons. On tab 1 each
                // change commits a new list filtered by the full text; on tab 2 only the analytics
                // event is sent.
                Bundle args = new Bundle();
                args.putString("query", s.toString());

                if (currentTab == 1) {
                    FriendsListFragment friendsListFragment = new FriendsListFragment();
                    friendsListFragment.setArguments(args);
                    showFragment(friendsListFragment, "ALL_FRIENDS_FRAGMENT");
                }


                PlugDJApplication app = (PlugDJApplication) getActivity().getApplication();
                Tracker mTracker = app.getTracker();

                EventBuilder eventBuilder = new EventBuilder()
                        .setCategory("Manage Friends")
                        .setAction("Friend")
                        .setLabel("Search");

                mTracker.send(eventBuilder.build());
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });


        // All-friends tab selected. If clearing the text triggers the watcher, it still sees the
        // old currentTab, so coming from tab 2 it adds no list, and the showFragment call below
        // supplies an unfiltered one.
        allFriendsButton.setOnClickListener(v -> {
            requestsButton.setTextColor(Color.parseColor("#7c818b"));
            requestsButton.setBackgroundColor(Color.parseColor("#282c35"));

            allFriendsButton.setTextColor(Color.parseColor("#FFFFFF"));
            allFriendsButton.setBackgroundResource(R.color.purple);

            searchField.setText("");
            showFragment(new FriendsListFragment(), "ALL_FRIENDS_FRAGMENT");

            searchCounterView.setVisibility(View.VISIBLE);
            currentTab = 1;

            PlugDJApplication app = (PlugDJApplication) getActivity().getApplication();
            Tracker mTracker = app.getTracker();

            EventBuilder eventBuilder = new EventBuilder()
                    .setCategory("Manage Friends")
                    .setAction("All Friends")
                    .setLabel("View");

            mTracker.send(eventBuilder.build());

        });
        // Requests tab selected. Opening it resets the new-invite count and cancels the
        // friend-request notification, since the user is now looking at the requests.
        requestsButton.setOnClickListener(v -> {
            allFriendsButton.setTextColor(Color.parseColor("#7c818b"));
            allFriendsButton.setBackgroundColor(Color.parseColor("#282c35"));

            requestsButton.setTextColor(Color.parseColor("#FFFFFF"));
            requestsButton.setBackgroundResource(R.color.purple);

            searchField.setText("");
            showFragment(new FriendInvitesFragment(), "FRIEND_REQUESTS_FRAGMENT");
            searchCounterView.setVisibility(View.GONE);
            currentTab = 2;

            FriendInvitesTask.INSTANCE.clearNewInviteCount(getContext());
            FriendRequestActionTask.INSTANCE.cancelNotification(((PlugDJInstance) plugDJ));

            PlugDJApplication app = (PlugDJApplication) getActivity().getApplication();
            Tracker mTracker = app.getTracker();

            EventBuilder eventBuilder = new EventBuilder()
                    .setCategory("Manage Friends")
                    .setAction("Friend Requests")
                    .setLabel("View");

            mTracker.send(eventBuilder.build());
        });


        // Only tab 2 restyles the buttons here; for tab 1 they keep the styling the layout gives
        // them.
        if (currentTab == 1) {
            showFragment(new FriendsListFragment(), "ALL_FRIENDS_FRAGMENT");
        } else if (currentTab == 2) {
            allFriendsButton.setTextColor(Color.parseColor("#7c818b"));
            allFriendsButton.setBackgroundColor(Color.parseColor("#282c35"));

            requestsButton.setTextColor(Color.parseColor("#FFFFFF"));
            requestsButton.setBackgroundResource(R.color.purple);
            FriendInvitesTask.INSTANCE.clearNewInviteCount(getContext());
            // Same reset as tapping the requests tab, so restoring straight into tab 2 also clears
            // the pending invite indicators.
            FriendRequestActionTask.INSTANCE.cancelNotification(((PlugDJInstance) plugDJ));


            showFragment(new FriendInvitesFragment(), "FRIEND_REQUESTS_FRAGMENT");
        }

        // All three events are handled in onAppEvent, which ignores them while stateSaved is true;
        // onDestroy unregisters them.
        plugDJ.getConnectionManager().register(this, EmptyEventE.class, FriendsUpdatedEvent.class, FeedbackRequestEvent.class);


        return rootView;
    }

    /**
     * currentFragment is set before commit, so onAppEvent always sees the most recently requested
     * child, not necessarily an attached one.
     */
    private void showFragment(Fragment fragment, String tag) {
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();

        currentFragment = fragment;

        // replace removes the children added to content_frame, so switching tabs swaps rather than
        // stacks the lists.
        transaction.replace(R.id.content_frame, fragment, tag);

        transaction.setTransition(FragmentTransaction.TRANSIT_NONE);

        transaction.commit();

    }


    @Override
    public void onAppEvent(PlugDJ plugdj, AppEvent event, Object data) {
        if (stateSaved) return;

        // Pending invites are refreshed in place, only when the requests tab is showing and its
        // fragment has a view.
        if (event instanceof EmptyEventE) {

            Bundle args = new Bundle();
            args.putString("query", searchField.getText().toString());


            if (currentTab == 2 && currentFragment instanceof FriendInvitesFragment && currentFragment.getView() != null) {
                FriendInvitesFragment friendInvitesFragment = (FriendInvitesFragment) currentFragment;
                friendInvitesFragment.refresh();
            }
        }

        // Updates the counter, then on tab 1 rebuilds the list with the current search text so the
        // filter survives the update.
        if (event instanceof FriendsUpdatedEvent) {
            counterText.setText(plugDJ.getMediaManager().getFriends().size() + "/350");

            Bundle args = new Bundle();
            args.putString("query", searchField.getText().toString());


            if (currentTab == 1) {
                FriendsListFragment friendsListFragment = new FriendsListFragment();
                friendsListFragment.setArguments(args);
                showFragment(friendsListFragment, "ALL_FRIENDS_FRAGMENT");
            }
        }

        // Rechecks the feedback view only while this fragment still has a view.
        if (event instanceof FeedbackRequestEvent && getView() != null) {
            getPdjActivity().showFeedbackIfNeeded(((PDJFeedbackView) getView().findViewById(R.id.pdjFeedbackView)));
        }
    }

    @Override
    public void onResume() {
        // Cleared before reloading so events are handled again. The reload runs on every resume,
        // including the first, so the child committed in onCreateView is replaced straight away.
        stateSaved = false;
        reloadCurrentTab();
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Same "v" key that onCreateView reads from saved state.
        outState.putInt("v", currentTab);
        stateSaved = true;
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroy() {
        // plugDJ is null when onCreateView returned early for a finishing activity.
        if (plugDJ != null) {
            plugDJ.getConnectionManager().unregister(this);
        }

        super.onDestroy();
    }

    /**
     * Rebuilds the current tab's child with the search text as "query". Any tab other than 1 is
     * treated as requests, and the invites fragment receives the query too.
     */
    private void reloadCurrentTab() {
        Bundle args = null;

        args = new Bundle();
        args.putString("query", searchField.getText().toString());

        if (currentTab == 1) {
            FriendsListFragment friendsListFragment = new FriendsListFragment();
            friendsListFragment.setArguments(args);
            showFragment(friendsListFragment, "ALL_FRIENDS_FRAGMENT");
        } else {
            FriendInvitesFragment friendInvitesFragment = new FriendInvitesFragment();
            friendInvitesFragment.setArguments(args);
            showFragment(friendInvitesFragment, "FRIEND_REQUESTS_FRAGMENT");
        }
    }
}
