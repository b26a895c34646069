/*
 * Shows a list of PDJFriendUser entries in a RecyclerView, one friend_item row each, with the name
 * rendered from HTML with role images and a second line giving the friend's room or status. The
 * list and an ItemBinder are passed in, and the adapter only reads the list, on bind and on click.
 * Each holder records the position it was last bound to. A tap on the row hands that holder, the
 * friend at that position and action code 0 to the binder.
 */
package com.evnelix.plugdj.ui.adapters;

import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evnelix.plugdj.PlugDJApplication;
import com.evnelix.plugdj.R;
import com.evnelix.plugdj.api.model.PDJFriendUser;
import com.evnelix.plugdj.api.translation.PDJDashboardSection;
import com.evnelix.plugdj.utils.ItemBinder;
import com.evnelix.plugdj.utils.RoleImageGetter;

import java.util.List;

public class FriendAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private List<PDJFriendUser> friends;

    private ItemBinder<PDJFriendUser> listener;

    // Translation
    private PDJDashboardSection dashboardSection = PlugDJApplication.getTranslation().getDashboard();
    // End Translation

    public FriendAdapter(List<PDJFriendUser> friends, ItemBinder<PDJFriendUser> listener) {
        this.friends = friends;
        this.listener = listener;
    }

    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.friend_item, parent, false);
        return new FriendViewHolder(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        FriendViewHolder viewHolder = (FriendViewHolder) holder;

        PDJFriendUser user = friends.get(position);

        viewHolder.usernameView.setText(Html.fromHtml(user.getFormatedUsername(false), new RoleImageGetter(viewHolder.rootView.getContext()), null));
        if (user.isOnline()) {
            // An online friend with no room name is shown as being on the dashboard instead of in
            // a room.
            if (user.getRoom().getName() != null) {
                viewHolder.roomView.setText(user.getRoom().getName());
            } else {
                viewHolder.roomView.setText(dashboardSection.FRIENDS_USER_IN_DASHBOARD);
            }

            // Both branches set the name colour, white when online and grey when offline, because
            // a recycled row keeps the colour from its previous binding.
            viewHolder.usernameView.setTextColor(Color.parseColor("#FFFFFF"));
        } else {
            viewHolder.roomView.setText(dashboardSection.FRIENDS_USER_OFFLINE);

            viewHolder.usernameView.setTextColor(Color.parseColor("#718691"));
        }

        // The holder's click listener reads this position, so a tap looks up the friend currently
        // shown rather than the one the holder was first created for.
        viewHolder.position = position;
    }

    @Override
    public int getItemCount() {
        return friends.size();
    }

    public class FriendViewHolder extends RecyclerView.ViewHolder {

        public int position;
        public View rootView;
        public TextView usernameView;
        public TextView roomView;

        public FriendViewHolder(View itemView) {
            super(itemView);
            usernameView = (TextView) itemView.findViewById(R.id.username);
            roomView = (TextView) itemView.findViewById(R.id.room);

            itemView.setOnClickListener(v -> listener.bindItem(FriendViewHolder.this, friends.get(position), 0));

            rootView = itemView;
        }
    }
}
