/*
 * Splits the measured width evenly among its children. After the normal measure, layoutTabs sets
 * each child's layout width to the width size divided by the child count and reapplies the params.
 */
package com.evnelix.plugdj.ui.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.evnelix.plugdj.R;

import java.util.ArrayList;
import java.util.List;

public class PDJTabsView extends LinearLayout {

    private List<PlugIconButton> tabs = new ArrayList<>();

    public PDJTabsView(Context context) {
        super(context);
    }

    public PDJTabsView(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.PDJTabsView);
        int N = ta.getIndexCount();
        for (int i = 0; i < N; i++) {
            ta.getIndex(i);
        }
        ta.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        layoutTabs(widthMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
    }

    /**
     * Integer division drops the remainder: 1000 px over 3 children gives 333 each, leaving 1 px
     * unused. With no children the method returns before dividing by zero.
     */
    private void layoutTabs(int width) {
        if (getChildCount() == 0) {
            return;
        }
        int w = MeasureSpec.getSize(width) / getChildCount();
        for (int i = 0; i < getChildCount(); i++) {
            View childView = getChildAt(i);
            // super.onMeasure has already measured the children, so the new widths take effect
            // when setLayoutParams requests another layout.
            childView.getLayoutParams().width = w;
            childView.setLayoutParams(childView.getLayoutParams());
        }
    }
}
