/*
 * Stand-in for AndroidOnboarder (com.chyrta.onboarder, not served by any registry reached here): a
 * small working replacement. The pages are swiped in a ViewPager above a bar with the skip button,
 * one dot per page (the current one in the active indicator colour) and the next button, which
 * reads the finish title on the last page. Skip goes to the last page unless a subclass overrides
 * onSkipButtonPressed; next on the last page calls onFinishButtonPressed.
 */
package com.chyrta.onboarder;

import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public abstract class OnboarderActivity extends AppCompatActivity {
    private final List<OnboarderPage> pages = new ArrayList<>();
    private ViewPager pager;
    private TextView skipButton;
    private TextView nextButton;
    private LinearLayout indicators;
    private CharSequence nextTitle = "Next";
    private CharSequence finishTitle = "Finish";
    private int activeIndicatorColor = Color.WHITE;
    private int inactiveIndicatorColor = Color.GRAY;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int pad = dp(16);

        pager = new ViewPager(this);
        pager.setId(View.generateViewId());
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                updateControls();
            }
        });

        skipButton = button("Skip");
        skipButton.setOnClickListener(v -> onSkipButtonPressed());
        nextButton = button(nextTitle);
        nextButton.setOnClickListener(v -> {
            if (pager.getCurrentItem() >= pages.size() - 1) {
                onFinishButtonPressed();
            } else {
                pager.setCurrentItem(pager.getCurrentItem() + 1, true);
            }
        });
        indicators = new LinearLayout(this);
        indicators.setGravity(Gravity.CENTER);

        LinearLayout bar = new LinearLayout(this);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.setPadding(pad, pad / 2, pad, pad / 2);
        bar.setBackgroundColor(0x33000000);
        bar.addView(skipButton);
        bar.addView(indicators, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        bar.addView(nextButton);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.addView(pager, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        root.addView(bar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        setContentView(root);
    }

    public void setSkipButtonTitle(CharSequence title) {
        skipButton.setText(title);
    }

    public void setFinishButtonTitle(CharSequence title) {
        finishTitle = title;
        updateControls();
    }

    public void setActiveIndicatorColor(int colorRes) {
        activeIndicatorColor = ContextCompat.getColor(this, colorRes);
        updateControls();
    }

    public void setOnboardPagesReady(List<OnboarderPage> pages) {
        this.pages.clear();
        this.pages.addAll(pages);
        pager.setAdapter(new PagesAdapter());
        updateControls();
    }

    protected void onSkipButtonPressed() {
        pager.setCurrentItem(Math.max(0, pages.size() - 1), true);
    }

    public abstract void onFinishButtonPressed();

    private void updateControls() {
        int current = pager.getCurrentItem();
        boolean last = current >= pages.size() - 1;
        nextButton.setText(last ? finishTitle : nextTitle);
        skipButton.setVisibility(last ? View.INVISIBLE : View.VISIBLE);
        indicators.removeAllViews();
        for (int i = 0; i < pages.size(); i++) {
            View dot = new View(this);
            GradientDrawable circle = new GradientDrawable();
            circle.setShape(GradientDrawable.OVAL);
            circle.setColor(i == current ? activeIndicatorColor : inactiveIndicatorColor);
            dot.setBackground(circle);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dp(8), dp(8));
            lp.setMargins(dp(4), 0, dp(4), 0);
            indicators.addView(dot, lp);
        }
    }

    private TextView button(CharSequence title) {
        TextView button = new TextView(this);
        button.setText(title);
        button.setTextColor(Color.WHITE);
        button.setTypeface(Typeface.DEFAULT_BOLD);
        button.setPadding(dp(8), dp(12), dp(8), dp(12));
        return button;
    }

    private int dp(int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }

    /**
     * Each page here is a plain view built in instantiateItem and removed again in destroyItem,
     * whereas the library's OnboarderActivity shows each page as a fragment through a fragment
     * pager adapter.
     */
    private final class PagesAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return pages.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            OnboarderPage page = pages.get(position);
            int pad = dp(24);
            LinearLayout layout = new LinearLayout(OnboarderActivity.this);
            layout.setOrientation(LinearLayout.VERTICAL);
            layout.setGravity(Gravity.CENTER);
            layout.setPadding(pad, pad, pad, pad);
            layout.setBackgroundColor(ContextCompat.getColor(OnboarderActivity.this, page.backgroundColor));

            ImageView image = new ImageView(OnboarderActivity.this);
            image.setImageResource(page.imageResourceId);
            image.setAdjustViewBounds(true);
            layout.addView(image, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, 0, 1));

            TextView title = new TextView(OnboarderActivity.this);
            title.setText(page.title);
            title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
            title.setTypeface(Typeface.DEFAULT_BOLD);
            title.setGravity(Gravity.CENTER);
            title.setPadding(0, pad, 0, pad / 2);
            layout.addView(title);

            TextView description = new TextView(OnboarderActivity.this);
            description.setText(page.description);
            description.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            description.setGravity(Gravity.CENTER);
            layout.addView(description);

            container.addView(layout);
            return layout;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }
}
