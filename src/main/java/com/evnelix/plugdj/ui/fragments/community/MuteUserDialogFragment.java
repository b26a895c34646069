/*
 * A bottom-sheet dialog that lets a moderator mute one room user. The user is rebuilt from a
 * string argument under "u". setupDialog inflates the layout and wires the controls: a group of
 * five switches that acts like radio buttons and sets the mute reason, and a spinner that sets the
 * mute duration. The confirm button passes the user, reason and duration to RoomManager.muteUser,
 * then sends an analytics event. The stateSaved flag is shared between the save/resume callbacks
 * and the sheet's hide callback.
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
import com.evnelix.plugdj.PlugDJ;
import com.evnelix.plugdj.PlugDJApplication;
import com.evnelix.plugdj.R;
import com.evnelix.plugdj.api.model.PDJMuteDuration;
import com.evnelix.plugdj.api.model.PDJMuteReason;
import com.evnelix.plugdj.api.model.PDJRoomUser;
import com.evnelix.plugdj.api.translation.PDJCommunityMuteSection;
import com.evnelix.plugdj.manager.RoomManager;
import com.evnelix.plugdj.ui.view.PDJTextView;
import com.evnelix.plugdj.ui.views.PlugIconOnlyButton;

import java.util.ArrayList;
import java.util.List;

public class MuteUserDialogFragment extends BottomSheetDialogFragment
{

    //region Fields

    private PDJTextView usernameView;
    private Spinner durationSpinner;
    private SwitchCompat violatingSwitch, verbalSwitch, spammingSwitch, offensiveSwitch, negativeSwitch;
    private PlugIconOnlyButton optionButton, closeButton;
    /**
     * Only written by selectSwitch; the first call in setupDialog sets it to
     * VIOLATING_COMMUNITY_RULES.
     */
    private PDJMuteReason reason;
    /**
     * Only written by the spinner listener, from the selected position.
     */
    private PDJMuteDuration duration;

    /**
     * Becomes true once state is saved and is reset on resume, so the hide callback doesn't
     * dismiss in between.
     */
    private boolean stateSaved= false;

    /**
     * Filled in setupDialog in layout order; selectSwitch walks it to clear every switch other
     * than the chosen one.
     */
    private List<SwitchCompat> switches = new ArrayList<>();

    //endregion

    //region Lifecycle

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // With no arguments set, the saved-state bundle becomes the arguments, and setupDialog
        // reads "u" from them.
        if(null == getArguments() ) {
            setArguments(savedInstanceState );
        }
    }

    //endregion

    //region Utils

    private void selectSwitch(SwitchCompat selectedSwitch) {
        // The chosen switch is disabled so it can't be switched off, which keeps exactly one
        // reason in force. The rest are unchecked and enabled. Example: tapping spamming disables
        // it, unchecks and re-enables violating, and sets reason to SPAMMING.
        selectedSwitch.setEnabled(false);
        for(SwitchCompat aSwitch : switches) {
            if(aSwitch != selectedSwitch) {
                aSwitch.setChecked(false);
                aSwitch.setEnabled(true);
            }
        }

        // Matched by identity; a switch that is none of the five leaves reason as it was.
        if(selectedSwitch == violatingSwitch)
            reason = PDJMuteReason.VIOLATING_COMMUNITY_RULES;
        else if(selectedSwitch == verbalSwitch)
            reason = PDJMuteReason.VERBAL_ABUSE;
        else if(selectedSwitch == spammingSwitch)
            reason = PDJMuteReason.SPAMMING;
        else if(selectedSwitch == offensiveSwitch)
            reason = PDJMuteReason.OFFENSIVE_LANGUAGE;
        else if(selectedSwitch == negativeSwitch)
            reason = PDJMuteReason.NEGATIVE_ATTITUDE;
    }

    //endregion

    //region Dialog

    @Override
    public void setupDialog(Dialog dialog , int style) {
        super.setupDialog(dialog, style);
        View rootView = View.inflate(getContext() , R.layout.fragment_community_mute , null );
        final PDJCommunityMuteSection mute = PlugDJApplication.getTranslation().getMute();
        final Bundle args = getArguments();
        final RoomManager roomManager = PlugDJ.getInstance().getRoomManager();

        roomManager.getRoomState().getUser(PlugDJ.getInstance().getMe().getId());
        // The user to mute comes only from the argument string, not from room state.
        final PDJRoomUser userToMute = PDJRoomUser.create(args.getString("u"));

        usernameView = (PDJTextView) rootView.findViewById(R.id.username_tv);
        durationSpinner = (Spinner) rootView.findViewById(R.id.ban_duration_spinner);

        usernameView.setText(userToMute.getUsername());
        usernameView.setTextColor(Color.RED);

        // Switches
        switches.add(violatingSwitch = (SwitchCompat) rootView.findViewById(R.id.violating_switch));
        switches.add(verbalSwitch = (SwitchCompat) rootView.findViewById(R.id.verbal_switch));
        switches.add(spammingSwitch = (SwitchCompat) rootView.findViewById(R.id.spamming_switch));
        switches.add(offensiveSwitch = (SwitchCompat) rootView.findViewById(R.id.offensive_switch));
        switches.add(negativeSwitch = (SwitchCompat) rootView.findViewById(R.id.negative_switch));

        // No listeners are attached yet, so these calls and the first selectSwitch don't trigger
        // one another.
        verbalSwitch.setChecked(false);
        spammingSwitch.setChecked(false);
        offensiveSwitch.setChecked(false);
        negativeSwitch.setChecked(false);
        selectSwitch(violatingSwitch);

        for(final SwitchCompat switchCompat : switches) {
            // Only a switch turning on reacts. The unchecking that selectSwitch does passes false
            // here, so it does not recurse.
            switchCompat.setOnCheckedChangeListener( ( compoundButton, b) -> {
                    if(b)
                        selectSwitch(switchCompat);
            });
        }

        // Mute durations
        String[] durations = new String[]{mute.MUTE_DURATION_15MIN , mute.MUTE_DURATION_30MIN , mute.MUTE_DURATION_45MIN};
        ArrayAdapter<String> durationAdapter = new ArrayAdapter<String>(getContext() , android.R.layout.simple_list_item_1,durations);

        durationSpinner.setAdapter(durationAdapter);
        durationSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Positions follow the durations array: 0 (15 min) is SHORT, 1 (30 min) is MEDIUM
                // and 2 (45 min) is LONG. Any other position leaves duration unchanged.
                switch (i)
                {
                    case 0:
                        duration = PDJMuteDuration.SHORT;
                        break;
                    case 1:
                        duration = PDJMuteDuration.MEDIUM;
                        break;
                    case 2:
                        duration = PDJMuteDuration.LONG;
                        break;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // Starts on the 15-minute entry, which the listener maps to SHORT.
        durationSpinner.setSelection(0);

        // Toolbar logic
        Toolbar toolbar = (Toolbar) rootView.findViewById(R.id.toolbar);
        closeButton = (PlugIconOnlyButton) toolbar.findViewById(R.id.logo);
        closeButton.setOnClickListener((k) -> {
            dismiss();
        });
        closeButton.setIcon(R.drawable.icon_clear);
        closeButton.setTint(Color.WHITE);

        optionButton = (PlugIconOnlyButton) toolbar.findViewById(R.id.option);
        // Confirm logs the choice, sends the mute through the room manager, closes the sheet, and
        // records a Moderation/Mute event labelled with the duration's enum name, e.g. "SHORT".
        optionButton.setOnClickListener((k) -> {

            PlugDJ.logDebug(reason.toString() + " " + duration.toString());

            roomManager.muteUser(userToMute , reason , duration );
            dismiss();

            ((PlugDJApplication)this.getActivity().getApplication()).getTracker().send(new HitBuilders.EventBuilder().setCategory("Moderation").setAction("Mute").setLabel(duration.name()).build());

        });
        optionButton.setIcon(R.drawable.icon_activate);
        optionButton.setTint(Color.WHITE);
        optionButton.setIconScale(1.5f);

        TextView title = ((TextView)toolbar.findViewById(R.id.title));
        title.setPadding(0,0,0,0);
        title.setText(mute.MUTE_TITLE);

        dialog.setContentView(rootView);
        // After setContentView, rootView's parent is the sheet container, and its
        // CoordinatorLayout params carry the BottomSheetBehavior.
        CoordinatorLayout.LayoutParams params =(CoordinatorLayout.LayoutParams) ((View)rootView.getParent()).getLayoutParams();
        CoordinatorLayout.Behavior behavior = params.getBehavior();
        if( behavior != null && behavior instanceof BottomSheetBehavior ) {
            ((BottomSheetBehavior) behavior).setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
                @Override
                public void onStateChanged(View bottomSheet, int newState) {
                    // Swiping the sheet fully away closes the fragment too, but not while
                    // stateSaved is true, i.e. between onSaveInstanceState and the next onResume.
                    if (newState == BottomSheetBehavior.STATE_HIDDEN && !stateSaved)
                        dismiss();

                }
                @Override
                public void onSlide(View bottomSheet, float slideOffset) {
                }
            });
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The flag is set before the superclass saves, so the hide callback sees it until onResume.
        stateSaved=true;
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Once resumed, hiding the sheet dismisses the fragment again.
        stateSaved = false;
    }

    //endregion
}
