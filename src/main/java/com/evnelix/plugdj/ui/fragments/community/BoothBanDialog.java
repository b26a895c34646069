/*
 * Bottom sheet that lets the current user ban another room user from the DJ booth. setupDialog
 * builds the whole UI: the target comes from the "u" argument string, five switches act as a
 * single-choice reason group through selectReason, and a spinner maps its position to a ban
 * duration. The confirm button passes the chosen reason and duration to the room manager's
 * banFromBooth, closes the sheet and sends an analytics event. The stateSaved flag, set in
 * onSaveInstanceState and cleared in onResume, decides whether a swipe-hide also dismisses the
 * fragment.
 */
package com.evnelix.plugdj.ui.fragments.community;

import android.app.Dialog;
import android.os.Bundle;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.BottomSheetDialogFragment;
import android.support.design.widget.CoordinatorLayout;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.evnelix.plugdj.PlugDJ;
import com.evnelix.plugdj.PlugDJApplication;
import com.evnelix.plugdj.R;
import com.evnelix.plugdj.api.model.PDJBanReason;
import com.evnelix.plugdj.api.model.PDJBoothBanDuration;
import com.evnelix.plugdj.api.model.PDJGlobalRole;
import com.evnelix.plugdj.api.model.PDJRoomRole;
import com.evnelix.plugdj.api.model.PDJRoomUser;
import com.evnelix.plugdj.api.translation.PDJCommunityBanSection;
import com.evnelix.plugdj.manager.RoomManager;
import com.evnelix.plugdj.ui.view.PDJTextView;
import com.evnelix.plugdj.ui.views.PlugIconOnlyButton;

import java.util.ArrayList;
import java.util.List;

public class BoothBanDialog extends BottomSheetDialogFragment {
    private PDJTextView usernameView;
    private PlugIconOnlyButton logoButton;
    private Spinner durationSpinner;
    private PlugIconOnlyButton optionButton;
    private SwitchCompat spamSwitch;
    private SwitchCompat verbalSwitch;
    private SwitchCompat offensiveSwitch;
    private SwitchCompat inappropriateSwitch;
    private SwitchCompat negativeSwitch;

    /**
     * Current reason and duration, both read by the confirm button; banReason starts as spam
     * through the selectReason call in setupDialog.
     */
    private PDJBanReason banReason;
    private PDJBoothBanDuration boothBanDuration;
    /**
     * Becomes true in onSaveInstanceState and false again in onResume. In between, hiding the sheet
     * does not call dismiss(), because committing a fragment transaction after state is saved throws.
     */
    private boolean stateSaved = false;
    /**
     * Filled in setupDialog in a fixed order; selectReason walks it to clear every switch except
     * the chosen one.
     */
    private List<SwitchCompat> reasonSwitches = new ArrayList<>();

    public BoothBanDialog() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the fragment is created without arguments, the saved state bundle becomes the
        // arguments, so setupDialog can still read the "u" key after re-creation.
        if (getArguments() == null) {
            setArguments(savedInstanceState);
        }
    }

    /**
     * Makes the switches behave like radio buttons. The chosen switch is disabled so the user
     * cannot uncheck it and leave no reason, and every other switch is unchecked and re-enabled.
     * Unchecking fires their listeners with false, which the listener ignores, so this does not
     * recurse.
     */
    private void selectReason(SwitchCompat selected) {
        selected.setEnabled(false);
        for (SwitchCompat reason : reasonSwitches) {
            if (reason != selected) {
                reason.setChecked(false);
                reason.setEnabled(true);
            }
        }
        // Only the five known switches map to a reason; any other argument leaves banReason
        // unchanged.
        if (selected == spamSwitch) {
            banReason = PDJBanReason.SPAMMING_OR_TROLLING;
        } else if (selected == verbalSwitch) {
            banReason = PDJBanReason.VERBAL_ABUSE_OR_OFFENSIVE_LANGUAGE;
        } else if (selected == offensiveSwitch) {
            banReason = PDJBanReason.PLAYING_OFFENSIVE_VIDEOS_OR_SONGS;
        } else if (selected == inappropriateSwitch) {
            banReason = PDJBanReason.REPEATEDLY_PLAYING_INAPPROPRIATE_GENRE;
        } else if (selected == negativeSwitch) {
            banReason = PDJBanReason.NEGATIVE_ATTITUDE;
        }
    }

    @Override
    public void setupDialog(final Dialog dialog, int style) {
        super.setupDialog(dialog, style);

        View contentView = View.inflate(getContext(), R.layout.fragment_community_ban, null);
        PDJCommunityBanSection ban = PlugDJApplication.getTranslation().getBan();
        Bundle args = getArguments();
        final RoomManager roomManager = PlugDJ.getInstance().getRoomManager();
        PDJRoomUser me = roomManager.getRoomState().getUser(PlugDJ.getInstance().getMe().getId());
        // The target user is rebuilt from the string stored under "u" in the arguments.
        final PDJRoomUser targetUser = PDJRoomUser.create(args.getString("u"));

        usernameView = (PDJTextView) contentView.findViewById(R.id.username_tv);
        durationSpinner = (Spinner) contentView.findViewById(R.id.ban_duration_spinner);

        usernameView.setText(targetUser.getUsername());
        // Opaque red in ARGB form.
        usernameView.setTextColor(0xFFFF0000);

        spamSwitch = contentView.findViewById(R.id.spam_or_trolling_switch);
        reasonSwitches.add(spamSwitch);
        verbalSwitch = contentView.findViewById(R.id.verbal_switch);
        reasonSwitches.add(verbalSwitch);
        offensiveSwitch = contentView.findViewById(R.id.offensive_switch);
        reasonSwitches.add(offensiveSwitch);
        inappropriateSwitch = contentView.findViewById(R.id.inappropriate_switch);
        reasonSwitches.add(inappropriateSwitch);
        negativeSwitch = contentView.findViewById(R.id.negative_switch);
        reasonSwitches.add(negativeSwitch);
        // Spam is the default reason: the other four start unchecked, and selectReason disables
        // spam and sets banReason before any listener is attached, so this setup does not pass
        // through the listeners.
        verbalSwitch.setChecked(false);
        offensiveSwitch.setChecked(false);
        inappropriateSwitch.setChecked(false);
        negativeSwitch.setChecked(false);
        selectReason(spamSwitch);
        for (SwitchCompat reason : reasonSwitches) {
            // Only a switch turning on selects a reason; turning off comes from selectReason
            // itself.
            reason.setOnCheckedChangeListener((compoundButton, b) -> {
                if (b) {
                    selectReason(reason);
                }
            });
        }

        // The list order must match the position cases in onItemSelected: 15 minutes is 0, hour 1,
        // day 2, forever 3. Forever is appended last, so the first three positions stay the same
        // whether or not it is shown.
        List<String> durationStrArray = new ArrayList<>();
        durationStrArray.add(ban.BAN_DURATION_15MIN);
        durationStrArray.add(ban.BAN_DURATION_HOUR);
        durationStrArray.add(ban.BAN_DURATION_DAY);
        // Only bouncers and above, or brand ambassadors and above, may ban forever
        if (me.getRole().getId() >= PDJRoomRole.BOUNCER.getId() ||
                me.getGRole().getId() >= PDJGlobalRole.BRAND_AMBASSADOR.getId()) {
            durationStrArray.add(ban.BAN_DURATION_FOREVER);
        }
        String[] spinnerItems = (String[]) durationStrArray.toArray(new String[0]);

        ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(getContext(),
                android.R.layout.simple_list_item_1, spinnerItems);
        durationSpinner.setAdapter(spinnerAdapter);
        durationSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View selectedItemView, int position, long id) {
                // For a user who is not offered the forever entry, only positions 0 to 2 can
                // arrive.
                switch(position) {
                    case 0: boothBanDuration = PDJBoothBanDuration.SHORT; break;
                    case 1: boothBanDuration = PDJBoothBanDuration.MEDIUM; break;
                    case 2: boothBanDuration = PDJBoothBanDuration.LONG; break;
                    case 3: boothBanDuration = PDJBoothBanDuration.FOREVER; break;
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
        // Makes the first entry, the 15-minute choice mapped to SHORT, the initial selection.
        durationSpinner.setSelection(0);

        Toolbar toolbarView = (Toolbar) contentView.findViewById(R.id.toolbar);

        logoButton = (PlugIconOnlyButton) toolbarView.findViewById(R.id.logo);
        // Closing through the clear icon sends no ban.
        logoButton.setOnClickListener(view -> {
            dismiss();
        });
        logoButton.setIcon(R.drawable.icon_clear);
        logoButton.setTint(0xFFFFFFFF);

        optionButton = (PlugIconOnlyButton) toolbarView.findViewById(R.id.option);
        optionButton.setOnClickListener(view -> {
            // Sends the ban with the current reason and duration, closes the sheet, then records a
            // Moderation / Booth Ban event whose label is the duration's enum name, for example
            // "SHORT".
            PlugDJ.logDebug(banReason.toString() + " " + boothBanDuration.toString());
            roomManager.banFromBooth(targetUser, banReason, boothBanDuration);
            dismiss();
            PlugDJApplication plugDJApplication = (PlugDJApplication) getActivity().getApplication();
            Tracker tracker = plugDJApplication.getTracker();
            tracker.send(new HitBuilders.EventBuilder()
                .setCategory("Moderation")
                .setAction("Booth Ban")
                .setLabel(boothBanDuration.name())
                .build());
        });
        optionButton.setIcon(R.drawable.icon_activate);
        optionButton.setTint(0xFFFFFFFF);
        optionButton.setIconScale(1.5f);

        TextView title = (TextView) toolbarView.findViewById(R.id.title);
        title.setPadding(0, 0, 0, 0);
        title.setText(ban.BOOTH_BAN_TITLE);

        dialog.setContentView(contentView);
        // After setContentView, the content view's parent is the bottom sheet inside a
        // CoordinatorLayout; its layout params hold the BottomSheetBehavior used to watch for
        // hiding.
        CoordinatorLayout.Behavior behavior = ((CoordinatorLayout.LayoutParams) ((View) contentView.getParent()).getLayoutParams()).getBehavior();
        if (behavior != null && behavior instanceof BottomSheetBehavior) {
            ((BottomSheetBehavior) behavior).setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
                @Override
                public void onStateChanged(View bottomSheet, int newState) {
                    // A swipe to hidden only hides the sheet; dismiss also removes the fragment,
                    // and it is skipped while stateSaved is true.
                    if (newState == BottomSheetBehavior.STATE_HIDDEN && !stateSaved) {
                        dismiss();
                    }
                }
                @Override
                public void onSlide(View bottomSheet, float slideOffset) {
                }
            });
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The flag is set before super so the hide callback sees it until onResume.
        stateSaved = true;
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Cleared after super.onResume, so from here on a hide can dismiss the fragment again.
        stateSaved = false;
    }
}
