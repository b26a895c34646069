/*
 * Stand-in for TapTargetView (com.getkeepsafe.taptargetview, not served by any registry reached
 * here): a target of a TapTargetSequence, the view to point at with its title, description and
 * look.
 */
package com.getkeepsafe.taptargetview;

import android.view.View;

public class TapTarget {
    final View view;
    final CharSequence title;
    final CharSequence description;
    boolean drawShadow;
    boolean cancelable = true;
    int outerCircleColorRes = -1;
    float outerCircleAlpha = 0.96f;
    float descriptionTextAlpha = 0.54f;
    int titleTextColorRes = -1;
    int descriptionTextColorRes = -1;
    int targetRadius = 44;

    private TapTarget(View view, CharSequence title, CharSequence description) {
        if (view == null) {
            throw new IllegalArgumentException("Given null view to target");
        }
        if (title == null) {
            throw new IllegalArgumentException("Cannot pass null title");
        }
        this.view = view;
        this.title = title;
        this.description = description;
    }

    public static TapTarget forView(View view, CharSequence title, CharSequence description) {
        return new TapTarget(view, title, description);
    }

    public TapTarget drawShadow(boolean draw) {
        drawShadow = draw;
        return this;
    }

    public TapTarget cancelable(boolean status) {
        cancelable = status;
        return this;
    }

    public TapTarget outerCircleColor(int colorRes) {
        outerCircleColorRes = colorRes;
        return this;
    }

    public TapTarget outerCircleAlpha(float alpha) {
        if (alpha < 0.0f || alpha > 1.0f) {
            throw new IllegalArgumentException("Given an invalid alpha value: " + alpha);
        }
        outerCircleAlpha = alpha;
        return this;
    }

    public TapTarget descriptionTextAlpha(float alpha) {
        if (alpha < 0.0f || alpha > 1.0f) {
            throw new IllegalArgumentException("Given an invalid alpha value: " + alpha);
        }
        descriptionTextAlpha = alpha;
        return this;
    }

    public TapTarget titleTextColor(int colorRes) {
        titleTextColorRes = colorRes;
        return this;
    }

    public TapTarget descriptionTextColor(int colorRes) {
        descriptionTextColorRes = colorRes;
        return this;
    }

    /** In dp. */
    public TapTarget targetRadius(int targetRadius) {
        this.targetRadius = targetRadius;
        return this;
    }
}
