/*
 * Builds a settings screen that loads the current Android options of the active PlugDJInstance
 * into a row of switches and a language spinner. Each toggle relabels its switch with translated
 * text and queues a SettingUpdateEvent in pendingUpdates. Nothing is sent right away: onStop
 * publishes the whole queue through the instance's connection manager and then empties it. The
 * floating-window switch is tied to the overlay permission. On API 23–25 a missing permission
 * opens a dialog that leads to the system settings screen, and onActivityResult reads the
 * permission again afterwards.
 */
package com.evnelix.plugdj.ui.fragments;

import android.annotation.TargetApi;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.google.android.gms.analytics.HitBuilders;
import com.evnelix.plugdj.PlugDJ;
import com.evnelix.plugdj.PlugDJApplication;
import com.evnelix.plugdj.PlugDJInstance;
import com.evnelix.plugdj.R;
import com.evnelix.plugdj.api.appevents.SettingUpdateEvent;
import com.evnelix.plugdj.api.translation.Lang;
import com.evnelix.plugdj.api.translation.PDJSettingsSection;
import com.evnelix.plugdj.api.translation.PDJTranslation;
import com.evnelix.plugdj.service.OnboardingNotifications;
import com.evnelix.plugdj.ui.intro.LockScreenIntroActivity;
import com.evnelix.plugdj.ui.views.ToolbarActivity;
import com.evnelix.plugdj.utils.UniqueList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SettingsFragment extends BaseFragment implements AdapterView.OnItemSelectedListener {
    /**
     * One switch per option. Each is filled from the stored option in onCreateView before its
     * listener is attached.
     */
    private SwitchCompat chatImagesSwitch, mentionSoundSwitch, videoStreamSwitch, friendNotificationSwitch,
                         mentionNotificationSwitch, nsfwSwitch, pushNotificationSwitch, lockScreenSwitch,
                         floatingWindowSwitch, avatarSwitch;
    private Spinner languageSpinner;

    /**
     * Translation and its settings section are captured once, when the fragment object is
     * constructed, so every label this instance shows comes from that language.
     */
    private PDJTranslation translation = PlugDJApplication.getTranslation();
    private PDJSettingsSection settings = translation.getSettings();
    private List<String> languageNames;
    private PlugDJInstance instance;
    private ImageView viewMoreInfoIcon, lockScreenInfoIcon;
    /**
     * Queue of changes waiting for onStop, set to replace duplicates. Whether a second toggle of
     * the same setting overwrites the earlier entry depends on how SettingUpdateEvent defines
     * equality.
     */
    private List<SettingUpdateEvent> pendingUpdates = new UniqueList<SettingUpdateEvent>() {{
        setReplaceDuplicates(true);
    }};

    /**
     * A null bundle leaves the arguments unset, so getArguments() returns null later;
     * refreshFloatingWindowSwitch checks for that before reading the analytics extras.
     */
    public static SettingsFragment newInstance(Bundle bundle) {
        SettingsFragment fragment = new SettingsFragment();

        if (bundle != null) {
            fragment.setArguments(bundle);
        }

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View v;
        // When the activity is already finishing, no view is built and instance stays null, which
        // makes onStop skip publishing.
        if (getActivity().isFinishing()) {
            v = null;
        } else {
            instance = PlugDJInstance.getCurrent();

            Toolbar toolbar = (Toolbar) ((ToolbarActivity) getActivity()).findViewById(R.id.toolbar);

            v = inflater.inflate(R.layout.fragment_settings, container, false);

            chatImagesSwitch = (SwitchCompat) v.findViewById(R.id.chat_images_switch);
            mentionSoundSwitch = (SwitchCompat) v.findViewById(R.id.mention_sound_switch);
            videoStreamSwitch = (SwitchCompat) v.findViewById(R.id.video_stream_switch);
            friendNotificationSwitch = (SwitchCompat) v.findViewById(R.id.friend_notification_switch);
            mentionNotificationSwitch = (SwitchCompat) v.findViewById(R.id.mention_notification_switch);
            nsfwSwitch = (SwitchCompat) v.findViewById(R.id.nsfw_switch);
            languageSpinner = (Spinner) v.findViewById(R.id.language_spinner);
            viewMoreInfoIcon = (ImageView) v.findViewById(R.id.view_more_info_iv);
            lockScreenInfoIcon = (ImageView) v.findViewById(R.id.lockscreen_more_info_iv);
            floatingWindowSwitch = (SwitchCompat) v.findViewById(R.id.floating_window_switch);
            lockScreenSwitch = (SwitchCompat) v.findViewById(R.id.lockscreen_mode_switch);
            pushNotificationSwitch = (SwitchCompat) v.findViewById(R.id.push_notification_switch);
            avatarSwitch = (SwitchCompat) v.findViewById(R.id.avatar_switch);

            // Initial states are set here, before any listener exists, so loading the stored
            // options never queues an update.
            chatImagesSwitch.setChecked(instance.getAndroidOptions().chatImages);
            mentionSoundSwitch.setChecked(instance.getAndroidOptions().chatMentionSound);
            // This is the chat-only switch: checked means the video stream is off.
            videoStreamSwitch.setChecked(!instance.getAndroidOptions().videoStream);
            friendNotificationSwitch.setChecked(instance.getAndroidOptions().friendNotification);
            mentionNotificationSwitch.setChecked(instance.getAndroidOptions().chatMentionNotification);
            nsfwSwitch.setChecked(instance.getAndroidOptions().showNsfw);
            pushNotificationSwitch.setChecked(instance.getAndroidOptions().pushNotifications);
            avatarSwitch.setChecked(instance.getAndroidOptions().avatarMode);

            // Between API 23 and 25 the floating window needs the overlay permission
            boolean canDrawOverlay;
            if (android.os.Build.VERSION.SDK_INT >= 23 && android.os.Build.VERSION.SDK_INT < 26) {
                canDrawOverlay = Settings.canDrawOverlays(getContext());

                if (!canDrawOverlay) {
                    // Writes false straight into the shared options object rather than through
                    // pendingUpdates, so a lost permission also resets the stored flag, not just
                    // the switch.
                    instance.getAndroidOptions().floatingWindow = canDrawOverlay;
                    floatingWindowSwitch.setChecked(canDrawOverlay);
                } else {
                    floatingWindowSwitch.setChecked(instance.getAndroidOptions().floatingWindow);
                }
            } else {
                floatingWindowSwitch.setChecked(instance.getAndroidOptions().floatingWindow);
            }

            // From API 26 the same switch uses picture-in-picture wording. The label is picked
            // from the checked state that the permission check above has just settled.
            if (android.os.Build.VERSION.SDK_INT >= 26) {
                floatingWindowSwitch.setText(floatingWindowSwitch.isChecked() ? settings.PICTURE_IN_PICTURE_ENABLED_TEXT : settings.PICTURE_IN_PICTURE_DISABLED_TEXT);
            } else {
                floatingWindowSwitch.setText(floatingWindowSwitch.isChecked() ? settings.FLOATING_WINDOW_ENABLED_TEXT : settings.FLOATING_WINDOW_DISABLED_TEXT);
            }
            lockScreenSwitch.setChecked(instance.getAndroidOptions().lockScreen);

            chatImagesSwitch.setText(chatImagesSwitch.isChecked() ? settings.CHAT_IMAGES_ENABLED_TEXT : settings.CHAT_IMAGES_DISABLED_TEXT);
            mentionSoundSwitch.setText(mentionSoundSwitch.isChecked() ? settings.MENTION_SOUND_ENABLED_TEXT : settings.MENTION_SOUND_DISABLED_TEXT);
            videoStreamSwitch.setText(videoStreamSwitch.isChecked() ? settings.CHAT_ONLY_ENABLED_TEXT : settings.CHAT_ONLY_DISABLED_TEXT);
            friendNotificationSwitch.setText(friendNotificationSwitch.isChecked() ? settings.FRIEND_NOTIFICATION_ENABLED_TEXT : settings.FRIEND_NOTIFICATION_DISABLED_TEXT);
            mentionNotificationSwitch.setText(mentionNotificationSwitch.isChecked() ? settings.MENTION_NOTIFICATION_ENABLED_TEXT : settings.MENTION_NOTIFICATION_DISABLED_TEXT);
            nsfwSwitch.setText(nsfwSwitch.isChecked() ? settings.NSFW_COMMUNITIES_ENABLED_TEXT : settings.NSFW_COMMUNITIES_DISABLED_TEXT);
            lockScreenSwitch.setText(lockScreenSwitch.isChecked() ? settings.LOCK_SCREEN_MODE_ENABLED_TEXT : settings.LOCK_SCREEN_MODE_DISABLED_TEXT);
            pushNotificationSwitch.setText(pushNotificationSwitch.isChecked() ? settings.PUSH_NOTIFICATIONS_ENABLED_TEXT : settings.PUSH_NOTIFICATIONS_DISABLED_TEXT);
            avatarSwitch.setText(avatarSwitch.isChecked() ? settings.AVATARS_MODE_ENABLED_TEXT : settings.AVATARS_MODE_DISABLED_TEXT);

            // Every listener follows the same pattern: relabel from isChecked, then queue an event
            // named after the option with the new value.
            chatImagesSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
                pendingUpdates.add(new SettingUpdateEvent("CHAT_IMAGES", isChecked));
                chatImagesSwitch.setText(isChecked ? settings.CHAT_IMAGES_ENABLED_TEXT : settings.CHAT_IMAGES_DISABLED_TEXT);
            });

            mentionSoundSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
                mentionSoundSwitch.setText(isChecked ? settings.MENTION_SOUND_ENABLED_TEXT : settings.MENTION_SOUND_DISABLED_TEXT);
                pendingUpdates.add(new SettingUpdateEvent("CHAT_MENTION_SOUND", isChecked));
            });

            videoStreamSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
                videoStreamSwitch.setText(isChecked ? settings.CHAT_ONLY_ENABLED_TEXT : settings.CHAT_ONLY_DISABLED_TEXT);
                // The switch shows chat-only, so the value is inverted back. Checking it queues
                // VIDEO_STREAM false, and unchecking it queues true.
                pendingUpdates.add(new SettingUpdateEvent("VIDEO_STREAM", !isChecked));
            });

            friendNotificationSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
                friendNotificationSwitch.setText(isChecked ? settings.FRIEND_NOTIFICATION_ENABLED_TEXT : settings.FRIEND_NOTIFICATION_DISABLED_TEXT);
                pendingUpdates.add(new SettingUpdateEvent("FRIEND_NOTIFICATION", isChecked));
            });

            mentionNotificationSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
                mentionNotificationSwitch.setText(isChecked ? settings.MENTION_NOTIFICATION_ENABLED_TEXT : settings.MENTION_NOTIFICATION_DISABLED_TEXT);
                pendingUpdates.add(new SettingUpdateEvent("CHAT_MENTION_NOTIFICATION", isChecked));
            });

            nsfwSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
                nsfwSwitch.setText(isChecked ? settings.NSFW_COMMUNITIES_ENABLED_TEXT : settings.NSFW_COMMUNITIES_DISABLED_TEXT);
                pendingUpdates.add(new SettingUpdateEvent("NSFW", isChecked));
            });

            lockScreenSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
                lockScreenSwitch.setText(isChecked ? settings.LOCK_SCREEN_MODE_ENABLED_TEXT : settings.LOCK_SCREEN_MODE_DISABLED_TEXT);
                pendingUpdates.add(new SettingUpdateEvent("LOCK_SCREEN", isChecked));
            });

            pushNotificationSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
                pushNotificationSwitch.setText(isChecked ? settings.PUSH_NOTIFICATIONS_ENABLED_TEXT : settings.PUSH_NOTIFICATIONS_DISABLED_TEXT);
                pendingUpdates.add(new SettingUpdateEvent("PUSH_NOTIFICATIONS", isChecked));
            });

            avatarSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
                avatarSwitch.setText(isChecked ? settings.AVATARS_MODE_ENABLED_TEXT : settings.AVATARS_MODE_DISABLED_TEXT);
                pendingUpdates.add(new SettingUpdateEvent("AVATAR_MODE", isChecked));
            });

            floatingWindowSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
                // On API 23–25 without the overlay permission, the toggle is undone and the dialog
                // is offered instead, and no FLOATING_WINDOW event is queued.
                if (android.os.Build.VERSION.SDK_INT >= 23 && android.os.Build.VERSION.SDK_INT < 26 && !Settings.canDrawOverlays(getContext())) {
                    buttonView.setChecked(false);
                    showOverlayPermissionDialog();
                } else {
                    // The switch is the same across versions, but from API 26 its label uses the
                    // picture-in-picture texts.
                    if (android.os.Build.VERSION.SDK_INT >= 26) {
                        floatingWindowSwitch.setText(isChecked ? settings.PICTURE_IN_PICTURE_ENABLED_TEXT : settings.PICTURE_IN_PICTURE_DISABLED_TEXT);
                    } else {
                        floatingWindowSwitch.setText(isChecked ? settings.FLOATING_WINDOW_ENABLED_TEXT : settings.FLOATING_WINDOW_DISABLED_TEXT);
                    }
                    pendingUpdates.add(new SettingUpdateEvent("FLOATING_WINDOW", isChecked));
                }
            });

            // Opens the lock-screen intro activity; it changes no setting.
            lockScreenInfoIcon.setOnClickListener((view) -> {
                startActivity(new Intent(getContext(), LockScreenIntroActivity.class));
            });

            viewMoreInfoIcon.setOnClickListener((view) -> {
                Toast.makeText(getContext(), settings.CHAT_ONLY_TOAST_INFO, Toast.LENGTH_SHORT).show();
            });

            // The spinner lists display names, not Lang values, so the later lookups and
            // comparisons all work on names.
            languageNames = new ArrayList<>();
            for (Lang lang : Lang.values()) {
                languageNames.add(lang.getLanguageName());
            }
            // Compares lowercased names. A plain compareTo would put "B" before "a", because 'B'
            // is 66 and 'a' is 97; lowercased, "a" comes first.
            Collections.sort(languageNames, (o1, o2) -> o1.toLowerCase().compareTo(o2.toLowerCase()));

            ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_dropdown_item, languageNames);
            languageSpinner.setAdapter(arrayAdapter);
            // The sort changes the order from Lang.values(), so the current language is found by
            // its name's position in the sorted list. The listener is attached only after this
            // selection is made.
            languageSpinner.setSelection(languageNames.indexOf(translation.getLang().getLanguageName()));
            languageSpinner.setOnItemSelectedListener(this);

            // Push notifications are hidden below API 21; the switch still holds its loaded state.
            if (android.os.Build.VERSION.SDK_INT < 21) {
                pushNotificationSwitch.setVisibility(View.GONE);
            }
        }

        return v;
    }

    /**
     * Offers a jump to the system overlay-permission screen; "not now" just closes the dialog,
     * leaving the switch unchecked.
     */
    private void showOverlayPermissionDialog() {
        new MaterialDialog.Builder(getContext())
                .theme(Theme.LIGHT)
                .title(settings.FLOATING_WINDOW_DIALOG_TITLE_PERMISSION)
                .content(settings.FLOATING_WINDOW_DIALOG_CONTENT_PERMISSION_HELP)
                .positiveText(settings.FLOATING_WINDOW_DIALOG_GO_TO_SETTINGS)
                .negativeText(settings.FLOATING_WINDOW_DIALOG_NOT_NOW)
                .positiveColor(Color.parseColor("#00a7e1"))
                .negativeColor(Color.parseColor("#00a7e1"))
                .onPositive((dialog, which) -> {
                    // Targets this app's own entry on the overlay-permission screen through a
                    // "package:" URI.
                    final Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getContext().getPackageName()));
                    // Started from the host activity with request code 5469, the same code
                    // onActivityResult checks before refreshing the switch.
                    getActivity().startActivityForResult(intent, 5469);
                    dialog.dismiss();
                })
                .build().show();
    }

    @TargetApi(23)
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the overlay-permission request triggers a refresh; every result is still passed on
        // to super.
        if(requestCode == 5469)
            refreshFloatingWindowSwitch();

        super.onActivityResult(requestCode, resultCode, data);
    }

    @TargetApi(23)
    public void refreshFloatingWindowSwitch() {
        // Reads the permission again instead of trusting the result code, since the user may leave
        // the settings screen with or without granting it.
        boolean canDrawOver = android.provider.Settings.canDrawOverlays(getActivity());

        if(canDrawOver) {
            // On grant, cancels a scheduled onboarding notification job through
            // OnboardingNotifications.
            OnboardingNotifications.cancelJob(getContext(), 106, 7);

            // Sends an analytics event only when the fragment was opened with
            // showFloatingWindowHelp set; the event category also comes from the arguments.
            if (getArguments() != null && getArguments().getBoolean("showFloatingWindowHelp")) {
                getPdjActivity().getPdjApplication().getTracker().send(new HitBuilders.EventBuilder()
                        .setCategory(getArguments().getString("category"))
                        .setAction("Floating Window")
                        .setLabel("Enabled")
                        .build());
            }
        }

        // setChecked runs the switch's listener when the state actually changes, so a grant can be
        // queued both there and on the line below.
        floatingWindowSwitch.setChecked(canDrawOver);
        // Always uses the floating-window texts here, whatever the API level.
        floatingWindowSwitch.setText(canDrawOver ? settings.FLOATING_WINDOW_ENABLED_TEXT : settings.FLOATING_WINDOW_DISABLED_TEXT);
        pendingUpdates.add(new SettingUpdateEvent("FLOATING_WINDOW", canDrawOver));
    }

    @Override
    public void onStop() {
        // Flushes queued changes in list order through the connection manager, then clears the
        // list so a later stop does not publish them again.
        if (!pendingUpdates.isEmpty() && instance != null) {
            for (SettingUpdateEvent e : pendingUpdates) {
                PlugDJ.logDebug("Executing: " + e);
                instance.getConnectionManager().publish(e);
            }
            pendingUpdates.clear();
        }

        super.onStop();
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Compares display names. Choosing the language already in use queues LANGUAGE with a null
        // value instead of a name, and shows no toast.
        if (translation.getLang().getLanguageName().equals(languageNames.get(position))) {
            pendingUpdates.add(new SettingUpdateEvent("LANGUAGE", null));
            PlugDJ.logDebug("Set to current language");
        } else {
            // A different language is queued by its display name and applied only when onStop
            // publishes it; the toast tells the user the change is coming.
            pendingUpdates.add(new SettingUpdateEvent("LANGUAGE", languageNames.get(position)));
            PlugDJ.logDebug("Will change the language");
            Toast.makeText(getContext(), settings.CHANGE_LANGUAGE_TOAST_INFO, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {}
}
