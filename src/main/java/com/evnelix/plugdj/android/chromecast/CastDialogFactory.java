/*
 * Media route dialog factory that replaces the default chooser and controller fragments with
 * CastChooserDialogFragment and CastControllerDialogFragment, so both cast dialogs use the app's
 * themes; each call makes a new fragment.
 */
package com.evnelix.plugdj.android.chromecast;

import android.support.v7.app.MediaRouteChooserDialogFragment;
import android.support.v7.app.MediaRouteControllerDialogFragment;
import android.support.v7.app.MediaRouteDialogFactory;

public class CastDialogFactory extends MediaRouteDialogFactory {
    @Override
    public MediaRouteChooserDialogFragment onCreateChooserDialogFragment() {
        return new CastChooserDialogFragment();
    }

    @Override
    public MediaRouteControllerDialogFragment onCreateControllerDialogFragment() {
        return new CastControllerDialogFragment();
    }
}
