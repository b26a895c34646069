/*
 * Shows one user's profile screen. The user id comes from saved state or the fragment arguments,
 * and the friend action button is set up from FriendManager before anything loads. The profile is
 * fetched on the shared executor, then role badges, joined date, blurb, toolbar title and recent
 * plays are filled in on the main thread. HistoryAdapter gets this fragment as its ItemBinder, and
 * bindItem either previews the chosen track or opens its room. onSaveInstanceState writes the id
 * back under the same key, so a recreated fragment reloads the same profile.
 */
package com.evnelix.plugdj.ui.fragments.profile;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.evnelix.plugdj.PlugDJ;
import com.evnelix.plugdj.PlugDJApplication;
import com.evnelix.plugdj.PlugDJInstance;
import com.evnelix.plugdj.R;
import com.evnelix.plugdj.api.appevents.AppEvent;
import com.evnelix.plugdj.api.model.PDJFriendUser;
import com.evnelix.plugdj.api.model.PDJGlobalRole;
import com.evnelix.plugdj.api.model.PDJHistory;
import com.evnelix.plugdj.api.model.PDJProfile;
import com.evnelix.plugdj.api.model.PDJProfileUser;
import com.evnelix.plugdj.api.translation.PDJOtherSection;
import com.evnelix.plugdj.api.translation.PDJProfileSection;
import com.evnelix.plugdj.manager.AppEventManager;
import com.evnelix.plugdj.manager.FriendManager;
import com.evnelix.plugdj.service.task.FriendInvitesTask;
import com.evnelix.plugdj.ui.CommunityActivity;
import com.evnelix.plugdj.ui.PreviewActivity;
import com.evnelix.plugdj.ui.adapters.HistoryAdapter;
import com.evnelix.plugdj.ui.views.PlugIconButton;
import com.evnelix.plugdj.ui.views.ToolbarActivity;
import com.evnelix.plugdj.utils.ItemBinder;
import com.evnelix.plugdj.utils.RoleImageGetter;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import me.zhanghai.android.materialprogressbar.MaterialProgressBar;

/**
 * Listens for app events and acts on history entries picked in the recently-played list.
 */
public class ProfileFragment extends Fragment implements AppEventManager.AppEventListener, ItemBinder<PDJHistory> {

    private MaterialProgressBar progressBar;
    private RecyclerView historyList;
    private View rolesView;
    private TextView role1Text;
    private TextView role2Text;
    private TextView blurbText;
    private TextView joinedDateText;
    private TextView nothingText;
    private PlugIconButton actionButton;

    private PlugDJ plugDJ;
    private int userId;
    /**
     * Set only when the viewed user is already a friend; the removal dialog reads its name and id.
     */
    private PDJFriendUser friend;
    /**
     * Written on a background thread and read on the main thread; it stays null until the load
     * finishes, or for good if the profile is not found.
     */
    private PDJProfile profile;
    private View mainView;
    /**
     * Both translation sections are read once, when the fragment is constructed.
     */
    private PDJProfileSection profileStrings = PlugDJApplication.getTranslation().getProfile();
    private PDJOtherSection otherStrings = PlugDJApplication.getTranslation().getOther();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Returning null skips inflation and the profile load entirely, which leaves plugDJ null
        // for onDestroy.
        if (getActivity().isFinishing())
            return null;

        // Saved state wins over the arguments so the id survives recreation. If neither bundle has
        // "id", Bundle.getInt returns 0.
        Bundle data = savedInstanceState != null ? savedInstanceState : getArguments();
        userId = data.getInt("id");
        plugDJ = PlugDJ.getInstance();
        // The host must be a ToolbarActivity; it is used later to set the title and to leave the
        // screen after a removal.
        ToolbarActivity activity = (ToolbarActivity) getActivity();
        FriendManager friendManager = plugDJ.getMediaManager();
        final View layout = inflater.inflate(R.layout.fragment_profile, container, false);
        mainView = layout.findViewById(R.id.mainView);
        rolesView = layout.findViewById(R.id.roles_view);
        role1Text = (TextView) layout.findViewById(R.id.role1_tv);
        role2Text = (TextView) layout.findViewById(R.id.role2_tv);
        actionButton = (PlugIconButton) layout.findViewById(R.id.action_btn);
        progressBar = (MaterialProgressBar) layout.findViewById(R.id.progressbar);
        historyList = (RecyclerView) layout.findViewById(R.id.recentlyPlayed_rv);
        blurbText = (TextView) layout.findViewById(R.id.blurb_tv);
        joinedDateText = (TextView) layout.findViewById(R.id.joinedDate_tv);
        nothingText = (TextView) layout.findViewById(R.id.nothing_tv);
        LinearLayoutManager llm = new LinearLayoutManager(getContext());
        // Auto-measure lets the list size itself to its rows inside the surrounding layout.
        llm.setAutoMeasureEnabled(true);
        historyList.setLayoutManager(llm);
        // Friend status is read only once, at view creation, so the button's mode does not change
        // while the screen is open.
        if (!friendManager.isFriend(userId)) { //Show add friend button
            actionButton.setOnClickListener(v -> new MaterialDialog.Builder(getContext())
                    .neutralText(profileStrings.FRIEND_ADD_DIALOG_NEUTRAL)
                    .positiveText(profileStrings.FRIEND_ADD_DIALOG_POSITIVE)
                    .content(profileStrings.FRIEND_ADD_DIALOG_TEXT.replace("%username%", profile.getUser().getUsername()))
                    .title(profileStrings.FRIEND_ADD_DIALOG_TITLE)
                    .onPositive((dialog, which) -> {
                        plugDJ.getMediaManager().unfriendUser(profile.getUser());
                        Tracker t = ((PlugDJApplication) getActivity().getApplication()).getTracker();
                        t.send(new HitBuilders.EventBuilder()
                                .setCategory("User Profile")
                                .setAction("Friend Request")
                                .setLabel("Sent")
                                .build());
                    })
                    .build()
                    .show());
        } else { //Show remove friend button
            // Switches the button to its remove mode, with a different title and icon, and keeps
            // the friend record for the dialog.
            friend = friendManager.findFriendById(userId);
            actionButton.setTitle(profileStrings.REMOVE_FRIEND_BUTTON_TITLE);
            actionButton.setIcon(R.drawable.icon_clear);
            actionButton.setOnClickListener(v -> new MaterialDialog.Builder(getContext())
                    .neutralText(profileStrings.FRIEND_REMOVAL_DIALOG_NEUTRAL)
                    .positiveText(profileStrings.FRIEND_REMOVAL_DIALOG_POSITIVE)
                    .content(profileStrings.FRIEND_REMOVAL_DIALOG_TEXT.replace("%username%", friend.getUsername()))
                    .title(profileStrings.FRIEND_REMOVAL_DIALOG_TITLE)
                    .onPositive((dialog, which) -> {
                        // The friend's id is passed as a string when the hidden request entry is
                        // cleared, before the friend itself is removed.
                        FriendInvitesTask.INSTANCE.removeHiddenRequest((PlugDJInstance)plugDJ, String.valueOf(friend.getId()));
                        plugDJ.getMediaManager().removeFriend(friend);
                        Tracker t = ((PlugDJApplication) getActivity().getApplication()).getTracker();
                        t.send(new HitBuilders.EventBuilder()
                                .setCategory("User Profile")
                                .setAction("Friend Request")
                                .setLabel("Remove")
                                .build());
                        // Leaves the profile screen once the removal has been sent.
                        activity.onBackPressed();
                    })
                    .build()
                    .show());
        }
        // Content stays hidden while the progress bar shows, until a profile arrives.
        mainView.setVisibility(View.GONE);
        PlugDJ.getExecutorService().execute(() -> {
            PlugDJ.logDebug("Getting profile... id: " + userId);
            profile = plugDJ.getPlaybackManager().getProfile(userId);
            if (profile != null) {
                // Stamps the requested id onto the loaded user so later reads match the id that
                // was asked for.
                profile.getUser().setId(userId);
                PlugDJ.logDebug("Loaded user: " + profile.getUser().getId());
            }
            // View updates have to run on the main thread, so the result is posted back there.
            PlugDJ.runOnMainThread(() -> {
                // A screen left before the load ends has no context for the badge images
                if (!isAdded()) return;
                if (profile != null) {
                    PlugDJ.logDebug("Loaded: " + profile.getUser().getUsername());
                    PDJProfileUser user = profile.getUser();
                    // With a global role, role1 shows that role and role2 shows the subscriber
                    // badge or is hidden. Without one, role1 shows the subscriber badge or the
                    // whole roles row is hidden, and role2 is always hidden.
                    if (user.getGRole() != PDJGlobalRole.NONE) {
                        PlugDJ.logDebug("gRole " + user.getGRole());
                        String html = null;
                        switch (user.getGRole()) {
                            case PROMOTER:
                                // The img src names are resolved by RoleImageGetter, and the font
                                // colour tints the label that follows.
                                html = "<img src='promoter'><font color='#1abc9c'> Promoter";
                                break;
                            case PLOT:
                                html = "<img src='plot'><font color='#e67e22'> pLoT Member";
                                break;
                            case SITE_MODERATOR:
                                html = "<img src='moderator'><font color='#e74c3c'> Site Moderator";
                                break;
                            case BRAND_AMBASSADOR:
                                // Only the ambassador and admin labels come from the translation;
                                // the other role labels are fixed English text.
                                html = "<img src='ba'><font color='#89be6c'> " + otherStrings.BA;
                                break;
                            case ADMIN:
                                html = "<img src='admin'><font color='#42a5dc'> " + otherStrings.ADMIN;
                                break;
                        }
                        role1Text.setText(Html.fromHtml(html, new RoleImageGetter(getContext()), null));
                        // Only a sub value of exactly 1 shows the subscriber badge.
                        if (user.getSub() == 1) {
                            role2Text.setText(Html.fromHtml("<img src='sub'><font color='#c1973b'> " + otherStrings.SUBSCRIBER, new RoleImageGetter(getContext()), null));
                        } else {
                            role2Text.setVisibility(View.GONE);
                        }
                    } else {
                        if (user.getSub() == 1) {
                            role1Text.setText(Html.fromHtml("<img src='sub'><font color='#c1973b'> " + otherStrings.SUBSCRIBER, new RoleImageGetter(getContext()), null));
                        } else {
                            rolesView.setVisibility(View.GONE);
                        }
                        role2Text.setVisibility(View.GONE);
                    }
                    // Resetting to epoch first clears the milliseconds that set() leaves alone.
                    // The month is reduced by one because Calendar months start at 0, so parts
                    // "2015", "3", "7" give 7 March 2015, 00:00 local time. A part that is not a
                    // number makes Integer.valueOf throw.
                    Calendar cal = Calendar.getInstance();
                    cal.setTimeInMillis(0);
                    cal.set(Integer.valueOf(profile.getJoin_date().getYear()),
                            Integer.valueOf(profile.getJoin_date().getMonth()) - 1,
                            Integer.valueOf(profile.getJoin_date().getDay()),
                            0, 0, 0);
                    Date parsedDate = cal.getTime();
                    // The pattern comes from the translation, and the formatted date replaces the
                    // %joinedDate% placeholder in the label.
                    SimpleDateFormat dateFormat = new SimpleDateFormat(profileStrings.JOINED_DATE_FORMAT);
                    String dateText = profileStrings.JOINED_DATE.replace("%joinedDate%", dateFormat.format(parsedDate));
                    joinedDateText.setText(dateText);
                    activity.setToolbarTitle(profile.getUser().getUsername());
                    blurbText.setText(profile.getUser().getBlurb());
                    // An empty history shows the placeholder text, and no adapter is attached.
                    if (profile.getHistory().isEmpty()) {
                        nothingText.setVisibility(View.VISIBLE);
                    } else {
                        historyList.setAdapter(new HistoryAdapter(profile.getHistory(), this));
                    }
                    mainView.setVisibility(View.VISIBLE);
                    // The spinner is hidden only after a successful load; when the profile is not
                    // found, it keeps spinning and the content stays hidden.
                    progressBar.setVisibility(View.GONE);
                } else {
                    PlugDJ.logDebug("Not Found");
                }
            });
        });
        return layout;
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Uses the same "id" key that onCreateView reads back.
        outState.putInt("id", userId);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onAppEvent(PlugDJ plugDj, AppEvent x, Object data) {
    }

    @Override
    public void onDestroy() {
        // plugDJ is null when onCreateView returned early, so there is nothing to unregister.
        if (plugDJ != null) {
            plugDJ.getConnectionManager().unregister(this);
        }
        super.onDestroy();
    }

    @Override
    public void bindItem(RecyclerView.ViewHolder view, PDJHistory obj, int type) {
        // Type 0 opens a preview of the played track; every other type opens the room where it was
        // played.
        if (type == 0) { //Preview!
            Intent intent = new Intent(getContext(), PreviewActivity.class);
            Bundle bundle = new Bundle();
            // PreviewActivity gets the media format type and its cid as extras.
            bundle.putInt("format", obj.getMedia().getFormat().getType());
            bundle.putString("cid", obj.getMedia().getCid());
            intent.putExtras(bundle);
            getContext().startActivity(intent);
        } else { //Join history room!
            Tracker t = ((PlugDJApplication) getActivity().getApplication()).getTracker();
            t.send(new HitBuilders.EventBuilder()
                    .setCategory("User Profile")
                    .setAction("Join Community")
                    .setLabel(obj.getRoom().getSlug())
                    .build());
            CommunityActivity.Companion.openRoom(getContext(), obj.getRoom());
        }
    }
}
