/*
 * Draws the theme's list divider between the items of a RecyclerView that uses a
 * LinearLayoutManager. getItemOffsets reserves one divider's height (vertical) or width
 * (horizontal) before each item except the first. onDrawOver then paints the drawable into that
 * gap, over the children. Both paths call getOrientation, so any other layout manager makes them
 * throw. If the theme gives no divider drawable, both methods do nothing beyond the base class.
 */
package com.evnelix.plugdj.ui.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

public class DividerItemDecoration extends RecyclerView.ItemDecoration {

    private boolean showFirstDivider = false;
    private boolean showLastDivider = false;

    private Drawable divider;

    public DividerItemDecoration(Context context, AttributeSet attrs) {
        // Reads android:listDivider from the given attributes or the theme; the result can be
        // null, which disables all spacing and drawing below.
        final TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.listDivider});
        divider = a.getDrawable(0);
        // Returns the shared TypedArray to the system; the drawable has already been read, so
        // nothing else is needed from it.
        a.recycle();
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);

        if (divider == null) {
            return;
        }
        // Adapter position 0 and views with no position (-1) get no offset, so gaps appear only
        // between items.
        if (parent.getChildPosition(view) < 1) {
            return;
        }
        // Space goes on the leading edge: above an item in a vertical list, left of it in a
        // horizontal one.
        if (getOrientation(parent) == LinearLayoutManager.VERTICAL) {
            outRect.top = divider.getIntrinsicHeight();
        } else {
            outRect.left = divider.getIntrinsicWidth();
        }
    }

    @Override
    public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
        if (divider == null) {
            super.onDrawOver(c, parent, state);
            return;
        }

        // The cross-axis bounds stay fixed for the whole loop; only the pair along the scroll axis
        // is recomputed for each child.
        int left = 0, right = 0, top = 0, bottom = 0, size;
        int orientation = getOrientation(parent);
        int childCount = parent.getChildCount();

        int startIndex = 0;

        if (orientation == LinearLayoutManager.VERTICAL) {
            size = divider.getIntrinsicHeight();
            left = parent.getPaddingLeft();
            right = parent.getWidth() - parent.getPaddingRight();
        } else { //horizontal
            size = divider.getIntrinsicWidth();
            top = parent.getPaddingTop();
            bottom = parent.getHeight() - parent.getPaddingBottom();
        }
        // Index 0 is the first attached child. Skipping it matches getItemOffsets, which gives
        // adapter position 0 no gap.
        if (!showFirstDivider) {
            startIndex = 1;
        }
        for (int i = startIndex; i < childCount; i++) {
            View child = parent.getChildAt(i);
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();

            if (orientation == LinearLayoutManager.VERTICAL) {
                // Fills the gap above the child: with top 120, topMargin 8 and size 2, the bounds
                // are 110 to 112.
                bottom = child.getTop() - params.topMargin;
                top = bottom - size;
            } else { //horizontal
                // Mirrors the vertical case: with left 200, leftMargin 4 and width 3, the divider
                // spans 193 to 196.
                right = child.getLeft() - params.leftMargin;
                left = right - size;
            }
            divider.setBounds(left, top, right, bottom);
            divider.draw(c);
        }
        // The trailing divider goes after the last attached child. With bottom 300, bottomMargin 8
        // and size 2, it spans 308 to 310.
        if (showLastDivider && childCount > 0) {
            View child = parent.getChildAt(childCount - 1);
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            if (orientation == LinearLayoutManager.VERTICAL) {
                top = child.getBottom() + params.bottomMargin;
                bottom = top + size;
            } else { //horizontal
                left = child.getRight() + params.rightMargin;
                right = left + size;
            }
            divider.setBounds(left, top, right, bottom);
            divider.draw(c);
        }
    }

    /**
     * A null or non-linear layout manager throws IllegalStateException; subclasses such as
     * GridLayoutManager pass the instanceof check.
     */
    private int getOrientation(RecyclerView parent) {
        if (!(parent.getLayoutManager() instanceof LinearLayoutManager)) {
            throw new IllegalStateException(
                    "DividerItemDecoration can only be used with a LinearLayoutManager.");
        }
        return ((LinearLayoutManager) parent.getLayoutManager()).getOrientation();
    }
}
