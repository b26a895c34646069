package com.evnelix.plugdj.ui.fragments.friends;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.analytics.HitBuilders;
import com.evnelix.plugdj.PlugDJ;
import com.evnelix.plugdj.PlugDJApplication;
import com.evnelix.plugdj.R;
import com.evnelix.plugdj.api.model.PDJFriendUser;
import com.evnelix.plugdj.api.translation.PDJFriendsSection;
import com.evnelix.plugdj.PlugDJInstance;
import com.evnelix.plugdj.manager.FriendManager;
import com.evnelix.plugdj.service.task.FriendInvitesTask;
import com.evnelix.plugdj.ui.ProfileActivity;
import com.evnelix.plugdj.ui.adapters.FriendsAdapter;
import com.evnelix.plugdj.utils.Utils;

import java.util.List;

/**
 * Grid of the user's friends, or of the friends matching a search query, with a text shown when
 * the list is empty.
 */
public class FriendsListFragment extends Fragment {

    private PlugDJ plugDJ;
    private FriendManager friendManager;

    private TextView noFriendsText;

    private RecyclerView friendsRecycler;
    private GridLayoutManager layoutManager;

    private String searchQuery;

    private int columnCount;

    private PDJFriendsSection friendsSection;

    /**
     * Constructor of the friends list fragment.
     */
    public FriendsListFragment() {
        friendsSection = PlugDJApplication.getTranslation().getFriends();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // When the activity is finishing, no view is built and the fields below stay unset.
        if (getActivity().isFinishing()) {
            return null;
        }

        // If there is no saved state, the creation arguments are read instead, so the "query" key
        // works both for a new fragment and for a restored one.
        if (savedInstanceState == null) {
            savedInstanceState = getArguments();
        }

        if (savedInstanceState != null) {
            searchQuery = savedInstanceState.getString("query");
        }

        plugDJ = PlugDJ.getInstance();
        friendManager = plugDJ.getMediaManager();

        View rootView = inflater.inflate(R.layout.fragment_friends_list, container, false);

        friendsRecycler = (RecyclerView) rootView.findViewById(R.id.friends_rv);
        noFriendsText = (TextView) rootView.findViewById(R.id.noFriends_tv);

        friendsRecycler.setLayoutManager(layoutManager = new GridLayoutManager(getActivity(), columnCount = Utils.getColumnCount(getContext(), 360)));

        List<PDJFriendUser> friendUsers;

        // A null query lists every friend. An empty but non-null query still goes through
        // searchFriends.
        if (searchQuery == null) {
            friendUsers = friendManager.getFriends();
        } else {
            friendUsers = friendManager.searchFriends(searchQuery);
        }

        friendsRecycler.setAdapter(new FriendsAdapter(friendUsers, (holder, user, position) -> onFriendAction(holder, user, position)));

        if (friendUsers.isEmpty()) {
            // The no-results text replaces %query% with the query. With no query, or an empty one,
            // the layout's own text is kept.
            if (searchQuery != null && searchQuery.length() > 0) {
                noFriendsText.setText(friendsSection.FRIEND_SEARCH_NO_RESULTS.replace("%query%", searchQuery));
            }

            noFriendsText.setVisibility(View.VISIBLE);
        }

        return rootView;
    }

    /**
     * position is the action index from the adapter. 0 opens the profile; any other value asks for
     * confirmation to remove the friend.
     */
    private void onFriendAction(RecyclerView.ViewHolder h, PDJFriendUser user, int position) {
        if (position == 0) {
            Intent profileIntent = new Intent(getActivity(), ProfileActivity.class);
            Bundle b = new Bundle();
            b.putInt("id", user.getId());
            profileIntent.putExtras(b);

            ((PlugDJApplication) getActivity().getApplication()).getTracker().send(new HitBuilders.EventBuilder()
                    .setCategory("Manage Friends")
                    .setAction("User Profile")
                    .setLabel("View")
                    .build());

            startActivity(profileIntent);
        } else {
            // Ask for confirmation before removing the friend
            new MaterialDialog.Builder(getContext())
                    .neutralText(friendsSection.FRIEND_REMOVAL_DIALOG_NEUTRAL)
                    .positiveText(friendsSection.FRIEND_REMOVAL_DIALOG_POSITIVE)
                    .content(friendsSection.FRIEND_REMOVAL_DIALOG_TEXT.replace("%username%", user.getUsername()))
                    .title(friendsSection.FRIEND_REMOVAL_DIALOG_TITLE)
                    .onPositive((dialog, which) -> {
                        // The hidden request for this user id is cleared before the friend is
                        // removed.
                        FriendInvitesTask.INSTANCE.removeHiddenRequest((PlugDJInstance) plugDJ, String.valueOf(user.getId()));
                        plugDJ.getMediaManager().removeFriend(user);

                        ((PlugDJApplication) getActivity().getApplication()).getTracker().send(new HitBuilders.EventBuilder()
                                .setCategory("Manage Friends")
                                .setAction("Friend")
                                .setLabel("Remove")
                                .build());
                    })
                    .build()
                    .show();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Stored under the same "query" key that onCreateView reads back. A null query is saved as
        // null, which again means all friends.
        outState.putString("query", searchQuery);
        super.onSaveInstanceState(outState);
    }
}
