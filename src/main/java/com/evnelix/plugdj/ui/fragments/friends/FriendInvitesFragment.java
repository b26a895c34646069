package com.evnelix.plugdj.ui.fragments.friends;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.evnelix.plugdj.PlugDJ;
import com.evnelix.plugdj.PlugDJApplication;
import com.evnelix.plugdj.R;
import com.evnelix.plugdj.api.model.PDJUserInvite;
import com.evnelix.plugdj.api.translation.PDJFriendsSection;
import com.evnelix.plugdj.PlugDJInstance;
import com.evnelix.plugdj.manager.FriendManager;
import com.evnelix.plugdj.service.task.FriendInvitesTask;
import com.evnelix.plugdj.ui.adapters.InvitesAdapter;
import com.evnelix.plugdj.utils.Utils;

import java.util.List;

/**
 * Grid of pending friend invites, where each invite offers actions handled by onInviteAction.
 */
public class FriendInvitesFragment extends Fragment {

    private PlugDJ plugDJ;
    private FriendManager friendManager;

    private RecyclerView friendsRecycler;
    private GridLayoutManager layoutManager;

    private TextView noInvitesText;
    private int columnCount;

    private PDJFriendsSection friendsSection;

    /**
     * Constructor of the invites fragment.
     */
    public FriendInvitesFragment() {
        friendsSection = PlugDJApplication.getTranslation().getFriends();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // When the activity is finishing, no view is built and friendsRecycler stays null.
        if (getActivity().isFinishing()) {
            return null;
        }

        plugDJ = PlugDJ.getInstance();
        friendManager = plugDJ.getMediaManager();

        View rootView = inflater.inflate(R.layout.fragment_friends_list, container, false);
        friendsRecycler = (RecyclerView) rootView.findViewById(R.id.friends_rv);
        noInvitesText = (TextView) rootView.findViewById(R.id.noFriends_tv);

        friendsRecycler.setLayoutManager(layoutManager = new GridLayoutManager(getActivity(), columnCount = Utils.getColumnCount(getContext(), 360)));

        // The adapter receives this list object. refresh only redraws from it and does not fetch
        // invites again.
        List<PDJUserInvite> invites = friendManager.getInvites();
        friendsRecycler.setAdapter(new InvitesAdapter(invites, (holder, invite, position) -> onInviteAction(holder, invite, position)));

        if (invites.isEmpty()) {
            noInvitesText.setText(friendsSection.FRIEND_NO_INVITES);
            noInvitesText.setVisibility(View.VISIBLE);
        }

        return rootView;
    }

    /**
     * Call this only after onCreateView has returned a view; otherwise friendsRecycler is null.
     */
    public void refresh() {
        friendsRecycler.getAdapter().notifyDataSetChanged();
    }

    private void onInviteAction(RecyclerView.ViewHolder holder, PDJUserInvite invite, int position) {
        // The hidden request is cleared for every action index, before any action runs, including
        // indexes other than 0 and 1.
        FriendInvitesTask.INSTANCE.removeHiddenRequest((PlugDJInstance) plugDJ, String.valueOf(invite.getId()));

        // Index 0 is tracked as Accept and index 1 as Decline. Other indexes make no manager call
        // and send no event.
        if (position == 0) {
            plugDJ.getMediaManager().unfriendUser(invite);

            ((PlugDJApplication) getActivity().getApplication()).getTracker().send(new HitBuilders.EventBuilder()
                    .setCategory("Manage Friends")
                    .setAction("Friend Request")
                    .setLabel("Accept")
                    .build());
        } else if (position == 1) {
            plugDJ.getMediaManager().declineInvite(invite);

            ((PlugDJApplication) getActivity().getApplication()).getTracker().send(new HitBuilders.EventBuilder()
                    .setCategory("Manage Friends")
                    .setAction("Friend Request")
                    .setLabel("Decline")
                    .build());
        }
    }
}
