/*
 * Lists the user's playlists so the currently playing media can be grabbed into one of them. The
 * rows are read straight from the settings manager's playlist list on every count and bind, so the
 * adapter keeps no copy. The history ID of the current playback is read once, when the adapter is
 * built. Tapping a row sends an analytics event and calls the room manager's activatePlaylist with
 * that playlist's ID and the stored history ID. When that call answers, the playlist's media is
 * reloaded, and the screen is closed by pressing back on the fragment's activity.
 */
package com.evnelix.plugdj.ui.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.evnelix.plugdj.PlugDJ;
import com.evnelix.plugdj.PlugDJApplication;
import com.evnelix.plugdj.R;
import com.evnelix.plugdj.api.model.PDJPlaylist;
import com.evnelix.plugdj.ui.fragments.GrabFragment;
import com.evnelix.plugdj.ui.views.PlugIconOnlyButton;

public class GrabPlaylistAdapter2 extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private String historyId;
    private GrabFragment fragment;

    public GrabPlaylistAdapter2(GrabFragment fragment) {
        // The ID is captured at construction, so a tap made after the playback changes still uses
        // the media that was playing when the list opened.
        historyId = PlugDJ.getInstance().getRoomManager().getRoomState().getPlayback().getHistoryID();
        this.fragment = fragment;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new GrabPlaylistViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.grab_playlist_item, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        GrabPlaylistViewHolder viewHolder = (GrabPlaylistViewHolder) holder;

        final PDJPlaylist playlist = getPlaylist(position);

        // The icon is cleared for inactive playlists so that a recycled row does not keep the
        // active mark.
        if (playlist.isActive()) {
            viewHolder.activateButton.setIcon(R.drawable.icon_activate);
        } else {
            viewHolder.activateButton.setIcon(null);
        }
        viewHolder.nameView.setText(playlist.getName());
        viewHolder.countView.setText(playlist.getCount() + "");

        viewHolder.clickableLayout.setOnClickListener(v -> {
            HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder()
                    .setCategory("Community")
                    .setAction("Vote")
                    .setLabel("Grab");
            Tracker mTracker = ((PlugDJApplication) fragment.getActivity().getApplication()).getTracker();
            mTracker.send(builder.build());

            // The media reload runs in the callback, after the room manager answers, while the
            // back press below runs at once without waiting for it.
            PlugDJ.getInstance().getRoomManager().activatePlaylist(playlist.getId(), historyId, pdjPlaylists ->
                    PlugDJ.getInstance().getSettingsManager().loadPlaylistMedia(playlist.getId()));

            fragment.getActivity().onBackPressed();
        });
    }

    @Override
    public int getItemCount() {
        return PlugDJ.getInstance().getSettingsManager().getPlaylists().size();
    }

    public PDJPlaylist getPlaylist(int position) {
        return PlugDJ.getInstance().getSettingsManager().getPlaylists().get(position);
    }

    public class GrabPlaylistViewHolder extends RecyclerView.ViewHolder {

        public View rootView;
        public TextView nameView;
        public TextView countView;
        public PlugIconOnlyButton activateButton;
        public RelativeLayout clickableLayout;

        public GrabPlaylistViewHolder(View itemView) {
            super(itemView);
            rootView = itemView;

            nameView = (TextView) itemView.findViewById(R.id.name_tv);
            countView = (TextView) itemView.findViewById(R.id.count_tv);
            activateButton = (PlugIconOnlyButton) itemView.findViewById(R.id.playlist_activate_btn);
            // The button only shows the active state, and taps are handled by the surrounding
            // clickable layout instead.
            activateButton.setClickable(false);

            clickableLayout = (RelativeLayout) itemView.findViewById(R.id.clickable);
        }
    }
}
