/*
 * Builds the Google Cast framework options: the receiver app id, stopping the receiver app when a
 * session ends, and a media notification that offers only the stop casting action and opens
 * CommunityActivity when tapped.
 */
package com.evnelix.plugdj.android.chromecast;

import android.content.Context;

import com.google.android.gms.cast.framework.CastOptions;
import com.google.android.gms.cast.framework.OptionsProvider;
import com.google.android.gms.cast.framework.SessionProvider;
import com.google.android.gms.cast.framework.media.CastMediaOptions;
import com.google.android.gms.cast.framework.media.MediaIntentReceiver;
import com.google.android.gms.cast.framework.media.NotificationOptions;
import com.evnelix.plugdj.ui.CommunityActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CastOptionsProvider implements OptionsProvider {

    /**
     * The device control IDs.
     */
    private static final String[] DEVICE_CONTROL_ACTIONS = {
            MediaIntentReceiver.ACTION_STOP_CASTING
    };

    /**
     * The actions to display.
     */
    private static final int[] DEVICE_CONTROL_ACTIONS_DISPLAY = {
            0
    };

    /**
     * Cast options for the activity.
     *
     * @param context Unused.
     * @return A {@link CastOptions} object for the activity.
     */
    @Override
    public CastOptions getCastOptions(Context context) {

        // setActions takes a List, so the array is copied into a new one; the indices in
        // DEVICE_CONTROL_ACTIONS_DISPLAY point into this list, so index 0 is the stop casting
        // action shown in the compact notification.
        List<String> deviceControlActions = new ArrayList<>();
        Collections.addAll(deviceControlActions, DEVICE_CONTROL_ACTIONS);

        // The receiver id comes from the cast.receiver.app.id system property; when that property
        // is unset, the literal "CAST_RECEIVER_APP_ID" is passed on unchanged.
        return new CastOptions.Builder()
                .setStopReceiverApplicationWhenEndingSession(true)
                .setReceiverApplicationId(System.getProperty("cast.receiver.app.id", "CAST_RECEIVER_APP_ID"))
                .setCastMediaOptions(new CastMediaOptions.Builder()
                        .setNotificationOptions(new NotificationOptions.Builder()
                                .setActions(deviceControlActions, DEVICE_CONTROL_ACTIONS_DISPLAY)
                                .setTargetActivityClassName(CommunityActivity.class.getName())
                                .build())
                        .build())
                .build();
    }

    @Override
    public List<SessionProvider> getAdditionalSessionProviders(Context context) {
        // Null tells the cast framework that no additional session providers are registered.
        return null;
    }
}
