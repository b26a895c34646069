/*
 * Stand-in for the support library's media route button (mediarouter-v7 28.0.0, not served by any
 * registry reached here): draws its remote indicator (a plain white disc, set when the button is
 * made) and, when clicked, shows the route chooser that its dialog factory makes, in the hosting
 * FragmentActivity, or the route controller while a route of its selector is selected.
 */
package android.support.v7.app;

import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.app.FragmentActivity;
import android.support.v7.media.MediaRouteSelector;
import android.support.v7.media.MediaRouter;
import android.util.AttributeSet;
import android.view.View;

public class MediaRouteButton extends View {
    private static final String CHOOSER_FRAGMENT_TAG =
            "android.support.v7.mediarouter:MediaRouteChooserDialogFragment";
    private static final String CONTROLLER_FRAGMENT_TAG =
            "android.support.v7.mediarouter:MediaRouteControllerDialogFragment";

    private MediaRouteSelector selector;
    private MediaRouteDialogFactory dialogFactory = MediaRouteDialogFactory.getDefault();
    private Drawable remoteIndicator;

    public MediaRouteButton(Context context) {
        this(context, null);
    }

    public MediaRouteButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MediaRouteButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        int size = (int) (48 * context.getResources().getDisplayMetrics().density);
        setMinimumWidth(size);
        setMinimumHeight(size);
        setClickable(true);
        GradientDrawable indicator = new GradientDrawable();
        indicator.setShape(GradientDrawable.OVAL);
        indicator.setColor(Color.WHITE);
        indicator.setSize(size / 2, size / 2);
        setRemoteIndicatorDrawable(indicator);
    }

    /**
     * This stub accepts a null selector, whereas the support library's setRouteSelector throws
     * IllegalArgumentException for null.
     */
    public void setRouteSelector(MediaRouteSelector selector) {
        this.selector = selector;
    }

    public MediaRouteDialogFactory getDialogFactory() {
        return dialogFactory;
    }

    public void setDialogFactory(MediaRouteDialogFactory factory) {
        if (factory == null) {
            throw new IllegalArgumentException("factory must not be null");
        }
        dialogFactory = factory;
    }

    public void setRemoteIndicatorDrawable(Drawable drawable) {
        if (remoteIndicator != null) {
            remoteIndicator.setCallback(null);
        }
        remoteIndicator = drawable;
        if (drawable != null) {
            drawable.setCallback(this);
        }
        invalidate();
    }

    @Override
    protected boolean verifyDrawable(Drawable who) {
        return super.verifyDrawable(who) || who == remoteIndicator;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (remoteIndicator != null) {
            int w = remoteIndicator.getIntrinsicWidth() > 0 ? remoteIndicator.getIntrinsicWidth() : getWidth();
            int h = remoteIndicator.getIntrinsicHeight() > 0 ? remoteIndicator.getIntrinsicHeight() : getHeight();
            int left = (getWidth() - w) / 2, top = (getHeight() - h) / 2;
            remoteIndicator.setBounds(left, top, left + w, top + h);
            remoteIndicator.draw(canvas);
        }
    }

    @Override
    public boolean performClick() {
        boolean handled = super.performClick();
        return showDialog() || handled;
    }

    /** Shows the route chooser or controller; false when no FragmentActivity hosts the button. */
    public boolean showDialog() {
        Context context = getContext();
        while (context instanceof ContextWrapper && !(context instanceof FragmentActivity)) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        // Here a missing FragmentActivity gives false, whereas the support library throws
        // IllegalStateException in that case.
        if (!(context instanceof FragmentActivity)) {
            return false;
        }
        android.support.v4.app.FragmentManager fm = ((FragmentActivity) context).getSupportFragmentManager();
        if (fm.findFragmentByTag(CHOOSER_FRAGMENT_TAG) != null || fm.findFragmentByTag(CONTROLLER_FRAGMENT_TAG) != null) {
            return false;
        }
        MediaRouter.RouteInfo route = MediaRouter.getInstance(context).getSelectedRoute();
        // The support library also sends a selected default or Bluetooth route to the chooser,
        // while this stub checks only whether the route matches the selector.
        if (selector != null && route.matchesSelector(selector)) {
            dialogFactory.onCreateControllerDialogFragment().show(fm, CONTROLLER_FRAGMENT_TAG);
            return true;
        }
        MediaRouteChooserDialogFragment fragment = dialogFactory.onCreateChooserDialogFragment();
        fragment.setRouteSelector(selector);
        fragment.show(fm, CHOOSER_FRAGMENT_TAG);
        return true;
    }
}
