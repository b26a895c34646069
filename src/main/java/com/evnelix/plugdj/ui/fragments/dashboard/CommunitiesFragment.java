/*
 * Shows a grid of community rooms that match a search query. The first page of 50 loads when the
 * view is created, and the next page is requested each time the adapter calls the ProgressBarStyle
 * it was given. When the query is empty and the user has joined a room, that room is moved to the
 * top. Tapping a room opens it, asking for confirmation first if it is NSFW; the favorite button
 * toggles the room's favorite state with analytics, or shows a guest dialog. From creation until
 * onDestroy the fragment listens for RoomStateEvent and finishes its activity when one arrives.
 */
package com.evnelix.plugdj.ui.fragments.dashboard;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v4.view.WindowInsetsCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.analytics.HitBuilders;
import com.evnelix.plugdj.PlugDJ;
import com.evnelix.plugdj.PlugDJApplication;
import com.evnelix.plugdj.R;
import com.evnelix.plugdj.api.appevents.AppEvent;
import com.evnelix.plugdj.api.appevents.RoomStateEvent;
import com.evnelix.plugdj.api.model.PDJRoom;
import com.evnelix.plugdj.api.translation.PDJDashboardSection;
import com.evnelix.plugdj.manager.AppEventManager;
import com.evnelix.plugdj.manager.RoomManager;
import com.evnelix.plugdj.ui.CommunityActivity;
import com.evnelix.plugdj.ui.adapters.RoomListAdapter;
import com.evnelix.plugdj.ui.fragments.BaseFragment;
import com.evnelix.plugdj.utils.ProgressBarStyle;
import com.evnelix.plugdj.utils.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import me.zhanghai.android.materialprogressbar.MaterialProgressBar;

public class CommunitiesFragment extends BaseFragment implements AppEventManager.AppEventListener {

    RecyclerView communitiesList;

    /**
     * The search runs inside onCreateView, so setQuery must be called before the view is created.
     * With the default empty query, the current room is pinned to the top.
     */
    private String query = "";

    /**
     * Page 1 is requested in onCreateView, so paging continues from 2. The counter advances on
     * every request, even when the response comes back empty.
     */
    private int nextPage = 2;
    private int pageSize = 50;
    /**
     * Kept as a field so the span lookup can stretch the trailing item across the whole row.
     */
    private int spanCount;
    MaterialProgressBar progressBar;

    private PDJDashboardSection dashboard;
    private boolean adsEnabled = false;

    GridLayoutManager layoutManager;

    @Override
    public void applyWindowInsets(WindowInsetsCompat insets) {
        PlugDJ.logDebug("Padding bottom: " + insets.getStableInsetBottom());
        // The list is null until onCreateView has found it. It stays null if the view was created
        // while the activity was finishing or without a PlugDJ instance.
        if (communitiesList != null) communitiesList.setPadding(0, 0, 0, insets.getStableInsetBottom());
    }

    public void setQuery(String query) {
        this.query = query;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_communities, container, false);

        // With no PlugDJ instance, or a finishing activity, the bare layout is returned: no
        // listener is registered and no search runs.
        if(PlugDJ.getInstance() != null) {

            if(getActivity().isFinishing()) {
                PlugDJ.logDebug("Activity is Finishing.");
            } else {

                adsEnabled = PlugDJApplication.getRemoteConfig(getContext()).getBoolean("ads");
                // The remote value is overridden: ads are always treated as enabled
                adsEnabled = true;
                PlugDJ.logDebug("Are ads enabled? " + adsEnabled);

                dashboard = PlugDJApplication.getTranslation().getDashboard();

                // Paired with the unregister call in onDestroy.
                PlugDJ.getInstance().getConnectionManager().register(this, RoomStateEvent.class);

                PlugDJ.logInfo("CommunitiesFragment");

                communitiesList = (RecyclerView) view.findViewById(R.id.communities);
                progressBar = (MaterialProgressBar) view.findViewById(R.id.progressbar);

                spanCount = Utils.getColumnCount(getContext(), 180);
                layoutManager = new GridLayoutManager(getActivity(), spanCount);
                communitiesList.setLayoutManager(layoutManager);

                RoomManager roomManager = PlugDJ.getInstance().getRoomManager();
                // Fetches page 1 of pageSize results. The list built in this callback is the one
                // that later pages are appended to.
                roomManager.searchMedia(query, pageSize, 1, callback -> {
                    ArrayList<PDJRoom> rooms = new ArrayList(Arrays.asList((Object[]) callback.data));

                    if (query.equalsIgnoreCase("") && roomManager.getState() == RoomManager.State.JOINED) {
                        PlugDJ.logDebug("Add current room on top fo the list.");
                        PDJRoom currentRoom = roomManager.getRoomState().toRoom();
                        // Removing the room before inserting it at index 0 stops it from appearing
                        // twice when it is also in the results. The removal depends on PDJRoom
                        // equality.
                        rooms.remove(currentRoom);
                        rooms.add(0,  currentRoom);
                    }

                    // The item after the last room spans the whole row
                    GridLayoutManager.SpanSizeLookup spanSizeLookup = new GridLayoutManager.SpanSizeLookup() {
                        @Override
                        public int getSpanSize(int position) {
                            // Positions 0 to rooms.size()-1 are rooms, each taking one column, and
                            // position rooms.size() is the extra trailing item. For example, with
                            // 50 rooms and 3 columns, position 50 spans 3 columns. Because
                            // rooms.size() is read on every call, the full-width position moves as
                            // pages are appended.
                            return position == rooms.size()
                                    ? spanCount : 1;
                        }
                    };

                    layoutManager.setSpanSizeLookup(spanSizeLookup);

                    communitiesList.setAdapter(new RoomListAdapter(this::onRoomClick, this::onFavoriteClick, (ArrayList) rooms, new ProgressBarStyle() {
                        @Override
                        public void apply(MaterialProgressBar progressBar) {
                            // nextPage++ passes the current value and then advances it, so the
                            // first call asks for page 2 and the next for page 3.
                            roomManager.searchMedia(query, pageSize, nextPage++, (response) -> {
                                ArrayList<PDJRoom> pdjRooms = new ArrayList(Arrays.asList((Object[]) response.data));
                                for(PDJRoom room : pdjRooms) {
                                    // A room returned again is removed from its earlier position
                                    // and re-added at the end by the addAll below, so each room
                                    // appears only once.
                                    if(rooms.contains(room)) {
                                        rooms.remove(room);
                                    }
                                }
                                // meta is read as a map whose "total" entry is a Double. The cast
                                // throws if the key is missing or holds another type.
                                int total = (int)((double)((HashMap) response.meta).get("total"));
                                PlugDJ.logDebug("size: " + pdjRooms.size());
                                // An empty page adds nothing and only hides the progress bar.
                                if(pdjRooms.size() != 0) {
                                    PlugDJ.logDebug("add");
                                    rooms.addAll(pdjRooms);
                                    if(pdjRooms.size() < total) {
                                        setIndeterminate(false);
                                    }
                                    progressBar.setVisibility(View.GONE);
                                } else {
                                    progressBar.setVisibility(View.GONE);
                                }

                                // A full refresh is needed because rooms may have been both
                                // removed and appended.
                                communitiesList.getAdapter().notifyDataSetChanged();
                            });
                        }
                    }, pageSize));

                    // The initial loading spinner is hidden only once the first page has been
                    // placed in the adapter.
                    this.progressBar.setVisibility(View.INVISIBLE);
                });
            }
        }
        return view;
    }

    public void onRoomClick(RecyclerView.ViewHolder holder, PDJRoom room, int i) {
        // NSFW rooms open only through the dialog's positive button, since no handler is set on
        // the negative one. Other rooms open directly.
        if(room.isNSFW()) {
            new MaterialDialog.Builder(getContext())
                    .title(dashboard.NSFW_DIALOG_TITLE)
                    .content(dashboard.NSFW_DIALOG_TEXT)
                    .positiveText(dashboard.NSFW_DIALOG_POSITIVE)
                    .negativeText(dashboard.NSFW_DIALOG_NEGATIVE)
                    .onPositive((dialog, which) -> {
                        dialog.dismiss();
                        CommunityActivity.Companion.openRoom(getContext(), room);
                    })
                    .build()
                    .show();
        } else {
            CommunityActivity.Companion.openRoom(getContext(), room);
        }
    }

    public void onFavoriteClick(RecyclerView.ViewHolder holder, PDJRoom room, int i) {
       RoomListAdapter.RoomViewHolder roomVH = (RoomListAdapter.RoomViewHolder) holder;
       // Guests cannot favorite. The analytics event and the guest dialog use the same label.
       if(PlugDJ.getInstance().getMe().isGuest()) {
            ((PlugDJApplication) getActivity().getApplication()).getTracker().send(new HitBuilders.EventBuilder()
                    .setCategory("Dialog")
                    .setAction("View")
                    .setLabel("Community: Trigger - Favorite Community")
                    .build());
            getPdjActivity().showGuestDialog(dashboard.FAVORITE_GUEST_DIALOG_TEXT, "Community: Trigger - Favorite Community");
        } else {
            HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder().setCategory("Dashboard").setAction("Community");
            // The branch is chosen from the room's previous favorite state. For example, a room
            // that is already a favorite gets the grey outline icon.
            if(room.isFavorite()) {
                builder.setLabel("Unfavorite");
                roomVH.getFavoriteIcon().setColorFilter(Color.parseColor("#7c828e"), PorterDuff.Mode.SRC_ATOP);
                roomVH.getFavoriteIcon().setImageDrawable(getActivity().getResources().getDrawable(R.drawable.icon_fav_line));
                PlugDJ.getInstance().getRoomManager().removeFromWaitlist(room.getId());
            } else {
                builder.setLabel("Favorite");
                roomVH.getFavoriteIcon().setColorFilter(Color.parseColor("#aa75ff"), PorterDuff.Mode.SRC_ATOP);
                roomVH.getFavoriteIcon().setImageDrawable(getActivity().getResources().getDrawable(R.drawable.icon_fav_fill));
                PlugDJ.getInstance().getRoomManager().moveDJ(room.getId());
            }
            ((PlugDJApplication) getActivity().getApplication()).getTracker().send(builder.build());
            // The flag is flipped last so the branch above reads the state from before the click.
            room.setFavorite(!room.isFavorite());
        }
    }

    @Override
    public void onAppEvent(PlugDJ plugDJ, AppEvent event, Object model) {
        if(event instanceof RoomStateEvent) {
            // Any RoomStateEvent closes the whole hosting activity, not just this fragment.
            getActivity().finish();
        }
    }

    @Override
    public void onDestroy() {
        // The null check covers a PlugDJ instance that is gone by destroy time.
        if(PlugDJ.getInstance() != null)
            PlugDJ.getInstance().getConnectionManager().unregister(this);
        super.onDestroy();
    }
}
