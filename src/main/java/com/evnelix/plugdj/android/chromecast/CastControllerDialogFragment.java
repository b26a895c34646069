/*
 * Supplies the media route controller dialog, shown for a connected cast route, built with
 * CastControllerDialogTheme; CastDialogFactory returns this fragment when the controller dialog is
 * requested.
 */
package com.evnelix.plugdj.android.chromecast;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.MediaRouteControllerDialog;
import android.support.v7.app.MediaRouteControllerDialogFragment;

import com.evnelix.plugdj.R;

public class CastControllerDialogFragment extends MediaRouteControllerDialogFragment {
    @Override
    public MediaRouteControllerDialog onCreateControllerDialog(Context context, Bundle savedInstanceState) {
        return new MediaRouteControllerDialog(context, R.style.CastControllerDialogTheme);
    }
}
