/*
 * Stand-in for hanihashemi's SlidingPaneLayout (io.github.hanihashemi.slidingpanelayoutlib, not
 * served by any registry reached here): a small working replacement for its right-to-left sliding
 * pane. It is the support library's SlidingPaneLayout laid out right to left, so the first child
 * is the pane at the right edge and the second slides left to uncover it; the children themselves
 * stay left to right.
 */
package io.github.hanihashemi.slidingpanelayoutlib;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

public class SlidingPaneLayout extends android.support.v4.widget.SlidingPaneLayout {

    /** The callbacks of the support library's PanelSlideListener, under this class. */
    public interface PanelSlideListener extends android.support.v4.widget.SlidingPaneLayout.PanelSlideListener {
    }

    public SlidingPaneLayout(Context context) {
        this(context, null);
    }

    public SlidingPaneLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SlidingPaneLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Right to left whatever the app's RTL support: the support layout places and slides its
     * children by this value.
     */
    @Override
    public int getLayoutDirection() {
        return View.LAYOUT_DIRECTION_RTL;
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        child.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        super.addView(child, index, params);
    }
}
