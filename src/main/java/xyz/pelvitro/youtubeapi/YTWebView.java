/*
 * Subclasses WebView so that each focus and visibility callback passes true or View.VISIBLE to the
 * superclass, whatever value arrives, and so that pauseTimers does nothing.
 */
package xyz.pelvitro.youtubeapi;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebView;

/**
 * WebView that always reports itself as focused and visible, so playback is not paused by the system.
 */
public class YTWebView extends WebView {


    public YTWebView(Context context){
        super(context);
    }
    public YTWebView(Context context,AttributeSet set){
        super(context, set);
    }

    @Override
    public void dispatchWindowFocusChanged(boolean hasFocus) {
        // The real hasFocus value is dropped, so the superclass and its children only ever see a
        // focused window.
        super.dispatchWindowFocusChanged(true);
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, View.VISIBLE);
        
    }

    @Override
    protected void dispatchVisibilityChanged(View changedView, int visibility) {
        super.dispatchVisibilityChanged(changedView, View.VISIBLE);
    }

    @Override
    public void dispatchWindowVisibilityChanged(int visibility) {
        super.dispatchWindowVisibilityChanged(View.VISIBLE);
    }

    /**
     * Left empty, so a pauseTimers call made through this view leaves JavaScript timers running,
     * where WebView would normally pause them.
     */
    @Override
    public void pauseTimers() {

    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(true);
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(View.VISIBLE);
    }
}
