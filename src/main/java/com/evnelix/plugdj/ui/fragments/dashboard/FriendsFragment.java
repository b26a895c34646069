/*
 * Lists the user's friends from the media manager, with a title showing how many there are. When
 * FriendAdapter calls bindItem for an online friend in a named room, it opens that room. While the
 * view exists, the fragment sets the media manager's polling intervals to 15000L and listens for
 * FriendsUpdatedEvent to refresh the title and rows. onDestroy restores 60000L and 300000L and
 * unregisters.
 */
package com.evnelix.plugdj.ui.fragments.dashboard;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.evnelix.plugdj.PlugDJ;
import com.evnelix.plugdj.PlugDJApplication;
import com.evnelix.plugdj.R;
import com.evnelix.plugdj.api.appevents.AppEvent;
import com.evnelix.plugdj.api.appevents.FriendsUpdatedEvent;
import com.evnelix.plugdj.api.model.PDJFriendUser;
import com.evnelix.plugdj.api.model.PDJRoom;
import com.evnelix.plugdj.api.translation.PDJDashboardSection;
import com.evnelix.plugdj.manager.AppEventManager;
import com.evnelix.plugdj.ui.CommunityActivity;
import com.evnelix.plugdj.ui.adapters.FriendAdapter;
import com.evnelix.plugdj.utils.ItemBinder;

import java.util.List;

public class FriendsFragment extends Fragment implements AppEventManager.AppEventListener, ItemBinder<PDJFriendUser> {

    private PDJDashboardSection dashboard;

    private RecyclerView friendsList;
    private FriendAdapter adapter;
    private TextView title;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Returning null for a finishing activity skips the listener registration and the polling
        // change.
        if(getActivity().isFinishing())
            return null;
        else {
            dashboard = PlugDJApplication.getTranslation().getDashboard();
            View view = inflater.inflate(R.layout.fragment_friends, container, false);

            title = (TextView) view.findViewById(R.id.friendsTitle);
            friendsList = (RecyclerView)view.findViewById(R.id.friendsList);
            LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
            // Auto-measure lets the list size itself to its rows.
            layoutManager.setAutoMeasureEnabled(true);
            friendsList.setLayoutManager(layoutManager);
            List<PDJFriendUser> friends = PlugDJ.getInstance().getMediaManager().getFriends();

            // The %numOfFriends% placeholder in the translated title is replaced with the friend
            // count, so 3 friends inserts "3".
            title.setText(dashboard.FRIENDS_TITLE.replace("%numOfFriends%", friends.size() + ""));

            adapter = new FriendAdapter(friends, this);

            friendsList.setAdapter(adapter);

            PlugDJ.getInstance().getConnectionManager().register(this, FriendsUpdatedEvent.class);
            // Faster polling lasts only while this fragment lives; onDestroy sets it back.
            PlugDJ.getInstance().getMediaManager().setPollingIntervals(15000L, 15000L);

            return view;
        }
    }

    @Override
    public void bindItem(RecyclerView.ViewHolder vh, PDJFriendUser item, int position) {
        // Nothing happens for an offline friend or one whose room has no name. The room id is
        // narrowed with intValue for the PDJRoom constructor, and the slug is used as the
        // analytics label.
        if(item.isOnline()) {
            if(item.getRoom().getName() != null) {
                CommunityActivity.Companion.openRoom(getContext(), new PDJRoom(item.getRoom().getName(), item.getRoom().getSlug(), item.getRoom().getId().intValue()));
                ((PlugDJApplication) getActivity().getApplication()).getTracker().send(new HitBuilders.EventBuilder().setCategory("Friends List").setAction("Join Community").setLabel(item.getRoom().getSlug()).build());
            }
        }
    }

    @Override
    public void onDestroy() {
        if(PlugDJ.getInstance() != null) {
            // The intervals are restored even when onCreateView returned early and never changed
            // them.
            PlugDJ.getInstance().getMediaManager().setPollingIntervals(60000L, 300000L);
            PlugDJ.getInstance().getConnectionManager().unregister(this);
        }
        super.onDestroy();
    }

    @Override
    public void onAppEvent(PlugDJ plugDJ, AppEvent event, Object model) {
        if(event instanceof FriendsUpdatedEvent) {
            // The count is re-read from the media manager on every FriendsUpdatedEvent.
            title.setText(dashboard.FRIENDS_TITLE.replace("%numOfFriends%", plugDJ.getMediaManager().getFriends().size() + ""));
            // Redraws the rows so they match the updated friend data.
            adapter.notifyDataSetChanged();
        }
    }
}
