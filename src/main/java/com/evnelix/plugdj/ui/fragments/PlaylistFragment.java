/*
 * Shows one saved playlist's tracks in a list whose order can be changed by dragging, with buttons
 * to activate, shuffle, rename and delete the playlist and a row menu to rename or delete a single
 * track. The playlist is found by the id in the fragment arguments or the saved state, and its
 * tracks are copied into mediaItems, the list that SongAdapter draws. User actions are sent to the
 * settings manager. Results come back as session and connection events that refresh or redraw the
 * list, and both listeners are removed in onDestroy. Edit mode is switched from the activity's
 * option button, and isReady leaves it before reporting true.
 */
package com.evnelix.plugdj.ui.fragments;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.percent.PercentRelativeLayout;
import android.support.v4.view.WindowInsetsCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.analytics.HitBuilders;
import com.evnelix.plugdj.PlugDJ;
import com.evnelix.plugdj.PlugDJApplication;
import com.evnelix.plugdj.R;
import com.evnelix.plugdj.api.appevents.AppEvent;
import com.evnelix.plugdj.api.appevents.IntArrayEvent;
import com.evnelix.plugdj.api.appevents.MediaArrayEvent;
import com.evnelix.plugdj.api.appevents.PlaylistPairEvent;
import com.evnelix.plugdj.api.appevents.PlaylistUpdateEvent;
import com.evnelix.plugdj.api.events.AdvanceEvent;
import com.evnelix.plugdj.api.events.PlaylistCycleEvent;
import com.evnelix.plugdj.api.model.PDJMedia;
import com.evnelix.plugdj.api.model.PDJPlaylist;
import com.evnelix.plugdj.api.model.PDJRoomState;
import com.evnelix.plugdj.api.translation.PDJPlaylistSection;
import com.evnelix.plugdj.api.websocket.model.EventHandler;
import com.evnelix.plugdj.manager.AppEventManager;
import com.evnelix.plugdj.manager.WebSocketEventDispatcher;
import com.evnelix.plugdj.ui.PlaylistActivity;
import com.evnelix.plugdj.ui.PreviewActivity;
import com.evnelix.plugdj.ui.adapters.SongAdapter;
import com.evnelix.plugdj.ui.views.DividerItemDecoration;
import com.evnelix.plugdj.ui.views.DragSortTouchHelper;
import com.evnelix.plugdj.ui.views.PlugIconButton;
import com.evnelix.plugdj.utils.ItemBinder;
import com.evnelix.plugdj.utils.ReadyProvider;

import java.util.ArrayList;

import me.zhanghai.android.materialprogressbar.MaterialProgressBar;

public class PlaylistFragment extends BaseFragment implements WebSocketEventDispatcher.WebSocketEventListener, AppEventManager.AppEventListener, ReadyProvider, ItemBinder<PDJMedia> {

    /**
     * Set in onCreateView and used for the toolbar title and the option button that switches edit
     * mode.
     */
    private PlaylistActivity playlistActivity;
    private MaterialProgressBar progressBar;
    private PlugIconButton activateBtn;
    private RecyclerView songsList;
    private PDJPlaylist playlist;
    private SongAdapter adapter;
    private PercentRelativeLayout buttonsView;
    /**
     * The buttons bar's original layout params, kept so the bar can get its height back after edit
     * mode has collapsed it to zero.
     */
    private LinearLayout.LayoutParams layoutParams;
    private AdView adView;
    private boolean adsEnabled;
    private RelativeLayout renameBtn;
    private RelativeLayout deleteBtn;
    private RelativeLayout shuffleBtn;
    private DragSortTouchHelper dragHelper;
    /**
     * Translated labels and dialog texts; the row menu also matches the clicked item against these
     * strings.
     */
    private PDJPlaylistSection playlistStrings;
    /**
     * Raw list shared with SongAdapter and filled only with PDJMedia. It is cleared and refilled
     * in place rather than replaced, so the object given to the adapter stays the one being
     * changed.
     */
    private ArrayList mediaItems = new ArrayList();

    @Override
    public void applyWindowInsets(WindowInsetsCompat windowInsets) {
        // Bottom padding equal to the stable bottom inset keeps the last rows and the ad above the
        // system navigation area.
        getView().setPadding(0, 0, 0, windowInsets.getStableInsetBottom());
    }

    /**
     * Copies the on-screen order back into the playlist model after a local reorder. The model
     * list is rebuilt from mediaItems, and its count is reset to match so the reload check in
     * onCreateView sees it as complete.
     */
    private void syncPlaylistMedia() {
        playlist.getMediaList().clear();
        for (Object ob : mediaItems) {
            if (ob instanceof PDJMedia) {
                playlist.getMediaList().add(((PDJMedia) ob));
            }
        }
        playlist.setCount(playlist.getMediaList().size());
    }

    /**
     * Opposite direction to syncPlaylistMedia: replaces the displayed items with the model's
     * current media and redraws every row.
     */
    public void refreshMediaList() {
        mediaItems.clear();
        mediaItems.addAll(playlist.getMediaList());
        adapter.notifyDataSetChanged();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_playlist, container, false);

        // Returns the bare layout without setting any field, so adapter stays null; the event
        // handlers check adapter for null for this reason.
        if (getActivity().isFinishing()) {
            PlugDJ.logDebug("Activity is Finishing.");
            return view;
        }

        // On first creation there is no saved state, so the playlist id is read from the fragment
        // arguments; after recreation it comes from onSaveInstanceState.
        if (savedInstanceState == null)
            savedInstanceState = getArguments();

        adsEnabled = PlugDJApplication.getRemoteConfig(getContext()).getBoolean("ads");
        adsEnabled = true;
        playlistStrings = PlugDJApplication.getTranslation().getPlaylist();

        PlugDJ.logDebug("id:" + savedInstanceState.getInt("playlistId"));
        playlist = PlugDJ.getInstance().getSettingsManager().findPlaylistById(savedInstanceState.getInt("playlistId"));
        PlugDJ.logDebug("pl:" + playlist);

        playlistActivity = ((PlaylistActivity) getActivity());
        playlistActivity.setToolbarTitle(playlist.getName());

        playlistActivity.getOptionButton().setIcon(R.drawable.icon_playlists);
        playlistActivity.getOptionButton().setTint(Color.parseColor("#D0D1D2"));
        playlistActivity.getOptionButton().setVisibility(View.VISIBLE);
        // The option button switches edit mode, which shows each row's more icon and turns on
        // dragging.
        playlistActivity.getOptionButton().setOnClickListener(this::toggleEditMode);

        progressBar = (MaterialProgressBar) view.findViewById(R.id.progressbar);
        buttonsView = (PercentRelativeLayout) view.findViewById(R.id.buttons_view);
        layoutParams = ((LinearLayout.LayoutParams) buttonsView.getLayoutParams());
        activateBtn = (PlugIconButton) view.findViewById(R.id.activate_btn);
        // An active playlist gets a button that can't be clicked. Otherwise a click asks for
        // activation and shows the in-progress label; PlaylistPairEvent later sets the activated
        // label.
        if (getPlaylist().isActive()) {
            activateBtn.setTitle(playlistStrings.ACTIVATED_BUTTON);
            activateBtn.setClickable(false);
        } else {
            activateBtn.setTitle(playlistStrings.ACTIVATE_BUTTON);
            activateBtn.setOnClickListener(v -> {
                PlugDJ.getInstance().getSettingsManager().activatePlaylist(playlist.getId());
                activateBtn.setTitle(playlistStrings.ACTIVATING_BUTTON);
                activateBtn.setClickable(false);
            });
        }
        songsList = (RecyclerView) view.findViewById(R.id.songs);
        songsList.addItemDecoration(new DividerItemDecoration(getActivity(), null));

        adapter = new SongAdapter(playlist, mediaItems, this);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        layoutManager.setAutoMeasureEnabled(true);
        songsList.setLayoutManager(layoutManager);

        // The rule below reads the room state again on each check, so the lock on the playing
        // track follows the booth as it changes.
        dragHelper = new DragSortTouchHelper();
        // Returns true for positions outside the list and for the track currently being played from this playlist
        dragHelper.setDragEnabledCheck(position -> {
                    if (position < 0 || position > adapter.getItemCount() - 1) {
                        return true;
                    }
                    if (position == 0) {
                        PDJRoomState state = PlugDJ.getInstance().getRoomManager().getRoomState();
                        if (state != null && state.getBooth().getCurrentDJ() == PlugDJ.getInstance().getMe().getId() && state.getPlayback().getPlaylistID() == playlist.getId()) {
                            return true;
                        }
                    }
                    return false;
                }
        );
        dragHelper.setOnMoveListener((from, to) -> {
                    // Dropping onto index 0 while the head is in play from this playlist is
                    // ignored, so neither the local list nor the server changes.
                    if (to == 0) {
                        PDJRoomState state = PlugDJ.getInstance().getRoomManager().getRoomState();
                        if (state != null && state.getBooth().getCurrentDJ() == PlugDJ.getInstance().getMe().getId() && state.getPlayback().getPlaylistID() == playlist.getId()) {
                            return;
                        }
                    }
                    ((PlugDJApplication) getActivity().getApplication())
                            .getTracker().send(new HitBuilders.EventBuilder()
                                    .setCategory("Playlist")
                                    .setAction("Playlist Manage")
                                    .setLabel("Song Moved")
                                    .build()
                            );
                    PlugDJ.logInfo("onItemMoved " + from + " to " + to);
                    // Remove then insert. With [A,B,C,D], moving from 0 to 3 leaves [B,C,D] of
                    // size 3, so A is appended to give [B,C,D,A]. Moving from 3 to 1 gives
                    // [A,D,B,C].
                    PDJMedia moveTrack = ((PDJMedia) mediaItems.remove(from));
                    if (to == mediaItems.size()) {
                        mediaItems.add(moveTrack);
                    } else {
                        mediaItems.add(to, moveTrack);
                    }
                    adapter.notifyDataSetChanged();
                    // The server is told to place the moved track before the one now after it. For
                    // [A,D,B,C] that is B. For [B,C,D,A] index 4 does not exist, the exception is
                    // swallowed, and beforeID is -1 for the end of the list.
                    PDJMedia track = null;
                    try {
                        track = ((PDJMedia) mediaItems.get(to + 1));
                    } catch (Exception ignored) {
                    }
                    int beforeID = track != null ? track.getId() : -1;
                    PlugDJ.getInstance().getSettingsManager().moveMedia(playlist.getId(), moveTrack.getId(), beforeID);
                    // Writes the new local order into the model without waiting for a server
                    // event.
                    syncPlaylistMedia();
                }
        );
        songsList.addItemDecoration(dragHelper);
        songsList.addOnItemTouchListener(dragHelper);
        songsList.addOnScrollListener(dragHelper.getScrollListener());

        renameBtn = ((RelativeLayout) view.findViewById(R.id.rename_btn));
        deleteBtn = ((RelativeLayout) view.findViewById(R.id.delete_btn));
        shuffleBtn = ((RelativeLayout) view.findViewById(R.id.shuffle_btn));

        // The shuffled order is shown when a MediaArrayEvent reaches onAppEvent, which refreshes
        // the list and records the shuffle.
        shuffleBtn.setOnClickListener(v -> PlugDJ.getInstance().getSettingsManager().shufflePlaylist(playlist.getId()));
        deleteBtn.setOnClickListener(v -> new MaterialDialog.Builder(v.getContext())
                .content(playlistStrings.DELETE_DIALOG_TEXT)
                .positiveText(playlistStrings.DELETE_DIALOG_POSITIVE)
                .onPositive((dialog, which) -> {
                    ((PlugDJApplication) getActivity().getApplication())
                            .getTracker().send(new HitBuilders.EventBuilder()
                                    .setCategory("Playlist")
                                    .setAction("Playlist Manage")
                                    .setLabel("Playlist Deleted")
                                    .build()
                            );
                    PlugDJ.getInstance().getSettingsManager().deletePlaylist(playlist);
                    // After deletion the screen is left, since the playlist it shows no longer
                    // exists.
                    getActivity().onBackPressed();
                })
                .negativeText(playlistStrings.DELETE_DIALOG_NEGATIVE)
                .build()
                .show());
        renameBtn.setOnClickListener(v -> new MaterialDialog.Builder(v.getContext())
                .content(playlistStrings.RENAME_DIALOG_TEXT)
                .inputRange(1, 24)
                .inputType(InputType.TYPE_CLASS_TEXT)
                .positiveText(playlistStrings.RENAME_DIALOG_POSITIVE)
                .negativeText(playlistStrings.RENAME_DIALOG_NEGATIVE)
                .input(playlistStrings.RENAME_DIALOG_HINT_EDIT_TEXT, playlist.getName(), (dialog, input) -> {
                    ((PlugDJApplication) getActivity().getApplication())
                            .getTracker().send(new HitBuilders.EventBuilder()
                                    .setCategory("Playlist")
                                    .setAction("Playlist Manage")
                                    .setLabel("Playlist Renamed")
                                    .build()
                            );
                    final String s = input.toString();
                    // The toolbar title is changed at once from the typed text rather than from a
                    // server reply.
                    PlugDJ.getInstance().getSettingsManager().renamePlaylist(playlist, s);
                    ((PlaylistActivity) getActivity()).setToolbarTitle(s);
                })
                .show()
        );

        songsList.setAdapter(adapter);
        // Session events (playlist cycle, track advance) and connection events are registered
        // separately here, and onDestroy removes both.
        registerEvents();

        PlugDJ.getInstance().getConnectionManager().register(this,
                MediaArrayEvent.class,
                PlaylistPairEvent.class,
                IntArrayEvent.class,
                PlaylistUpdateEvent.class);

        // Cached media is shown first. When the stored count differs from the loaded list size,
        // for example a count of 30 with 0 loaded, the full media is fetched, and the callback
        // redraws the list and hides the spinner.
        refreshMediaList();

        if (playlist.getCount() != playlist.getMediaList().size()) {
            PlugDJ.getInstance().getSettingsManager().loadPlaylistMedia(playlist.getId(), playlist -> {
                refreshMediaList();
                progressBar.setVisibility(View.GONE);
            });
        } else {
            progressBar.setVisibility(View.GONE);
        }
        adView = (AdView) view.findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
        return view;
    }

    /**
     * Switches edit mode; the view argument is not used, so isReady passes null.
     */
    private void toggleEditMode(View view) {
        adapter.setShowMoreIcon(!adapter.isShowMoreIcon());
        if (adapter.isShowMoreIcon()) {
            playlistActivity.getOptionButton().setIcon(R.drawable.icon_activate);
            // In edit mode drags start from the row's more button. The bar slides up 100 px and is
            // then collapsed to zero height, so the list gets the space.
            dragHelper.setDragHandleId(R.id.more_btn);
            buttonsView.animate()
                    .translationY(-100)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            buttonsView.setLayoutParams(new LinearLayout.LayoutParams(layoutParams.width, 0));
                            super.onAnimationEnd(animation);
                        }
                    })
                    .start();
        } else {
            playlistActivity.getOptionButton().setIcon(R.drawable.icon_playlists);
            // A handle id of -1 clears the drag handle. The saved params are restored before the
            // slide back so the bar has its height while it moves.
            dragHelper.setDragHandleId(-1);
            buttonsView.setLayoutParams(layoutParams);
            // ViewPropertyAnimator keeps its listener for later animations, so it is cleared here;
            // otherwise the collapse listener would run again at the end of this slide and set the
            // height to zero.
            buttonsView.animate().setListener(null)
                    .translationY(0)
                    .start();
        }
        // Rebinds every row so the more icon appears or disappears with the mode.
        adapter.notifyDataSetChanged();
        playlistActivity.getOptionButton().setTint(Color.parseColor("#D0D1D2"));
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        PlugDJ.logDebug("PlaylistFragment:onSaveInstanceState");
        // Only the id is saved; onCreateView looks the playlist up again through the settings
        // manager.
        outState.putInt("playlistId", playlist.getId());
        super.onSaveInstanceState(outState);
    }

    public PDJPlaylist getPlaylist() {
        return playlist;
    }

    public void registerEvents() {
        PlugDJ.getInstance().getSessionManager().register(this,
                PlaylistCycleEvent.class,
                AdvanceEvent.class
        );
    }

    public void unregisterEvents() {
        PlugDJ.getInstance().getSessionManager().unregister(this);
    }

    @Override
    public void onAppEvent(PlugDJ pdj, EventHandler event, PDJRoomState state, Object data) {
        // The event data is the id of the cycled playlist, and the list is reloaded only when it
        // is this one and the adapter exists.
        if (event instanceof PlaylistCycleEvent) {
            PlaylistCycleEvent cycleEvent = (PlaylistCycleEvent) event;
            final int plId = (int) data;
            if (plId == getPlaylist().getId() && adapter != null) {
                refreshMediaList();
            }
        }
        if (event instanceof AdvanceEvent) {
            if (adapter != null) {
                // Only row 0 is rebound on a track advance, since this class's drag rules single
                // out index 0 against the room's playback.
                adapter.notifyItemChanged(0);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Both the connection listener and the session listener are removed, but only while the
        // PlugDJ instance still exists.
        if (PlugDJ.getInstance() != null) {
            PlugDJ.getInstance().getConnectionManager().unregister(this);
            unregisterEvents();
        }
        super.onDestroy();
    }

    @Override
    public boolean isReady() {
        // While edit mode is on, this call leaves edit mode and reports not ready, so the next
        // call returns true.
        if (adapter.isShowMoreIcon()) {
            toggleEditMode(null);
            return false;
        }
        return true;
    }

    @Override
    public void onAppEvent(PlugDJ pdj, AppEvent event, Object data) {
        // A media array replaces the displayed order and is recorded as a shuffle.
        if (event instanceof MediaArrayEvent) {
            final MediaArrayEvent evt = (MediaArrayEvent) event;
            refreshMediaList();
            ((PlugDJApplication) getActivity().getApplication())
                    .getTracker().send(new HitBuilders.EventBuilder()
                            .setCategory("Playlist")
                            .setAction("Playlist Manage")
                            .setLabel("Playlist Shuffled")
                            .build()
                    );
        } else if (event instanceof PlaylistPairEvent) {
            activateBtn.setTitle(playlistStrings.ACTIVATED_BUTTON);
        } else if (event instanceof PlaylistUpdateEvent) {
            // A playlist update redraws the rows from the current items without reloading them
            // from the model.
            adapter.notifyDataSetChanged();
        } else if (event instanceof IntArrayEvent) {
            refreshMediaList();
        }
    }

    @Override
    public void bindItem(RecyclerView.ViewHolder viewHolder, PDJMedia item, final int pos) {
        // Here pos picks an action, not a row: 0 opens PreviewActivity with the item's format type
        // and cid, 1 opens the rename/delete menu at the row's more button, and any other value
        // does nothing.
        if (pos == 0) {
            Intent intent = new Intent(getContext(), PreviewActivity.class);
            Bundle params = new Bundle();
            params.putInt("format", item.getFormat().getType());
            params.putString("cid", item.getCid());
            intent.putExtras(params);
            getContext().startActivity(intent);
        } else if (pos == 1) {
            SongAdapter.SongViewHolder rowHolder = (SongAdapter.SongViewHolder) viewHolder;
            PopupMenu menu = new PopupMenu(getContext(), rowHolder.getMoreButton());
            menu.getMenu().add(playlistStrings.ITEM_MENU_RENAME);
            menu.getMenu().add(playlistStrings.ITEM_MENU_DELETE);
            menu.setOnMenuItemClickListener(menuItem -> {
                        String s = menuItem.getTitle().toString();
                        // The clicked item is told apart by comparing its title, ignoring case,
                        // with the translated menu labels.
                        if (s.equalsIgnoreCase(playlistStrings.ITEM_MENU_RENAME)) {
                            View dialogView = View.inflate(getContext(), R.layout.rename_dialog, null);
                            final MaterialDialog renameDialog = new MaterialDialog.Builder(getContext())
                                    .customView(dialogView, true)
                                    .title(playlistStrings.ITEM_MENU_DIALOG_RENAME_TITLE)
                                    .negativeText(playlistStrings.ITEM_MENU_DIALOG_RENAME_NEGATIVE)
                                    .positiveText(playlistStrings.ITEM_MENU_DIALOG_RENAME_POSITIVE)
                                    .build();
                            renameDialog.show();
                            EditText artist = ((EditText) dialogView.findViewById(R.id.artist_et));
                            EditText title = ((EditText) dialogView.findViewById(R.id.title_et));
                            artist.setText(item.getAuthor());
                            title.setText(item.getTitle());
                            TextWatcher watcher = new TextWatcher() {
                                @Override
                                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                                }

                                @Override
                                public void onTextChanged(CharSequence s, int start, int before, int count) {
                                    if (s.length() < 1)
                                        renameDialog.getActionButton(DialogAction.POSITIVE).setEnabled(false);
                                    else
                                        renameDialog.getActionButton(DialogAction.POSITIVE).setEnabled(true);
                                }

                                @Override
                                public void afterTextChanged(Editable s) {

                                }
                            };
                            // Priming the watcher sets the confirm button's state from the
                            // filled-in text before any edit. Each call overwrites the last, so
                            // the title call, made last, decides.
                            watcher.onTextChanged(artist.getText().toString(), 0, 0, 0);
                            watcher.onTextChanged(title.getText().toString(), 0, 0, 0);
                            artist.addTextChangedListener(watcher);
                            title.addTextChangedListener(watcher);
                            // Setting a click listener replaces the dialog's own handling of the
                            // confirm button, so the dialog must be dismissed here after the
                            // update is sent.
                            renameDialog.getActionButton(DialogAction.POSITIVE).setOnClickListener(v -> {
                                        ((PlugDJApplication) getActivity().getApplication())
                                                .getTracker().send(new HitBuilders.EventBuilder()
                                                        .setCategory("Playlist")
                                                        .setAction("Playlist Manage")
                                                        .setLabel("Song Renamed")
                                                        .build()
                                                );
                                        PlugDJ.getInstance().getSettingsManager().updateMedia(getPlaylist().getId(), item.getId(), title.getText().toString(), artist.getText().toString());
                                        renameDialog.dismiss();
                                    }
                            );
                        } else if (s.equalsIgnoreCase(playlistStrings.ITEM_MENU_DELETE)) {
                            new MaterialDialog.Builder(getContext())
                                    .content(playlistStrings.ITEM_MENU_DIALOG_DELETE_TEXT.replace("%mediaName%", item.getAuthor() + " - " + item.getTitle()))
                                    .negativeText(playlistStrings.ITEM_MENU_DIALOG_DELETE_NEGATIVE)
                                    .positiveText(playlistStrings.ITEM_MENU_DIALOG_DELETE_POSITIVE)
                                    .onPositive((dialog, which) -> {
                                        ((PlugDJApplication) getActivity().getApplication())
                                                .getTracker().send(new HitBuilders.EventBuilder()
                                                        .setCategory("Playlist")
                                                        .setAction("Playlist Manage")
                                                        .setLabel("Song Deleted")
                                                        .build()
                                                );
                                        PlugDJ.getInstance().getSettingsManager().deleteMedia(getPlaylist().getId(), item.getId());
                                    })
                                    .show();
                        }
                        // Every menu click is reported as handled, including a title that matches
                        // neither label.
                        return true;
                    }
            );
            menu.show();
        }
    }

}
