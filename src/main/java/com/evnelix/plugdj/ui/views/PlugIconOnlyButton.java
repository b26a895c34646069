/*
 * Builds a button that shows only an icon, from button_icon_only_layout, with a clickable child
 * that passes taps on to this layout. The attribute constructor reads the background color, icon,
 * scale and tint into fields, and initViews applies them. The public setters update both the field
 * and the ImageView.
 */
package com.evnelix.plugdj.ui.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.evnelix.plugdj.R;

public class PlugIconOnlyButton extends RelativeLayout {

    private ImageView iconView;
    private View clickArea;

    private Drawable icon;
    private int tint;
    private float iconScale;
    /**
     * 0 means no background color, so a fully transparent color is never applied.
     */
    private int backgroundColor;

    public PlugIconOnlyButton(Context context) {
        super(context);
        this.initViews();
    }

    public PlugIconOnlyButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.PlugIconOnlyButton);
        int indexCount = typedArray.getIndexCount();
        for (int i = 0; i < indexCount; i++) {
            //properties are based on position, so if an attribute
            //is added, attribute indexes will be different
            int attribute = typedArray.getIndex(i);
            switch (attribute) {

                case 0:
                    this.backgroundColor = typedArray.getColor(attribute, 0);
                    break;

                case 1:
                    this.icon = typedArray.getDrawable(attribute);
                    break;

                case 2:
                    // Defaults to 0 here, unlike PlugIconButton; a scale of 0 leaves the icon
                    // unscaled in initViews.
                    this.iconScale = typedArray.getFloat(attribute, 0);
                    break;

                case 3:
                    this.tint = typedArray.getColor(attribute, 0);
                    break;
            }
        }

        //recycle the TypedArray and call initViews to bind the data
        typedArray.recycle();
        this.initViews();
    }

    private void initViews() {
        inflate(this.getContext(), R.layout.button_icon_only_layout, this);

        this.clickArea = this.findViewById(R.id.clickable);
        // Passes taps on the click area to performClick, so a listener set on this view fires.
        this.clickArea.setOnClickListener(v -> performClick());

        this.iconView = (ImageView) this.findViewById(R.id.iv);

        if (this.iconView != null) {
            // Runs even when no icon attribute was given; null is then set, which clears any
            // drawable that came from the layout file.
            setIcon(this.icon);
        }

        if (this.tint != 0) {
            setTint(this.tint);
        }

        if (this.backgroundColor != 0) {
            setBackgroundColor(this.backgroundColor);
        }

        // A scale of 2, for example, doubles the drawn icon around its pivot without changing its
        // measured size.
        if (this.iconScale != 0) {
            this.iconView.setScaleX(this.iconScale);
            this.iconView.setScaleY(this.iconScale);
        }

    }

    @Override
    public void setClickable(boolean clickable) {
        // Only the click area's state changes; the outer layout's own clickable flag is left as it
        // is.
        this.clickArea.setClickable(clickable);
    }


    public void setIcon(Drawable drawable) {
        this.iconView.setImageDrawable(this.icon = drawable);
    }

    public void setIcon(int resId) {
        this.iconView.setImageDrawable(this.icon = getResources().getDrawable(resId));
    }

    public void setTint(int tint) {
        this.tint = tint;
        // SRC_ATOP paints the tint over the icon's opaque pixels and keeps its alpha, so the
        // icon's shape is kept in a single color.
        this.iconView.setColorFilter(tint, PorterDuff.Mode.SRC_ATOP);
    }

    public void setIconScale(float scale) {
        this.iconScale = scale;
        this.iconView.setScaleX(scale);
        this.iconView.setScaleY(scale);
    }
}
