/*
 * Shows the user's playlists, with the one active playlist in a separate header and the rest in a
 * RecyclerView list sorted by name. onCreateView wires up the views, the create-playlist dialog
 * and the event registration, then calls refreshPlaylists. refreshPlaylists rebuilds the shared
 * playlists list from the settings manager and redraws the header. It runs again on every resume,
 * and on playlist-create or playlist events delivered through onAppEvent. The adapter reports row
 * actions back through bindItem, where opening starts PlaylistActivity and activating triggers a
 * media fetch followed by another refresh.
 */
package com.evnelix.plugdj.ui.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.WindowInsetsCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.analytics.HitBuilders;
import com.evnelix.plugdj.PlugDJ;
import com.evnelix.plugdj.PlugDJApplication;
import com.evnelix.plugdj.R;
import com.evnelix.plugdj.api.appevents.AppEvent;
import com.evnelix.plugdj.api.appevents.FeedbackRequestEvent;
import com.evnelix.plugdj.api.appevents.PlaylistCreateEvent;
import com.evnelix.plugdj.api.appevents.PlaylistOnlyEvent;
import com.evnelix.plugdj.api.model.PDJMedia;
import com.evnelix.plugdj.api.model.PDJPlaylist;
import com.evnelix.plugdj.api.translation.PDJMyPlaylistsSection;
import com.evnelix.plugdj.manager.AppEventManager;
import com.evnelix.plugdj.manager.PlaylistManager;
import com.evnelix.plugdj.ui.MyPlaylistsActivity;
import com.evnelix.plugdj.ui.PlaylistActivity;
import com.evnelix.plugdj.ui.adapters.PlaylistsAdapter;
import com.evnelix.plugdj.ui.views.PDJFeedbackView;
import com.evnelix.plugdj.utils.ItemBinder;
import com.evnelix.plugdj.utils.TextBuilder;

import java.util.ArrayList;
import java.util.Collections;

import me.zhanghai.android.materialprogressbar.MaterialProgressBar;

public class MyPlaylistsFragment extends BaseFragment
        implements AppEventManager.AppEventListener, ItemBinder<PDJPlaylist> {

    /**
     * Translated strings used for the dialog texts and the empty-playlist notice; loaded in
     * onCreateView.
     */
    private PDJMyPlaylistsSection myPlaylists;

    private RelativeLayout activePlaylistClickable;
    private RelativeLayout activePlaylistView;
    private TextView activePlaylistNameView;
    private TextView songTitleView;
    private TextView playlistCountView;
    private TextView infoView;
    private MaterialProgressBar progressBar;
    private RecyclerView playlistsView;

    /**
     * Set by refreshPlaylists to the first playlist flagged active, or null when none is; the
     * header click listener reads it at click time.
     */
    public PDJPlaylist activePlaylist;

    /**
     * The same instance is handed to PlaylistsAdapter, so refreshPlaylists must clear and refill
     * it in place rather than replace it, or the adapter would keep showing the old rows.
     */
    final ArrayList<PDJPlaylist> playlists = new ArrayList<>();

    private PlaylistsAdapter playlistAdapter;

    @Override
    public void applyWindowInsets(WindowInsetsCompat windowInsetsCompat) {
        // Bottom padding by the stable inset keeps the last rows and the feedback view clear of
        // the system bar area; the list is null-checked because it is assigned only in
        // onCreateView.
        if (playlistsView != null) playlistsView.setPadding(0, 0, 0, windowInsetsCompat.getStableInsetBottom());
        getView().findViewById(R.id.pdjFeedbackView).setPadding(0, 0, 0, windowInsetsCompat.getStableInsetBottom());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_myplaylists, container, false);

        // Returning early here leaves the view fields, the adapter and the event registration
        // unset.
        if(getActivity().isFinishing()) {
            PlugDJ.logDebug("Activity is Finishing.");
            return v;
        }

        getPdjActivity().showFeedbackIfNeeded((PDJFeedbackView) v.findViewById(R.id.pdjFeedbackView));

        myPlaylists = PlugDJApplication.getTranslation().getMyPlaylists();

        activePlaylistClickable = (RelativeLayout) v.findViewById(R.id.active_playlist_clickable);

        activePlaylistView = (RelativeLayout) v.findViewById(R.id.active_playlist_view);
        // Hidden until refreshPlaylists finds an active playlist.
        activePlaylistView.setVisibility(View.GONE);

        activePlaylistClickable.setOnClickListener(view -> {
            ((PlugDJApplication) getActivity().getApplication()).getTracker().send(new HitBuilders.EventBuilder()
                    .setCategory("Playlist")
                    .setAction("Playlist Manage")
                    .setLabel("Playlist Opened")
                    .build());
            Intent intent = new Intent(view.getContext(), PlaylistActivity.class);
            Bundle bundle = new Bundle();
            // PlaylistActivity receives the playlist to show through the "playlistId" extra, the
            // same key bindItem uses.
            bundle.putInt("playlistId", activePlaylist.getId());
            intent.putExtras(bundle);
            view.getContext().startActivity(intent);
        });

        activePlaylistNameView = (TextView) v.findViewById(R.id.active_playlist_name_tv);
        songTitleView = (TextView) v.findViewById(R.id.active_playlist_songtitle_tv);
        playlistCountView = (TextView) v.findViewById(R.id.playlist_count_tv);
        infoView = (TextView) v.findViewById(R.id.info_tv);
        progressBar = (MaterialProgressBar) v.findViewById(R.id.progressbar);
        playlistsView = (RecyclerView) v.findViewById(R.id.playlists);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(v.getContext());
        // Auto-measure lets the RecyclerView size itself to its rows inside the surrounding
        // layout.
        mLayoutManager.setAutoMeasureEnabled(true);
        playlistsView.setLayoutManager(mLayoutManager);

        ((MyPlaylistsActivity) getActivity()).getOptionButton().setIcon(R.drawable.icon_add);
        ((MyPlaylistsActivity) getActivity()).getOptionButton().setVisibility(View.VISIBLE);
        ((MyPlaylistsActivity) getActivity()).getOptionButton().setOnClickListener(view ->
                new MaterialDialog.Builder(view.getContext())
                        .title(myPlaylists.CREATE_DIALOG_TITLE)
                        .inputRange(1, 24)
                        .inputType(InputType.TYPE_CLASS_TEXT)
                        .positiveText(myPlaylists.CREATE_DIALOG_PLAYLIST_POSITIVE)
                        .negativeText(myPlaylists.CREATE_DIALOG_PLAYLIST_NEGATIVE)
                        .input(myPlaylists.CREATE_DIALOG_PLAYLIST_NAME_HINT, "", (dialog, input) -> {
                            String name = input.toString();
                            // No local refresh follows; the list updates when PlaylistCreateEvent
                            // arrives. The dialog limits the name to 1–24 characters.
                            PlugDJ.getInstance().getSettingsManager().createPlaylist(name);
                        }).show());

        // The adapter is created before the first refresh so that refreshPlaylists can call
        // notifyDataSetChanged on it.
        playlistsView.setAdapter(playlistAdapter = new PlaylistsAdapter(playlists, this));

        // This is the first fill; onResume refreshes again right after, so both calls run when the
        // fragment first appears.
        refreshPlaylists();

        // Only these three event types reach onAppEvent; onDestroy undoes the registration.
        PlugDJ.getInstance().getConnectionManager().register(this,
                PlaylistCreateEvent.class,
                PlaylistOnlyEvent.class,
                FeedbackRequestEvent.class);

        return v;
    }

    @Override
    public void onDestroy() {
        // The guard skips unregistering when no PlugDJ instance exists.
        if (PlugDJ.getInstance() != null)
            PlugDJ.getInstance().getConnectionManager().unregister(this);
        super.onDestroy();
    }

    public void refreshPlaylists() {

        // Starting from null and an empty list means a playlist removed or deactivated since the
        // last call does not linger.
        activePlaylist = null;
        playlists.clear();

        final PlaylistManager playlistManager = PlugDJ.getInstance()
                .getSettingsManager();

        // Only the first playlist flagged active is taken; any later active ones stay in the list.
        for(PDJPlaylist playlist : playlistManager.getPlaylists()) {
            if (playlist.isActive()) {
                activePlaylist = playlist;
                break;
            }
        }

        // Sorts the list returned by getPlaylists in place, ignoring case. Example: Beta (active),
        // alpha and Gamma sort to alpha, Beta, Gamma, and the rows shown below the header are
        // alpha, Gamma.
        Collections.sort(playlistManager.getPlaylists(), (playlist, playlist2) ->
                playlist.getName().toLowerCase().compareTo(playlist2.getName().toLowerCase()));

        // The active playlist is shown in its own header, not in the list
        playlists.addAll(playlistManager.getPlaylists());
        // When no playlist is active this removes null, which leaves the list unchanged unless it
        // holds a null element.
        playlists.remove(activePlaylist);


        if (activePlaylist != null) {
            infoView.setVisibility(View.GONE);
            activePlaylistView.setVisibility(View.VISIBLE);
            activePlaylistNameView.setText(activePlaylist.getName());
            try {
                // An empty media list makes get(0) throw, and the catch below turns that into the
                // red empty-playlist notice; any other failure while building the title lands
                // there too.
                PDJMedia media = (PDJMedia) activePlaylist.getMediaList().get(0);
                String title = new TextBuilder(media.getAuthor())
                        .append(" - ")
                        .append(media.getTitle())
                        .toString();
                songTitleView.setText(title);
            } catch (Exception exc) {
                songTitleView.setText(Html.fromHtml("<font color='red'>"+ myPlaylists.ACTIVATED_PLAYLIST_EMPTY));
            }
            // Concatenating with an empty string turns the count into text.
            playlistCountView.setText("" + activePlaylist.getCount());
        } else {
            activePlaylistView.setVisibility(View.GONE);
            infoView.setVisibility(View.VISIBLE);
        }

        playlistAdapter.notifyDataSetChanged();
        // The spinner stays visible only until the first refresh finishes.
        progressBar.setVisibility(View.GONE);
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshPlaylists();
    }

    @Override
    public void onAppEvent(PlugDJ pdj, AppEvent appEvent, Object data) {
        if (appEvent instanceof PlaylistCreateEvent) {
            ((PlugDJApplication) getActivity().getApplication()).getTracker().send(new HitBuilders.EventBuilder()
                    .setCategory("Playlist")
                    .setAction("Playlist Manage")
                    .setLabel("Playlist Created")
                    .build());
            Bundle bundle = getPdjActivity().getIntent().getExtras();
            if(bundle != null) {
                // The empty default keeps equalsIgnoreCase from running on null when the extra is
                // missing.
                String action = bundle.getString("action", "");
                // Matches only when the screen was opened with this exact action extra, ignoring
                // case, and then counts the creation a second time under the push-notification
                // category.
                if (action.equalsIgnoreCase("Day 1/X -  Create Your First Playlist")) {
                    PlugDJ.logInfo("Created playlist from notification!");
                    getPdjActivity().getPdjApplication().getTracker().send(new HitBuilders.EventBuilder()
                            .setCategory("Push Notification (Day)")
                            .setAction("Day 1/X -  Create Your First Playlist")
                            .setLabel("Playlist Created")
                            .build());
                }
            }
            refreshPlaylists();
        } else if (appEvent instanceof PlaylistOnlyEvent) {
            refreshPlaylists();
        } else if(appEvent instanceof FeedbackRequestEvent && getView() != null) {
            getPdjActivity().showFeedbackIfNeeded((PDJFeedbackView) getView().findViewById(R.id.pdjFeedbackView));
        }
    }

    /**
     * The position argument is used as an action code from the adapter, not as a row index; any
     * value other than 0 or 1 does nothing.
     */
    @Override
    public void bindItem(RecyclerView.ViewHolder viewHolder, PDJPlaylist item, int position) {
        // 0 opens the playlist, 1 activates it
        if(position == 0) {
            ((PlugDJApplication) getActivity().getApplication()).getTracker().send(new HitBuilders.EventBuilder()
                    .setCategory("Playlist")
                    .setAction("Playlist Manage")
                    .setLabel("Playlist Opened")
                    .build());
            Intent intent = new Intent(getContext(), PlaylistActivity.class);
            Bundle bundle = new Bundle();
            bundle.putInt("playlistId", item.getId());
            intent.putExtras(bundle);
            getContext().startActivity(intent);
        } else if(position == 1) {
            ((PlugDJApplication) getActivity().getApplication()).getTracker().send(new HitBuilders.EventBuilder()
                    .setCategory("Playlist")
                    .setAction("Playlist Manage")
                    .setLabel("Playlist Activated")
                    .build());
            // Activation is sent first, then the playlist's media is fetched; the refresh in the
            // callback shows the new header with its first song, and no refresh runs before it.
            PlugDJ.getInstance().getSettingsManager().activatePlaylist(item.getId());
            PlugDJ.getInstance().getSettingsManager().fetchPlaylistMedia(item.getId(), playlist -> {
                refreshPlaylists();});
        }
    }

}
