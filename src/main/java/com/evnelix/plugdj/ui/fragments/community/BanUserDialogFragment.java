/*
 * Shows a bottom-sheet form for banning one room user. The target user arrives as a string under
 * argument key "u". Five reason switches behave as a single choice that fills banReason, and a
 * duration spinner fills banDuration. The toolbar's confirm button passes both values to
 * RoomManager.banUser and sends an analytics event. All views are built in setupDialog, and the
 * stateSaved flag (set in onSaveInstanceState, cleared in onResume) stops the drag-to-hide
 * callback from dismissing once state has been saved.
 */
package com.evnelix.plugdj.ui.fragments.community;

import android.app.Dialog;
import android.graphics.Color;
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
import com.evnelix.plugdj.api.model.PDJBanDuration;
import com.evnelix.plugdj.api.model.PDJBanReason;
import com.evnelix.plugdj.api.model.PDJGlobalRole;
import com.evnelix.plugdj.api.model.PDJRoomRole;
import com.evnelix.plugdj.api.model.PDJRoomUser;
import com.evnelix.plugdj.api.translation.PDJCommunityBanSection;
import com.evnelix.plugdj.manager.RoomManager;
import com.evnelix.plugdj.ui.view.PDJTextView;
import com.evnelix.plugdj.ui.views.PlugIconOnlyButton;

import java.util.ArrayList;
import java.util.List;

public class BanUserDialogFragment extends BottomSheetDialogFragment {

    private Spinner durationSpinner;
    /**
     * Holds the five reason switches in the order they are added in setupDialog; selectReason
     * walks this list to clear every switch except the chosen one.
     */
    private List<SwitchCompat> reasonSwitches;
    private PDJTextView usernameText;
    /**
     * Written only by selectReason. setupDialog calls selectReason with spamSwitch, so this holds
     * a reason before confirm can be pressed.
     */
    private PDJBanReason banReason;
    /**
     * Written by the spinner listener from the selected index, and read by the confirm handler
     * both for the ban call and for the analytics label.
     */
    private PDJBanDuration banDuration;
    private SwitchCompat spamSwitch;
    private SwitchCompat verbalSwitch;
    private SwitchCompat offensiveSwitch;
    private SwitchCompat inappropriateSwitch;
    private SwitchCompat negativeSwitch;
    private PlugIconOnlyButton confirmButton;
    private PlugIconOnlyButton closeButton;
    private boolean stateSaved;

    public BanUserDialogFragment() {
        this.reasonSwitches = new ArrayList<>();
        this.stateSaved = false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When there are no arguments, the saved bundle becomes the argument bundle, which
        // setupDialog reads for key "u".
        if (this.getArguments() == null) {
            this.setArguments(savedInstanceState);
        }
    }

    /**
     * Makes the switches act like a radio group. The chosen switch is disabled so it cannot be
     * unchecked, which keeps exactly one reason active. Every other switch is unchecked and
     * re-enabled. Unchecking fires those switches' listeners with isChecked false, which they
     * ignore, so this never recurses.
     */
    private void selectReason(SwitchCompat selectedReason) {
        selectedReason.setEnabled(false);
        for (SwitchCompat reasonSwitch: this.reasonSwitches) {
            if (reasonSwitch == selectedReason) continue;
            reasonSwitch.setChecked(false);
            reasonSwitch.setEnabled(true);
        }
        // Matches by identity against the stored switch fields; a switch that is not one of the
        // five leaves banReason unchanged.
        if (selectedReason == this.spamSwitch)
            this.banReason = PDJBanReason.SPAMMING_OR_TROLLING;
        else if (selectedReason == this.verbalSwitch)
            this.banReason = PDJBanReason.VERBAL_ABUSE_OR_OFFENSIVE_LANGUAGE;
        else if (selectedReason == this.offensiveSwitch)
            this.banReason = PDJBanReason.PLAYING_OFFENSIVE_VIDEOS_OR_SONGS;
        else if (selectedReason == this.inappropriateSwitch)
            this.banReason = PDJBanReason.REPEATEDLY_PLAYING_INAPPROPRIATE_GENRE;
        else if (selectedReason == this.negativeSwitch)
            this.banReason = PDJBanReason.NEGATIVE_ATTITUDE;
    }

    @Override
    public void setupDialog(Dialog dialog, int style) {
        super.setupDialog(dialog, style);

        View view = View.inflate(this.getContext(), R.layout.fragment_community_ban, null);

        PDJCommunityBanSection translation = PlugDJApplication.getTranslation().getBan();
        Bundle args = this.getArguments();
        RoomManager manager = PlugDJ.getInstance().getRoomManager();
        // Your own room user, looked up by your id; its room role and global role decide at the
        // duration list whether the permanent option is offered.
        PDJRoomUser self = manager.getRoomState().getUser(PlugDJ.getInstance().getMe().getId());

        final PDJRoomUser user = PDJRoomUser.create(args.getString("u"));

        this.usernameText = view.findViewById(R.id.username_tv);
        this.durationSpinner = view.findViewById(R.id.ban_duration_spinner);

        this.usernameText.setText(user.getUsername());
        this.usernameText.setTextColor(Color.RED);

        this.reasonSwitches.add(this.spamSwitch = view.findViewById(R.id.spam_or_trolling_switch));
        this.reasonSwitches.add(this.verbalSwitch = view.findViewById(R.id.verbal_switch));
        this.reasonSwitches.add(this.offensiveSwitch = view.findViewById(R.id.offensive_switch));
        this.reasonSwitches.add(this.inappropriateSwitch = view.findViewById(R.id.inappropriate_switch));
        this.reasonSwitches.add(this.negativeSwitch = view.findViewById(R.id.negative_switch));

        // Clears the other four switches so that only the spam default, applied by selectReason
        // further down, appears selected at the start.
        this.verbalSwitch.setChecked(false);
        this.offensiveSwitch.setChecked(false);
        this.inappropriateSwitch.setChecked(false);
        this.negativeSwitch.setChecked(false);

        for (final SwitchCompat switchCompat: this.reasonSwitches) {
            // Acts only when a switch becomes checked. Unchecks made by selectReason come through
            // here with false and do nothing.
            switchCompat.setOnCheckedChangeListener((compoundButton, isChecked) -> {
                if (isChecked)
                    this.selectReason(switchCompat);
            });
        }

        // populate spinner
        List<String> durations = new ArrayList<>();
        durations.add(translation.BAN_DURATION_HOUR);
        durations.add(translation.BAN_DURATION_DAY);
        // Relies on role ids being ordered. A user below BOUNCER in the room and below
        // BRAND_AMBASSADOR globally gets only two entries, so the listener can never receive index
        // 2.
        if (self.getRole().getId() >= PDJRoomRole.BOUNCER.getId() ||
                self.getGRole().getId() >= PDJGlobalRole.BRAND_AMBASSADOR.getId())
            durations.add(translation.BAN_DURATION_FOREVER);
        String[] durationArray = durations.toArray(new String[0]);

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this.getContext(),
                android.R.layout.simple_list_item_1, durationArray);
        this.durationSpinner.setAdapter(adapter);
        this.durationSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // The index is the position in the durations list: 0 is an hour, 1 is a day, and 2
                // is forever, which exists only when the third entry was added.
                switch (i) {
                    case 0:
                        BanUserDialogFragment.this.banDuration = PDJBanDuration.HOUR;
                        break;
                    case 1:
                        BanUserDialogFragment.this.banDuration = PDJBanDuration.DAY;
                        break;
                    case 2:
                        BanUserDialogFragment.this.banDuration = PDJBanDuration.FOREVER;
                    default:
                        break;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        this.durationSpinner.setSelection(0); // default to an hour

        Toolbar toolbar = view.findViewById(R.id.toolbar);
        // The toolbar's logo slot is reused as the close button.
        this.closeButton = (PlugIconOnlyButton) toolbar.findViewById(R.id.logo);
        this.closeButton.setOnClickListener((View click) -> {
            this.dismiss();
        });
        this.closeButton.setIcon(R.drawable.icon_clear);
        this.closeButton.setTint(Color.WHITE);
        this.confirmButton = (PlugIconOnlyButton) toolbar.findViewById(R.id.option);
        // Reads banReason and banDuration at click time, so whatever the switches and spinner last
        // set is what gets banned and logged.
        this.confirmButton.setOnClickListener((View click) -> {
            PlugDJ.logDebug(this.banReason.toString() + " " + this.banDuration.toString());
            manager.banUser(user, this.banReason, this.banDuration);
            this.dismiss();

            PlugDJApplication application = ((PlugDJApplication) this.getActivity().getApplication());
            Tracker tracker = application.getTracker();
            tracker.send(new HitBuilders.EventBuilder()
                    .setCategory("Moderation")
                    .setAction("Ban")
                    .setLabel(this.banDuration.name())
                    .build());
        });
        this.confirmButton.setIcon(R.drawable.icon_activate);
        this.confirmButton.setTint(Color.WHITE);
        this.confirmButton.setIconScale(1.5f);
        TextView toolbarTitle = (TextView) toolbar.findViewById(R.id.title);
        toolbarTitle.setPadding(0, 0, 0, 0);
        toolbarTitle.setText(translation.BAN_TITLE);

        this.selectReason(this.spamSwitch);

        // Must come before the layout-params lookup, because the view has a parent with
        // CoordinatorLayout params only after the dialog hosts it.
        dialog.setContentView(view);

        // sets the dialog to snap and close when user drags the dialog to the bottom of the screen
        CoordinatorLayout.Behavior params =
                ((CoordinatorLayout.LayoutParams) ((View) view.getParent()).getLayoutParams())
                        .getBehavior();
        if (params != null && params instanceof BottomSheetBehavior) {
            BottomSheetBehavior behavior = (BottomSheetBehavior) params;
            behavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
                @Override
                public void onStateChanged(View bottomSheet, int newState) {
                    // A sheet dragged fully down closes the fragment. The call is skipped after
                    // onSaveInstanceState because dismiss commits a fragment transaction, and the
                    // support library throws when that happens after state is saved.
                    if (newState == BottomSheetBehavior.STATE_HIDDEN && !BanUserDialogFragment.this.stateSaved) {
                        BanUserDialogFragment.this.dismiss();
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
        // Set before super saves state, so a hide that arrives from then on does not call dismiss.
        this.stateSaved = true;
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Cleared once the fragment is resumed, so drag-to-hide dismisses again.
        this.stateSaved = false;
    }
}
