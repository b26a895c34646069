package com.evnelix.plugdj.android.badge.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.evnelix.plugdj.PlugDJInstance;
import com.evnelix.plugdj.R;
import com.evnelix.plugdj.android.badge.Badge;
import com.evnelix.plugdj.android.badge.BadgeManager;
import com.evnelix.plugdj.android.util.widget.DeferredFrameLayout;
import com.evnelix.plugdj.utils.Utils;

import me.zhanghai.android.materialprogressbar.MaterialProgressBar;

/**
 * Shows a badge image with a centered spinner while the badge bitmap loads.
 */
public class BadgeView extends DeferredFrameLayout {

    private ImageView badgeImage;
    private MaterialProgressBar progressBar;

    /**
     * The shared {@link BadgeManager} of {@link com.evnelix.plugdj.PlugDJInstance}.
     */
    private final BadgeManager style = PlugDJInstance.getCurrent().getBadgeManager();

    /**
     * The id of the badge background, or -1 for no background.
     */
    private int badgeBackground = R.drawable.roundedsquare;

    /**
     * The {@link Badge} that will be displayed.
     */
    private Badge badgeInfo;

    public BadgeView(Context context) {
        super(context);
        initViews();
    }

    public BadgeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    /**
     * Sets the background for this BadgeView.
     *
     * @param res the resource id of the badge background.
     */
    public void setBadgeBackground(int res) {
        badgeBackground = res;
        // -1 clears the background; any other value is used as a drawable resource id. The field
        // keeps -1 as well.
        if (res == -1) {
            badgeImage.setBackground(null); // remove the background.
        } else {
            badgeImage.setBackgroundResource(res);
        }
    }

    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);
        if (selected) {
            // "#10FFFFFF" is ARGB white at alpha 0x10 (16 of 255, about 6%), a faint highlight.
            this.setBackgroundColor(Color.parseColor("#10FFFFFF"));
        } else {
            this.setBackgroundColor(Color.TRANSPARENT);
        }
    }

    /**
     * Creates and adds views.
     */
    private void initViews() {

        // Prepare imageView
        badgeImage = new ImageView(getContext());
        // Field initializers run before the constructor body, so this is the rounded-square
        // default.
        badgeImage.setBackgroundResource(badgeBackground);
        // Placeholder until a badge is set.
        badgeImage.setImageResource(R.drawable.badge_none);
        addView(badgeImage);

        // Prepare progressBar
        progressBar = new MaterialProgressBar(getContext());
        progressBar.setIndeterminate(true);
        progressBar.setIndeterminateTintList(
                ColorStateList.valueOf(ContextCompat.getColor(getContext(), R.color.purple)));
        // Hidden until a load starts; a matching load result or setBadge(null) hides it again.
        progressBar.setVisibility(View.GONE);
        // A 20dp square converted to pixels, centered over the image.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                (int) Utils.dpToPx(getContext(), 20.0F), (int) Utils.dpToPx(getContext(), 20.0F));
        params.gravity = Gravity.CENTER;
        addView(progressBar, params);
    }

    /**
     * Set the {@link Badge} that is going to be displayed.
     *
     * @param badge {@link Badge} to be displayed, null means no badge.
     */
    public void setBadge(@Nullable Badge badge) {
        // Stored before loading starts so callbacks for earlier badges can tell they are stale.
        badgeInfo = badge;

        if (badge == null) {
            badgeImage.setImageResource(R.drawable.badge_none);
            progressBar.setVisibility(View.GONE);
        } else {
            // clear the current image.
            badgeImage.setImageBitmap(null);
            // show the progressbar.
            progressBar.setVisibility(View.VISIBLE);

            // post() moves the view updates onto the UI thread. The reference check drops any
            // result whose badge was replaced by a later setBadge call, even an equal one.
            style.loadBitmap(badge, bitmap -> post(() -> {

                // if the badgeInfo is out-dated, ignore it.
                if (badgeInfo == badge) {
                    progressBar.setVisibility(View.GONE);
                    badgeImage.setImageBitmap(bitmap);
                }
            }));
        }
    }
}
