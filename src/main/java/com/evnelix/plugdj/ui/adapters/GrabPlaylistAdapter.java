/*
 * Lists the saved playlists so the user can pick one to receive the given media item. The row
 * count and each row's playlist are read at call time from
 * PlugDJ.getInstance().getSettingsManager().getPlaylists(), with no copy held here, so that list
 * must keep the same size and order between getItemCount and getPlaylist. Each row shows an active
 * mark, the name and the count. Tapping a row adds the media to that playlist, sends an analytics
 * event and then triggers the activity's back handling.
 */
package com.evnelix.plugdj.ui.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.evnelix.plugdj.PlugDJ;
import com.evnelix.plugdj.PlugDJApplication;
import com.evnelix.plugdj.R;
import com.evnelix.plugdj.api.model.PDJMedia;
import com.evnelix.plugdj.api.model.PDJPlaylist;
import com.evnelix.plugdj.ui.fragments.AddMediaFragment;
import com.evnelix.plugdj.ui.views.PlugIconOnlyButton;

public class GrabPlaylistAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private AddMediaFragment fragment;

    private PDJMedia media;

    public GrabPlaylistAdapter(AddMediaFragment fragment, PDJMedia media) {
        this.fragment = fragment;
        this.media = media;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View v = null;
        // create a new view
        RecyclerView.ViewHolder vh = null;
        // Only a default branch exists, so every view type inflates grab_playlist_item.
        switch (viewType) {

            default:
                v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.grab_playlist_item, viewGroup, false);
                vh = new GrabPlaylistViewHolder(v);
                break;
        }

        return vh;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {

        GrabPlaylistViewHolder pvh = (GrabPlaylistViewHolder) viewHolder;
        PDJPlaylist playlist = getPlaylist(position);
        // The icon is cleared in the else branch because holders are recycled, and a reused row
        // would otherwise keep the previous playlist's active icon.
        if (playlist.isActive()) {
            pvh.activateButton.setIcon(R.drawable.icon_activate);
        } else {
            pvh.activateButton.setIcon(null);
        }
        pvh.nameText.setText(playlist.getName());
        // Appending "" turns the count into text, so setText gets a CharSequence.
        pvh.countText.setText(playlist.getCount() + "");
        // The lambda captures this bind's playlist, and fragment.getActivity() must still be
        // attached when the tap arrives.
        pvh.clickableLayout.setOnClickListener(v -> {
            PlugDJ.getInstance().getSettingsManager().addMedia(playlist, media);

            ((PlugDJApplication) fragment.getActivity().getApplication()).getTracker()
                    .send(new HitBuilders.EventBuilder().setCategory("Search Music").setAction("Song Added").build());
            fragment.getActivity().onBackPressed();

        });
    }

    /**
     * The index must lie within getItemCount, and the element is cast to PDJPlaylist.
     */
    public PDJPlaylist getPlaylist(int index) {
        return (PDJPlaylist) PlugDJ.getInstance().getSettingsManager().getPlaylists().get(index);
    }

    @Override
    public int getItemCount() {
        return PlugDJ.getInstance().getSettingsManager().getPlaylists().size();
    }

    public class GrabPlaylistViewHolder extends RecyclerView.ViewHolder {

        public View itemView;
        public TextView nameText, countText;
        public PlugIconOnlyButton activateButton;
        public RelativeLayout clickableLayout;

        public GrabPlaylistViewHolder(View v) {
            super(v);

            this.itemView = v;

            nameText = (TextView) v.findViewById(R.id.name_tv);
            countText = (TextView) v.findViewById(R.id.count_tv);
            activateButton = (PlugIconOnlyButton) v.findViewById(R.id.playlist_activate_btn);
            // The button only shows state, while taps are handled by the listener on
            // clickableLayout.
            activateButton.setClickable(false);
            clickableLayout = (RelativeLayout) v.findViewById(R.id.clickable);
        }
    }
}
