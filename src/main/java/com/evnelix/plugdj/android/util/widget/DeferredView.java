/*
 * View counterpart of DeferredFrameLayout with the same queue: posts made while detached are
 * stored and forwarded on attach.
 */
package com.evnelix.plugdj.android.util.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class DeferredView extends View {
    private List<Runnable> pendingRunnables = new ArrayList<>();
    private boolean attached;

    public DeferredView(Context context) {
        super(context);
    }

    public DeferredView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DeferredView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public DeferredView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The flag is set and the list drained inside one lock, so a concurrent post either lands
        // in the list before draining or goes straight to View.post afterwards.
        synchronized(pendingRunnables) {
            attached = true;
            List<Runnable> ranRunnables = new ArrayList<>(pendingRunnables);
            for (Runnable run : pendingRunnables) {
                super.post(run);
                ranRunnables.add(run);
            }

            // Every runnable that was just posted is removed, leaving the list empty until the
            // next detached period.
            for (Runnable run : ranRunnables)
                pendingRunnables.remove(run);
        }
    }

    @Override
    protected void onDetachedFromWindow()
    {
        synchronized(pendingRunnables) {
            // Cleared before View's own detach runs, so posts from here on are held for the next
            // attach.
            attached = false;
        }
        super.onDetachedFromWindow();
    }

    @Override
    public boolean post(Runnable run)
    {
        synchronized(pendingRunnables)
        {
            if (attached)
                return super.post(run);

            // Not attached yet: keep it until onAttachedToWindow
            pendingRunnables.add(run);
            return true;
        }
    }

}
