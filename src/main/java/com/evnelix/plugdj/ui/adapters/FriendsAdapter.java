/*
 * Lists PDJFriendUser entries in a RecyclerView, one row each, all with one layout. The
 * constructor reads the friends translation section once and builds a date formatter from its
 * pattern. Each bind fills the username, level and joined text for its position and stores that
 * position in the holder. The holder's profile and unfriend buttons pass the holder, the user and
 * action code 0 or 1 to the caller's ItemBinder.
 */
package com.evnelix.plugdj.ui.adapters;

import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evnelix.plugdj.PlugDJApplication;
import com.evnelix.plugdj.R;
import com.evnelix.plugdj.api.model.PDJFriendUser;
import com.evnelix.plugdj.api.translation.PDJFriendsSection;
import com.evnelix.plugdj.ui.views.PlugIconButton;
import com.evnelix.plugdj.utils.ItemBinder;
import com.evnelix.plugdj.utils.RoleImageGetter;

import java.text.SimpleDateFormat;
import java.util.List;

public class FriendsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    // VARIABLES
    private ItemBinder<PDJFriendUser> listener;
    /**
     * Kept by reference, not copied, and read on every bind and click, so edits to it must be
     * followed by a notify call to keep rows in step.
     */
    private List<PDJFriendUser> users;
    private PDJFriendsSection friendsSection;
    private SimpleDateFormat dateFormat;

    public FriendsAdapter(List<PDJFriendUser> usersLi, ItemBinder<PDJFriendUser> listenerLi) {
        users = usersLi;
        listener = listenerLi;

        friendsSection = PlugDJApplication.getTranslation().getFriends();
        // Built once from the translated pattern and reused for every row.
        dateFormat = new SimpleDateFormat(friendsSection.JOINED_DATE_FORMAT);
    }

    @Override
    public int getItemViewType(int position) {
        // There is only one row type, so onCreateViewHolder ignores viewType.
        return 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.friend_item2, parent, false);
        return new FriendViewHolder(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder rawHolder, final int position) {
        FriendViewHolder holder = (FriendViewHolder) rawHolder;
        PDJFriendUser f = users.get(position);
        // Parsed as HTML; RoleImageGetter resolves any image tags in the name using the row's
        // context.
        holder.usernameView.setText(Html.fromHtml(f.getFormatedUsername(true), new RoleImageGetter(holder.rootView.getContext()), null));
        // Concatenation makes the level text; an int passed straight to setText would be read as a
        // string resource id.
        holder.levelView.setText("" + f.getLevel());
        // The translated template holds a %joinedDate% placeholder that is replaced with the
        // formatted join date.
        holder.joinedView.setText(friendsSection.JOINED_DATE.replace("%joinedDate%", dateFormat.format(f.getJoined())));
        // Listeners are attached once per holder, so they read this field to find the user the
        // recycled holder shows now.
        holder.position = position;
    }

    @Override
    public int getItemCount() {
        return users.size();
    }

    public class FriendViewHolder extends RecyclerView.ViewHolder {
        public int position;

        public TextView usernameView;
        public TextView levelView;
        public TextView joinedView;
        public PlugIconButton profileButton;
        public PlugIconButton unfriendButton;

        public View rootView;

        public FriendViewHolder(View itemView) {
            super(itemView);
            usernameView = (TextView) itemView.findViewById(R.id.username_tv);
            levelView = (TextView) itemView.findViewById(R.id.level_tv);
            joinedView = (TextView) itemView.findViewById(R.id.joined_tv);
            profileButton = (PlugIconButton) itemView.findViewById(R.id.profile_btn);
            unfriendButton = (PlugIconButton) itemView.findViewById(R.id.unfriend_btn);
            // Code 0 comes from the profile button and 1 from the unfriend button; the binder
            // tells actions apart by this number.
            profileButton.setOnClickListener(v -> {
                listener.bindItem(FriendViewHolder.this, users.get(position), 0);
            });
            unfriendButton.setOnClickListener(v -> {
                listener.bindItem(FriendViewHolder.this, users.get(position), 1);
            });
            rootView = itemView;
        }
    }
}
