/*
 * Binds a list of PDJPlaylist to rows showing each playlist's name and count. The adapter keeps
 * the caller's ArrayList itself. Each holder records the position it was last bound to. Its
 * clickable area and activate button look up the playlist at that stored position at click time
 * and pass it to playlistListener, with action 0 for the area and 1 for the button.
 */
package com.evnelix.plugdj.ui.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evnelix.plugdj.R;
import com.evnelix.plugdj.api.model.PDJPlaylist;
import com.evnelix.plugdj.ui.views.PlugIconOnlyButton;
import com.evnelix.plugdj.utils.ItemBinder;

import java.util.ArrayList;

public class PlaylistsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private ArrayList<PDJPlaylist> playlists;
    private ItemBinder<PDJPlaylist> playlistListener;

    public PlaylistsAdapter(ArrayList<PDJPlaylist> playlists, ItemBinder<PDJPlaylist> playlistListener) {
        this.playlists = playlists;
        this.playlistListener = playlistListener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.playlist_item, viewGroup, false);
        RecyclerView.ViewHolder pvh = new PlaylistViewHolder(v);
        return pvh;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        if (viewHolder instanceof PlaylistViewHolder) {
            PDJPlaylist playlist = getPlaylist(position);
            PlaylistViewHolder pvh = (PlaylistViewHolder) viewHolder;
            // Clicks use this stored position. If the list changes without a rebind, a click
            // resolves to whatever playlist now sits at that index, and get throws if the index is
            // past the end.
            pvh.position = position;

            pvh.nameText.setText(playlist.getName());
            // Appending "" makes the count a String; TextView.setText(int) would treat the number
            // as a resource id.
            pvh.countText.setText(playlist.getCount() + "");
        }
    }

    public PDJPlaylist getPlaylist(int index) {
        return playlists.get(index);
    }

    @Override
    public int getItemCount() {
        return playlists.size();
    }

    public class PlaylistViewHolder extends RecyclerView.ViewHolder {

        /**
         * Holds the same view as RecyclerView.ViewHolder's own itemView, which it hides in this
         * class.
         */
        public View itemView;
        public TextView nameText, countText;
        public PlugIconOnlyButton activateButton;
        public RelativeLayout clickableLayout;
        public int position;

        public PlaylistViewHolder(View v) {
            super(v);

            this.itemView = v;

            nameText = (TextView) v.findViewById(R.id.playlist_name_tv);
            countText = (TextView) v.findViewById(R.id.playlist_count_tv);
            activateButton = (PlugIconOnlyButton) v.findViewById(R.id.playlist_activate_btn);
            clickableLayout = (RelativeLayout) v.findViewById(R.id.clickable);

            clickableLayout.setOnClickListener(view -> {
                // Action 0 marks a tap on the clickable area of the row.
                playlistListener.bindItem(this, getPlaylist(position), 0);
            });

            activateButton.setOnClickListener(view -> {
                // Action 1 marks a tap on the activate button.
                playlistListener.bindItem(this, getPlaylist(position), 1);

            });
        }
    }
}
