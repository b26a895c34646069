/*
 * Supplies the media route chooser dialog, the device picker for casting, built with
 * CastChooserDialogTheme instead of the default style; CastDialogFactory creates this fragment.
 */
package com.evnelix.plugdj.android.chromecast;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.MediaRouteChooserDialog;
import android.support.v7.app.MediaRouteChooserDialogFragment;

import com.evnelix.plugdj.R;

public class CastChooserDialogFragment extends MediaRouteChooserDialogFragment {
    @Override
    public MediaRouteChooserDialog onCreateChooserDialog(Context context, Bundle savedInstanceState) {
        return new MediaRouteChooserDialog(context, R.style.CastChooserDialogTheme);
    }
}
