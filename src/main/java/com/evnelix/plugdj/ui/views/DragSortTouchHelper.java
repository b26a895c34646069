package com.evnelix.plugdj.ui.views;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;

/**
 * Drag-and-drop reordering for a RecyclerView. A drag starts on touch-down inside the row's view
 * with the drag handle id; a snapshot of the row follows the finger, and on release the listener
 * gets the adapter positions the row was taken from and dropped on. The data is not touched here:
 * the listener moves it. Add this as item decoration, item touch listener and (getScrollListener)
 * scroll listener.
 */
public class DragSortTouchHelper extends RecyclerView.ItemDecoration implements RecyclerView.OnItemTouchListener {

    /** Returns true for a position whose row can't be dragged or dropped on. */
    public interface DragEnabledCheck {
        boolean check(int position);
    }

    public interface OnMoveListener {
        void onMove(int from, int to);
    }

    private DragEnabledCheck dragEnabledCheck;
    private OnMoveListener onMoveListener;
    private int dragHandleId = -1;

    private Bitmap dragImage;
    private final Paint dragPaint = new Paint();
    private int dragLeft;
    private float touchY;
    private float touchOffsetY;
    private int fromPosition = RecyclerView.NO_POSITION;
    private int toPosition = RecyclerView.NO_POSITION;

    private final RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            if (dragImage != null) {
                updateTarget(recyclerView);
                recyclerView.invalidate();
            }
        }
    };

    public DragSortTouchHelper() {
        dragPaint.setAlpha(200);
    }

    public RecyclerView.OnScrollListener getScrollListener() {
        return scrollListener;
    }

    public void setDragEnabledCheck(DragEnabledCheck dragEnabledCheck) {
        this.dragEnabledCheck = dragEnabledCheck;
    }

    public void setOnMoveListener(OnMoveListener onMoveListener) {
        this.onMoveListener = onMoveListener;
    }

    /** -1 turns dragging off. */
    public void setDragHandleId(int dragHandleId) {
        this.dragHandleId = dragHandleId;
    }

    private boolean isLocked(int position) {
        return position == RecyclerView.NO_POSITION || (dragEnabledCheck != null && dragEnabledCheck.check(position));
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
        if (e.getActionMasked() != MotionEvent.ACTION_DOWN || dragHandleId == -1) {
            if (dragImage == null) {
                return false;
            }
            // RecyclerView hands the first event after the down only to this method, so the drag
            // takes it here too.
            onTouchEvent(rv, e);
            return true;
        }
        View row = rv.findChildViewUnder(e.getX(), e.getY());
        if (row == null || isLocked(rv.getChildAdapterPosition(row))) {
            return false;
        }
        View handle = row.findViewById(dragHandleId);
        if (handle == null || handle.getVisibility() != View.VISIBLE) {
            return false;
        }
        Rect handleRect = new Rect();
        handle.getDrawingRect(handleRect);
        rv.offsetDescendantRectToMyCoords(handle, handleRect);
        if (!handleRect.contains((int) e.getX(), (int) e.getY())) {
            return false;
        }

        dragImage = Bitmap.createBitmap(Math.max(1, row.getWidth()), Math.max(1, row.getHeight()), Bitmap.Config.ARGB_8888);
        row.draw(new Canvas(dragImage));
        dragLeft = row.getLeft();
        touchY = e.getY();
        touchOffsetY = e.getY() - row.getTop();
        fromPosition = toPosition = rv.getChildAdapterPosition(row);
        rv.getParent().requestDisallowInterceptTouchEvent(true);
        rv.invalidate();
        return true;
    }

    @Override
    public void onTouchEvent(RecyclerView rv, MotionEvent e) {
        if (dragImage == null) {
            return;
        }
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                touchY = e.getY();
                // Near the top or bottom edge the list scrolls, so rows out of view can be reached.
                int edge = dragImage.getHeight() / 2;
                if (touchY < edge) {
                    rv.scrollBy(0, -edge / 4);
                } else if (touchY > rv.getHeight() - edge) {
                    rv.scrollBy(0, edge / 4);
                }
                updateTarget(rv);
                rv.invalidate();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                int from = fromPosition;
                int to = toPosition;
                dragImage = null;
                fromPosition = toPosition = RecyclerView.NO_POSITION;
                rv.invalidate();
                if (e.getActionMasked() == MotionEvent.ACTION_UP && from != to && onMoveListener != null) {
                    onMoveListener.onMove(from, to);
                }
                break;
        }
    }

    /** The drop target is the row under the middle of the dragged snapshot. */
    private void updateTarget(RecyclerView rv) {
        float middle = touchY - touchOffsetY + dragImage.getHeight() / 2f;
        View under = rv.findChildViewUnder(rv.getWidth() / 2f, middle);
        if (under != null) {
            int position = rv.getChildAdapterPosition(under);
            if (!isLocked(position)) {
                toPosition = position;
            }
        }
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }

    @Override
    public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
        if (dragImage != null) {
            c.drawBitmap(dragImage, dragLeft, touchY - touchOffsetY, dragPaint);
        }
    }
}
