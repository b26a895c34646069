/*
 * Lists rooms from RoomManager.searchMediaPage in a grid and lets you open a room or toggle its
 * favorite flag. onCreateView inflates the layout, registers for RoomStateEvent, sizes the grid
 * through Utils.getColumnCount and logs a view event. It then fills the adapter in the search
 * callback, hiding the progress bar and showing the empty text when no rooms come back. Any
 * RoomStateEvent finishes the host activity, and onDestroy removes the registration.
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
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.evnelix.plugdj.PlugDJ;
import com.evnelix.plugdj.PlugDJApplication;
import com.evnelix.plugdj.R;
import com.evnelix.plugdj.api.appevents.AppEvent;
import com.evnelix.plugdj.api.appevents.RoomStateEvent;
import com.evnelix.plugdj.api.model.PDJRoom;
import com.evnelix.plugdj.api.model.PDJUser;
import com.evnelix.plugdj.manager.AppEventManager;
import com.evnelix.plugdj.ui.CommunityActivity;
import com.evnelix.plugdj.ui.adapters.CommunitiesAdapter;
import com.evnelix.plugdj.ui.fragments.BaseFragment;
import com.evnelix.plugdj.utils.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import me.zhanghai.android.materialprogressbar.MaterialProgressBar;

public class FavoriteCommunitiesFragment extends BaseFragment
		implements AppEventManager.AppEventListener {

	/**
	 * Whether ads are enabled in the remote config.
	 */
	private boolean adsEnabled;

	RecyclerView communitiesList;
	MaterialProgressBar progressBar;
	TextView emptyText;

	GridLayoutManager layoutManager;
	int spanCount;

	public FavoriteCommunitiesFragment() {
	}

	@Override
	public void applyWindowInsets(WindowInsetsCompat insets) {
		PlugDJ.logDebug("Padding bottom: " + insets.getStableInsetBottom());
		// Bottom padding equal to the stable inset keeps the last row clear of the system bars.
		// The null check covers insets that arrive before the list is bound, or after the early
		// return left it unset.
		if (this.communitiesList != null) this.communitiesList.setPadding(0, 0, 0, insets.getStableInsetBottom());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		PlugDJ.logDebug("onCreateView - 2");
		View view = inflater.inflate(R.layout.fragment_communities, container, false);
		// When the activity is finishing, the fragment returns the bare layout: no registration,
		// no grid setup and no search, so the list fields stay null.
		if (this.getActivity().isFinishing()) {
			PlugDJ.logDebug("Activity is Finishing.");
			return view;
		}

		this.adsEnabled = PlugDJApplication.getRemoteConfig(this.getContext()).getBoolean("ads");

		// Undone in onDestroy. While registered, room state events reach onAppEvent.
		PlugDJ.getInstance().getConnectionManager().register(this, RoomStateEvent.class);

		this.communitiesList = view.findViewById(R.id.communities);
		this.progressBar = view.findViewById(R.id.progressbar);
		this.emptyText = view.findViewById(R.id.nofavorites_tv);

		this.spanCount = Utils
				.getColumnCount(this.getContext(), 180);

		this.layoutManager = new GridLayoutManager(this.getActivity(), this.spanCount);
		this.communitiesList.setLayoutManager(this.layoutManager);

		((PlugDJApplication) this.getActivity().getApplication()).getTracker()
				.send(new HitBuilders.EventBuilder()
						.setCategory("View")
						.setAction("Favorites")
						.build());

		PlugDJ.getInstance().getRoomManager()
				.searchMediaPage("", 100, 1, response -> {
					// Copies the response array into an ArrayList, so the adapter gets a list that
					// can grow or shrink rather than a fixed-size array view.
					List<PDJRoom> communities = new ArrayList<>(Arrays.asList(response.data));

					this.communitiesList.setAdapter(new CommunitiesAdapter(
						this::onCommunityClick, this::onFavoriteClick,
						communities, null));

					this.progressBar.setVisibility(View.GONE);
					// The empty text is only ever made visible here; nothing hides it again.
					if (communities.isEmpty()) {
						this.emptyText.setVisibility(View.VISIBLE);
					}
				});

		return view;
	}

	public void onCommunityClick(RecyclerView.ViewHolder holder, PDJRoom community, int position) {
		CommunitiesAdapter.RoomViewHolder roomViewHolder = (CommunitiesAdapter.RoomViewHolder) holder;
		CommunityActivity.Companion.openRoom(this.getContext(), community);
	}

	public void onFavoriteClick(RecyclerView.ViewHolder holder, PDJRoom community, int position) {
		CommunitiesAdapter.RoomViewHolder roomViewHolder =
				(CommunitiesAdapter.RoomViewHolder) holder;
		final PDJUser self = PlugDJ.getInstance().getMe();
		// Guests get an analytics event and the sign-up dialog, and the favorite flag is left
		// untouched.
		if (self.isGuest()) {
			((PlugDJApplication) this.getActivity().getApplication()).getTracker()
					.send(new HitBuilders.EventBuilder()
							.setCategory("Dialog")
							.setAction("View")
							.setLabel("Community: Trigger - Favorite Community")
							.build());
			this.getPdjActivity()
					.showGuestDialog("Please Sign Up or Login to add this Community as a " +
							"Favorite.", "Community: Trigger - Favorite Community");
		} else {
			HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder()
					.setCategory("Dashboard")
					.setAction("Community");
			// The branch follows the flag as it was before the click. For example, with true the
			// label is "Unfavorite", the line icon is shown, removeFromWaitlist is called, and the
			// flip at the end makes the flag false.
			if (community.isFavorite()) {
				builder.setLabel("Unfavorite");
				roomViewHolder.getFavoriteIcon().setColorFilter(Color.parseColor("#7c828e"),
						PorterDuff.Mode.SRC_ATOP);
				roomViewHolder.getFavoriteIcon().setImageDrawable(
						this.getActivity().getResources().getDrawable(R.drawable.icon_fav_line));

				PlugDJ.getInstance().getRoomManager().removeFromWaitlist(community.getId());
			} else {
				builder.setLabel("Favorite");
				roomViewHolder.getFavoriteIcon().setColorFilter(Color.parseColor("#aa75ff"),
						PorterDuff.Mode.SRC_ATOP);
				roomViewHolder.getFavoriteIcon().setImageDrawable(
						this.getActivity().getResources().getDrawable(R.drawable.icon_fav_fill));

				PlugDJ.getInstance().getRoomManager().moveDJ(community.getId());
			}
			((PlugDJApplication) this.getActivity().getApplication()).getTracker()
					.send(builder.build());

			// Flipped only after the icon, the request and the event have used the old value; a
			// repeat click takes the other branch.
			community.setFavorite(!community.isFavorite());
		}
	}

	@Override
	public void onAppEvent(PlugDJ plugDJ, AppEvent event, Object data) {
		if (event instanceof RoomStateEvent) {
			// Any room state event closes the whole host activity, not just this fragment.
			this.getActivity().finish();
		}
	}

	@Override
	public void onDestroy() {
		// Guards against a missing singleton before unregistering the listener added in
		// onCreateView.
		if (PlugDJ.getInstance() != null)
			PlugDJ.getInstance().getConnectionManager().unregister(this);
		super.onDestroy();
	}
}
