/*
 * Displays one feedback prompt: a title and two buttons whose texts and click listeners come from
 * a FeedbackScreen. The attribute constructor inflates the layout into this frame and keeps its
 * title and button views. setFeedbackScreen then fills them, at once the first time and with a
 * fade out and back in on each later call. FeedbackScreen holds the five values, and
 * showFeedbackScreen reads its fields directly.
 */
package com.evnelix.plugdj.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.evnelix.plugdj.R;

public class PDJFeedbackView extends FrameLayout {

    private TextView titleView;
    private PlugButton negativeButton;
    private PlugButton positiveButton;

    private FeedbackScreen screen;

    public PDJFeedbackView(Context context) {
        super(context);
    }

    public PDJFeedbackView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * Only the attribute constructor calls this, so the views below are set only on instances
     * inflated from XML. The layout must hold a TextView title_tv and two PlugButtons with the ids
     * below.
     */
    private void init() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.feedback_item, this, true);

        titleView = (TextView) findViewById(R.id.title_tv);
        negativeButton = (PlugButton) findViewById(R.id.negative_btn);
        positiveButton = (PlugButton) findViewById(R.id.positive_btn);

        negativeButton.applyTranslation();
        positiveButton.applyTranslation();
    }

    public void setFeedbackScreen(FeedbackScreen on) {
        // The first screen appears at once. A later one fades the frame to transparent over 200
        // ms, swaps the content when that fade ends, then fades back in over 200 ms, 400 ms in
        // all.
        if (screen == null) {
            showFeedbackScreen(on);
        }
        else {
            animate().alpha(0f).setDuration(200).withEndAction(() -> {
                showFeedbackScreen(on);
                animate().alpha(1f).setDuration(200);
            });
        }

        // The screen is set right away, before any fade ends, so a second call made during a fade
        // also takes the animated path.
        screen = on;
    }

    private void showFeedbackScreen(FeedbackScreen on) {
        titleView.setText(on.title);
        negativeButton.setTitle(on.negativeText);
        positiveButton.setTitle(on.positiveText);
        negativeButton.setOnClickListener(on.negativeListener);
        positiveButton.setOnClickListener(on.positiveListener);
    }

    public static class FeedbackScreen {

        private String title, negativeText, positiveText;
        private View.OnClickListener negativeListener, positiveListener;

        public FeedbackScreen(String title, String negativeText, String positiveText, View.OnClickListener negativeListener, View.OnClickListener positiveListener) {
            this.title = title;
            this.negativeText = negativeText;
            this.positiveText = positiveText;
            this.negativeListener = negativeListener;
            this.positiveListener = positiveListener;
        }

        public String getTitle() {
            return title;
        }

        public String getNegativeText() {
            return negativeText;
        }

        public String getPositiveText() {
            return positiveText;
        }

        public OnClickListener getNegativeListener() {
            return negativeListener;
        }

        public OnClickListener getPositiveListener() {
            return positiveListener;
        }
    }

}
