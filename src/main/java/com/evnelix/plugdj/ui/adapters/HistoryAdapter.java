/*
 * Shows a list of PDJHistory entries in a RecyclerView. Each row gives the media thumbnail, room
 * name, play date, "author - title", and the woot, grab and meh counts. The caller supplies the
 * list and an ItemBinder, and the adapter only reads the list. Each holder remembers the position
 * it was last bound to. A tap on the row reports action 0 to the binder, and a tap on the
 * underlined room name reports action 1, both with the holder and the history entry at that
 * position.
 */
package com.evnelix.plugdj.ui.adapters;

import android.graphics.Paint;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.evnelix.plugdj.PlugDJApplication;
import com.evnelix.plugdj.R;
import com.evnelix.plugdj.api.model.PDJHistory;
import com.evnelix.plugdj.api.translation.PDJProfileSection;
import com.evnelix.plugdj.utils.ItemBinder;

import java.text.SimpleDateFormat;
import java.util.List;

public class HistoryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private List<PDJHistory> histories;

    private ItemBinder<PDJHistory> listener;

    // Translation
    private PDJProfileSection profileSection = PlugDJApplication.getTranslation().getProfile();
    // End Translation

    public HistoryAdapter(List<PDJHistory> histories, ItemBinder<PDJHistory> listener) {
        this.histories = histories;
        this.listener = listener;
    }

    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.history_media_item, parent, false);
        return new HistoryViewHolder(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        HistoryViewHolder viewHolder = (HistoryViewHolder) holder;

        PDJHistory history = histories.get(position);

        // Glide loads the media image into the thumbnail asynchronously, tied to the row's
        // context.
        Glide.with(viewHolder.rootView.getContext())
                .load(history.getMedia().getImage())
                .into(viewHolder.thumbView);
        viewHolder.roomNameView.setText(history.getRoom().getName());
        // The date pattern comes from the translation's profile section, so the format follows the
        // loaded language, and a new formatter is built on each bind.
        SimpleDateFormat sdf = new SimpleDateFormat(profileSection.RECENTLY_PLAYED_ITEM_DATE_FORMAT);
        viewHolder.dateView.setText(sdf.format(history.getTimestamp()));
        viewHolder.songTitleView.setText(history.getMedia().getAuthor() + " - " + history.getMedia().getTitle());
        // Each count is turned into text by joining it with an empty string, because passing the
        // int straight to setText would be taken as a string resource ID.
        viewHolder.wootsView.setText(history.getScore().getPositive() + "");
        viewHolder.grabsView.setText(history.getScore().getGrabs() + "");
        viewHolder.mehsView.setText(history.getScore().getNegative() + "");
        viewHolder.position = position;
    }

    @Override
    public int getItemCount() {
        return histories.size();
    }

    public class HistoryViewHolder extends RecyclerView.ViewHolder {

        public int position;
        public View rootView;
        public ImageView thumbView;
        public TextView roomNameView;
        public TextView dateView;
        public TextView songTitleView;
        public TextView wootsView;
        public TextView grabsView;
        public TextView mehsView;

        public HistoryViewHolder(View itemView) {
            super(itemView);

            thumbView = (ImageView) itemView.findViewById(R.id.thumb_iv);
            roomNameView = (TextView) itemView.findViewById(R.id.roomName_tv);
            // The room name is underlined to mark it as a tap target separate from the rest of the
            // row.
            roomNameView.setPaintFlags(roomNameView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            dateView = (TextView) itemView.findViewById(R.id.date_tv);
            songTitleView = (TextView) itemView.findViewById(R.id.songTitle_tv);
            wootsView = (TextView) itemView.findViewById(R.id.woots_tv);
            grabsView = (TextView) itemView.findViewById(R.id.grabs_tv);
            mehsView = (TextView) itemView.findViewById(R.id.mehs_tv);

            itemView.setOnClickListener(v -> listener.bindItem(HistoryViewHolder.this, histories.get(position), 0));
            // Action 1 tells the binder that the room name was tapped, as opposed to the row as a
            // whole.
            roomNameView.setOnClickListener(v -> listener.bindItem(HistoryViewHolder.this, histories.get(position), 1));

            rootView = itemView;
        }
    }
}
