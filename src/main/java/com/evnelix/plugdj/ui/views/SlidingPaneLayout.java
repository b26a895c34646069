/*
 * Extends the support SlidingPaneLayout with a switch. When it is off, the pane cannot slide: this
 * layout takes every touch and hands it to its second child.
 */
package com.evnelix.plugdj.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class SlidingPaneLayout extends android.support.v4.widget.SlidingPaneLayout {

    private boolean slidingEnabled = true;

    public SlidingPaneLayout(Context context) {
        super(context);
    }

    public SlidingPaneLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // When disabled, every event is intercepted, so it goes to onTouchEvent below instead of
        // the normal dispatch to children.
        return !this.slidingEnabled || super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!this.slidingEnabled) {
            // The second child gets the event directly, so it still reacts to touches while the
            // base class's slide handling is skipped.
            getChildAt(1).dispatchTouchEvent(ev);
            return true;
        }
        return super.onTouchEvent(ev);
    }

    public void setSlidingEnabled(boolean b) {
        this.slidingEnabled = b;
    }
}
