/*
 * Lists PDJUserInvite entries in a RecyclerView with a single row layout, in the same way as the
 * friends list. The constructor takes the invite list and ItemBinder and prepares a date formatter
 * from the friends translation section. Binding writes the inviter's formatted name, level and
 * joined date and records the row position in the holder. The accept and ignore buttons use that
 * position to hand the invite and code 0 or 1 to the binder.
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
import com.evnelix.plugdj.api.model.PDJUserInvite;
import com.evnelix.plugdj.api.translation.PDJFriendsSection;
import com.evnelix.plugdj.ui.views.PlugIconButton;
import com.evnelix.plugdj.utils.ItemBinder;
import com.evnelix.plugdj.utils.RoleImageGetter;

import java.text.SimpleDateFormat;
import java.util.List;

public class InvitesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    // VARIABLES
    private ItemBinder<PDJUserInvite> listener;
    /**
     * Shared with the caller, so a change to it needs a matching notify call before the next bind
     * or click reads it.
     */
    private List<PDJUserInvite> invites;
    private PDJFriendsSection friendsSection;
    private SimpleDateFormat dateFormat;

    public InvitesAdapter(List<PDJUserInvite> invitesList, ItemBinder<PDJUserInvite> listener) {
        invites = invitesList;
        this.listener = listener;
        friendsSection = PlugDJApplication.getTranslation().getFriends();
        // The pattern comes from the translation, so every row uses one locale-specific format.
        dateFormat = new SimpleDateFormat(friendsSection.JOINED_DATE_FORMAT);
    }

    @Override
    public int getItemViewType(int position) {
        // A constant type means every recycled holder fits every position.
        return 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.friend_invite_item, parent, false);
        return new InviteViewHolder(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder rawHolder, int position) {
        InviteViewHolder holder = (InviteViewHolder) rawHolder;
        PDJUserInvite f = invites.get(position);
        // The name markup is rendered as HTML, with role images supplied by RoleImageGetter.
        holder.usernameView.setText(Html.fromHtml(f.getFormatedUsername(), new RoleImageGetter(holder.rootView.getContext()), null));
        // Built as a String so setText does not treat the number as a resource id.
        holder.levelView.setText("" + f.getLevel());
        // Swaps %joinedDate% in the translated template for the formatted join date.
        holder.joinedView.setText(friendsSection.JOINED_DATE.replace("%joinedDate%", dateFormat.format(f.getJoined())));
        // The click listeners read this, since they were set when the holder was created, not at
        // bind time.
        holder.position = position;
    }

    @Override
    public int getItemCount() {
        return invites.size();
    }

    public class InviteViewHolder extends RecyclerView.ViewHolder {
        public int position;

        public TextView usernameView;
        public TextView levelView;
        public TextView joinedView;
        public PlugIconButton acceptButton;
        public PlugIconButton ignoreButton;

        public View rootView;

        public InviteViewHolder(View itemView) {
            super(itemView);
            usernameView = (TextView) itemView.findViewById(R.id.username_tv);
            levelView = (TextView) itemView.findViewById(R.id.level_tv);
            joinedView = (TextView) itemView.findViewById(R.id.joined_tv);
            acceptButton = (PlugIconButton) itemView.findViewById(R.id.accept_btn);
            ignoreButton = (PlugIconButton) itemView.findViewById(R.id.ignore_btn);

            // Accept sends code 0 and ignore sends code 1, each with the invite at the last bound
            // position.
            acceptButton.setOnClickListener(v -> listener.bindItem(InviteViewHolder.this, invites.get(position), 0));
            ignoreButton.setOnClickListener(v -> listener.bindItem(InviteViewHolder.this, invites.get(position), 1));
            rootView = itemView;
        }
    }
}
