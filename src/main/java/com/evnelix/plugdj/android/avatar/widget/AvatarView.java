/*
 * Custom view that draws an avatar's animation frames, scaled and centred, after loading them
 * asynchronously through the app's avatar loader. setAvatar moves the view through UNUSED, LOADING
 * and LOADED and tells an optional listener each time. The load callback posts back to the UI
 * thread and drops results for an avatar that has since been replaced. While animated, each draw
 * with loaded frames moves to the next frame: dancing loops 4-23, and idle rests on 0 and now and
 * then plays 1-3. Selection tints the background and, when animated, starts dancing.
 */
package com.evnelix.plugdj.android.avatar.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.evnelix.plugdj.PlugDJ;
import com.evnelix.plugdj.PlugDJInstance;
import com.evnelix.plugdj.android.avatar.AvatarFrames;
import com.evnelix.plugdj.android.avatar.AvatarItem;
import com.evnelix.plugdj.android.avatar.AvatarManager2;
import com.evnelix.plugdj.android.util.widget.DeferredView;

import java.util.Random;

public class AvatarView extends DeferredView {
    /**
     * Shared by all instances and used only for the random start of the idle animation.
     */
    private final static Random random = new Random();

    private final PlugDJInstance app;
    private final AvatarManager2 avatarLoader;

    private AvatarItem avatar;
    private AvatarFrames frames;
    private OnStateChangedListener stateListener;

    private boolean animated = false;
    private boolean dancing = false;
    private State state = State.UNUSED;

    private Rect destRect;
    private int scaledWidth, scaledHeight;
    /**
     * Multiplies the two dimensions taken from the loaded frames, so 50 becomes 70 and 33 becomes
     * 46 after truncation.
     */
    private float scale = 1.4f;

    private Paint paint;
    /**
     * Always holds a whole number and is cast to an array index in getNextFrame.
     */
    private float frameIndex = 0;
    private Matrix matrix;

    /**
     * White at low alpha (0x10), drawn as a faint overlay while the view is selected.
     */
    private int selectedTint = Color.parseColor("#10FFFFFF");

    public AvatarView(Context context) {
        super(context);

        app = PlugDJInstance.getCurrent();
        avatarLoader = app.getAvatarLoader();

        paint = new Paint();
        matrix = new Matrix();

        initPaint();
    }

    public AvatarView(Context context, AttributeSet attrs) {
        super(context, attrs);

        app = PlugDJInstance.getCurrent();
        avatarLoader = app.getAvatarLoader();

        paint = new Paint();
        matrix = new Matrix();

        initPaint();
    }

    private void initPaint() {
        setLayerType(View.LAYER_TYPE_HARDWARE, null);

        paint.setTextSize(20);
        paint.setColor(Color.WHITE);
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        paint.setDither(true);
    }

    public void setAnimated(boolean animated) {
        this.animated = animated;
    }

    public void setDancing(boolean dancing) {
        this.dancing = dancing;
    }

    public void setOnAvatarViewStateChangedListener(OnStateChangedListener listener) {
        this.stateListener = listener;
    }

    /**
     * A null avatar clears frames and goes to UNUSED without loading anything. Otherwise the
     * frames are dropped and the state goes to LOADING until the callback fills them in.
     */
    public void setAvatar(final AvatarItem avatar, boolean animated, boolean dancing) {
        if (avatar == null) {
            this.avatar = null;
            this.frames = null;
            setState(State.UNUSED);
            return;
        }

        // Runs before the flags are assigned, because setSelected may reset dancing, and this
        // order lets the caller's values win.
        setSelected(false);
        this.dancing = dancing;
        this.animated = animated;
        this.frames = null;
        setState(State.LOADING);
        // Assigned before the load starts so the callback's identity check can spot a later
        // replacement.
        this.avatar = avatar;

        avatarLoader.loadAvatar(avatar, result -> {
            AvatarFrames frames = result.getFirst();
            Exception error = result.getSecond();

            post(() -> {
                // ignore results for an avatar that has since been replaced
                if (avatar != this.avatar) {
                    return;
                }

                if (error != null) {
                    setState(State.UNUSED);
                    PlugDJ.logError("AvatarView: Unable to load avatar!", error);
                    return;
                }

                this.frames = frames;

                // The cast truncates, so a value of 33 scaled by 1.4 gives 46.
                scaledWidth = (int) (frames.getDelay() * scale);
                scaledHeight = (int) (frames.getDuration() * scale);
                destRect = new Rect(0, 0, scaledWidth, scaledHeight);

                setState(State.LOADED);
            });
        });
    }

    /**
     * Needs frames to be loaded, which onDraw checks first. When not animated, the index stays
     * where it is. Dancing that starts from 0 passes through 1-3 before it reaches the 4-23 loop.
     * The frames array must hold at least 24 entries because dancing reaches index 23.
     */
    private Bitmap getNextFrame() {
        if (animated) {
            if (dancing) {
                // dancing, cycle frames 4-23
                frameIndex = frameIndex == 23 ? 4 : frameIndex + 1;
            } else {
                // stopped, cycle 0-3
                if (frameIndex >= 3) {
                    // Also catches an index left in the dancing range, so 17 falls straight back
                    // to 0 once dancing is turned off.
                    frameIndex = 0;
                } else if (frameIndex == 0) {
                    // randomly start animating (1 out of 25 times)
                    if (random.nextInt(25) == 0) {
                        frameIndex = 1;
                    }
                } else {
                    frameIndex++;
                }
            }
        }

        return frames.getFrames()[(int) frameIndex];
    }

    @Override
    public void setSelected(boolean selected) {
        // Acts only on a real change, so repeated calls keep the current animation position.
        if (isSelected() != selected) {
            super.setSelected(selected);

            // A selected animated avatar dances from frame 4, and deselecting or a non-animated
            // view returns to idle frame 0.
            if (animated && isSelected()) {
                frameIndex = 4;
                dancing = true;
            } else {
                frameIndex = 0;
                dancing = false;
            }

            invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // clear the canvas
        canvas.drawColor(0, PorterDuff.Mode.CLEAR);

        // highlight current selection
        if (isSelected()) {
            canvas.drawColor(selectedTint);
        }

        // draw the current avatar frame, centered
        if (frames != null) {
            Bitmap frame = getNextFrame();

            // Integer centring offset: a 200-wide canvas and a 140-wide frame shift the drawing 30
            // pixels right.
            canvas.translate((canvas.getWidth() - scaledWidth) / 2, (canvas.getHeight() - scaledHeight) / 2);
            canvas.drawBitmap(frame, null, destRect, paint);
        }

        // Puts back an identity transform so the translate above does not carry over to later
        // drawing.
        matrix.reset();
        canvas.setMatrix(matrix);
    }

    public State getState() {
        return state;
    }

    private void setState(State newState) {
        PlugDJ.logDebug("AvatarView state changed: " + newState.name());

        this.state = newState;
        // Redraws on every change, so going to UNUSED with null frames leaves only the cleared
        // background.
        invalidate();

        if (stateListener != null) {
            stateListener.onStateChanged(newState);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        avatarLoader.addView(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        avatarLoader.removeView(this);
        super.onDetachedFromWindow();
    }

    /**
     * UNUSED when there is no avatar or a load failed, LOADING while frames are fetched, LOADED
     * once frames and sizes are set.
     */
    public enum State {
        UNUSED,
        LOADING,
        LOADED
    }

    /**
     * Called from setState on the thread that changed the state, which for load results is the UI
     * thread because of post.
     */
    public interface OnStateChangedListener {
        void onStateChanged(State state);
    }
}
