/*
 * Media route button that keeps the drawable last set as its remote indicator, so that drawable
 * can later be tinted any color through DrawableCompat.
 */
package com.evnelix.plugdj.ui.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.app.MediaRouteButton;
import android.util.AttributeSet;

public class ColorableMediaRouteButton extends MediaRouteButton {
    protected Drawable remoteIndicatorDrawable;

    public ColorableMediaRouteButton(final Context context) {
        super(context);
    }

    public ColorableMediaRouteButton(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public ColorableMediaRouteButton(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setRemoteIndicatorDrawable(final Drawable drawable) {
        // Stored before the super call so tintRemoteIndicator reaches this same drawable.
        remoteIndicatorDrawable = drawable;

        super.setRemoteIndicatorDrawable(drawable);
    }

    /**
     * Needs setRemoteIndicatorDrawable to have been called first, since it tints the wrapped form
     * of the stored drawable.
     */
    public void tintRemoteIndicator(final int color) {
        DrawableCompat.setTint(DrawableCompat.wrap(remoteIndicatorDrawable), color);
    }
}
