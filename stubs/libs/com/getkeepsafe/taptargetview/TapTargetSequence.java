/*
 * Stand-in for TapTargetView (com.getkeepsafe.taptargetview, not served by any registry reached
 * here): a small working replacement. It shows its targets one after the other over the activity:
 * a circle of the outer colour around the target view, with the title and description beside it.
 * A tap on the target goes to the next one (onSequenceStep), and after the last the sequence
 * finishes (onSequenceFinish); a tap elsewhere or Back cancels a cancelable target
 * (onSequenceCanceled).
 */
package com.getkeepsafe.taptargetview;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.content.ContextCompat;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.Queue;

public class TapTargetSequence {
    public interface Listener {
        void onSequenceFinish();

        void onSequenceStep(TapTarget lastTarget, boolean targetClicked);

        void onSequenceCanceled(TapTarget lastTarget);
    }

    private final Activity activity;
    private final Queue<TapTarget> targets = new LinkedList<>();
    private Listener listener;
    private boolean active;
    private TargetOverlay overlay;

    public TapTargetSequence(Activity activity) {
        if (activity == null) {
            throw new IllegalArgumentException("Activity is null");
        }
        this.activity = activity;
    }

    public TapTargetSequence targets(TapTarget... targets) {
        this.targets.addAll(Arrays.asList(targets));
        return this;
    }

    public TapTargetSequence listener(Listener listener) {
        this.listener = listener;
        return this;
    }

    public void start() {
        if (targets.isEmpty() || active) {
            return;
        }
        active = true;
        showNext();
    }

    private void showNext() {
        TapTarget target = targets.poll();
        if (target == null) {
            active = false;
            if (listener != null) {
                listener.onSequenceFinish();
            }
            return;
        }
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        overlay = new TargetOverlay(activity, target);
        decor.addView(overlay, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        overlay.requestFocus();
    }

    private void dismissOverlay() {
        if (overlay != null && overlay.getParent() instanceof ViewGroup) {
            ((ViewGroup) overlay.getParent()).removeView(overlay);
        }
        overlay = null;
    }

    private void onTargetClick(TapTarget target) {
        dismissOverlay();
        if (listener != null) {
            listener.onSequenceStep(target, true);
        }
        showNext();
    }

    private void onTargetCancel(TapTarget target) {
        dismissOverlay();
        active = false;
        targets.clear();
        if (listener != null) {
            listener.onSequenceCanceled(target);
        }
    }

    /** Draws one target and takes every touch while it is shown. */
    private final class TargetOverlay extends View {
        private final TapTarget target;
        private final float density;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final TextPaint titlePaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        private final TextPaint descriptionPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        private final int[] overlayLocation = new int[2];
        private final int[] targetLocation = new int[2];

        TargetOverlay(Context context, TapTarget target) {
            super(context);
            this.target = target;
            density = context.getResources().getDisplayMetrics().density;
            titlePaint.setTextSize(20 * density);
            titlePaint.setFakeBoldText(true);
            titlePaint.setColor(color(target.titleTextColorRes, Color.WHITE));
            descriptionPaint.setTextSize(18 * density);
            descriptionPaint.setColor(color(target.descriptionTextColorRes, Color.WHITE));
            descriptionPaint.setAlpha((int) (target.descriptionTextAlpha * 255));
            setFocusable(true);
            setFocusableInTouchMode(true);
            if (target.drawShadow) {
                setElevation(8 * density);
            }
        }

        private int color(int colorRes, int fallback) {
            return colorRes == -1 ? fallback : ContextCompat.getColor(getContext(), colorRes);
        }

        private float[] targetCenter() {
            getLocationOnScreen(overlayLocation);
            target.view.getLocationOnScreen(targetLocation);
            return new float[]{targetLocation[0] - overlayLocation[0] + target.view.getWidth() / 2f,
                    targetLocation[1] - overlayLocation[1] + target.view.getHeight() / 2f};
        }

        @Override
        protected void onDraw(Canvas canvas) {
            float[] c = targetCenter();
            float targetRadius = target.targetRadius * density;
            int textWidth = (int) Math.max(1, Math.min(getWidth() - 80 * density, 360 * density));
            StaticLayout title = new StaticLayout(target.title, titlePaint, textWidth,
                    Layout.Alignment.ALIGN_NORMAL, 1f, 0f, false);
            StaticLayout description = new StaticLayout(target.description == null ? "" : target.description,
                    descriptionPaint, textWidth, Layout.Alignment.ALIGN_NORMAL, 1f, 0f, false);
            float textHeight = title.getHeight() + 8 * density + description.getHeight();
            boolean textBelow = c[1] + targetRadius + 20 * density + textHeight < getHeight();
            float textTop = textBelow ? c[1] + targetRadius + 20 * density : c[1] - targetRadius - 20 * density - textHeight;
            float textLeft = Math.max(40 * density, Math.min(c[0] - textWidth / 2f, getWidth() - 40 * density - textWidth));

            float outerRadius = (float) Math.hypot(Math.max(Math.abs(textLeft - c[0]), Math.abs(textLeft + textWidth - c[0])),
                    Math.max(Math.abs(textTop - c[1]), Math.abs(textTop + textHeight - c[1]))) + 40 * density;
            paint.setColor(color(target.outerCircleColorRes, Color.BLUE));
            paint.setAlpha((int) (target.outerCircleAlpha * 255));
            canvas.drawCircle(c[0], c[1], outerRadius, paint);
            paint.setColor(Color.WHITE);
            paint.setAlpha(255);
            canvas.drawCircle(c[0], c[1], targetRadius, paint);

            canvas.save();
            canvas.translate(textLeft, textTop);
            title.draw(canvas);
            canvas.translate(0, title.getHeight() + 8 * density);
            description.draw(canvas);
            canvas.restore();
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                float[] c = targetCenter();
                if (Math.hypot(event.getX() - c[0], event.getY() - c[1]) <= target.targetRadius * density) {
                    onTargetClick(target);
                } else if (target.cancelable) {
                    onTargetCancel(target);
                }
            }
            return true;
        }

        @Override
        public boolean onKeyDown(int keyCode, KeyEvent event) {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                if (target.cancelable) {
                    onTargetCancel(target);
                }
                return true;
            }
            return super.onKeyDown(keyCode, event);
        }
    }
}
