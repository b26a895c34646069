/*
 * Builds a button from button_layout: a title TextView plus a separate clickable child whose taps
 * are passed on to this layout's own click handling. The attribute constructor reads XML
 * attributes into fields. Then initViews inflates the layout and copies onto the child views each
 * field that was set. Outside the layout editor, the title then goes through the shared
 * TranslationManager, using either an explicit key or a title that begins with "~".
 */
package com.evnelix.plugdj.ui.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.evnelix.plugdj.R;
import com.evnelix.plugdj.api.translation.TranslationManager;

public class PlugButton extends FrameLayout {

    private TextView titleView;
    private View clickArea;

    /**
     * -1 means that no background color was given; opaque white is also -1 as an int, so it is
     * handled the same as unset.
     */
    private int backgroundColor = -1;

    private int textAppearance;
    private float textSize;
    private int textColor;
    private String title;
    private String translationKey;

    /**
     * Static and shared by every instance; it is set to the singleton each time initViews runs
     * outside edit mode, and applyTranslation reads it.
     */
    private static TranslationManager translationManager;

    public PlugButton(Context context) throws Throwable {
        super(context);
        this.initViews();
    }

    @Override
    public boolean isClickable() {
        // Clickability is kept on the inner click area because that child holds the click
        // listener.
        return this.clickArea.isClickable();
    }

    @Override
    public void setClickable(boolean clickable) {
        this.clickArea.setClickable(clickable);
    }

    public PlugButton(Context context, AttributeSet attrs) throws Throwable {
        super(context, attrs);

        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.PlugButton);
        int indexCount = typedArray.getIndexCount();
        for(int i = 0; i < indexCount; i++){
            //properties are based on position, so if an attribute
            //is added, attribute indexes will be different
            int attribute = typedArray.getIndex(i);
            switch(attribute){

                case 0:
                    this.backgroundColor = typedArray.getColor(attribute, -1);
                    break;

                case 1:
                    this.textAppearance = typedArray.getResourceId(attribute, 0);
                    break;

                case 2:
                    this.textColor = typedArray.getColor(attribute, 0);
                    break;

                case 3:
                    this.textSize = typedArray.getDimensionPixelSize(attribute, 0);
                    break;

                case 4:
                    this.title = typedArray.getString(attribute);
                    break;

                case 5:
                    this.translationKey = typedArray.getString(attribute);
                    break;
            }
        }
        //recycle the TypedArray and call initViews to bind the data
        typedArray.recycle();
        this.initViews();
    }

    private void initViews() throws Throwable {
        // Inflating with this as the root attaches the layout's children directly to this
        // FrameLayout, so the lookups below find them.
        inflate(this.getContext(), R.layout.button_layout, this);

        this.titleView = (TextView) this.findViewById(R.id.title_tv);
        this.clickArea = this.findViewById(R.id.clickable);
        // Passes taps on the inner area to performClick, so a listener set on the PlugButton
        // itself fires.
        this.clickArea.setOnClickListener(v -> performClick());

        if (title != null) {
            this.titleView.setText(title);
        }

        // Applied before the color and size checks, so explicit textColor or textSize attributes
        // override the values from the appearance.
        if (textAppearance != 0) {
            this.titleView.setTextAppearance(this.getContext(), textAppearance);
        }

        if (textColor != 0) {
            this.titleView.setTextColor(textColor);
        }

        if (textSize != 0) {
            // textSize came from getDimensionPixelSize, so it is already in pixels and must not be
            // scaled again.
            this.titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        }

        if (backgroundColor != -1) {
            setBackgroundColor(backgroundColor);
        }

        // isInEditMode is true in the layout preview, where the translation singleton is not
        // touched.
        if(!isInEditMode()){
            translationManager = TranslationManager.INSTANCE;
            applyTranslation();
        }

    }

    public void setTextColor(int color) {
        this.titleView.setTextColor(color);
    }

    public void setTitle(String title) {
        this.titleView.setText(this.title = title);
    }

    public void applyTranslation() {

        // With no explicit key, a title that begins with "~" becomes the key; for example, title
        // "~a.b" gives key "~a.b", and the strip below turns it into "a.b".
        if (this.translationKey == null) {
            String currentTitle = this.titleView.getText().toString();
            if (currentTitle.startsWith("~")) {
                this.translationKey = currentTitle;
            }
        }

        if (this.translationKey != null) {
            // The key is stored without its prefix, so a later call looks up the same key instead
            // of reading the title again after it has been translated.
            if (this.translationKey.startsWith("~")) {
                this.translationKey = this.translationKey.substring(1);
            }

            this.titleView.setText(translationManager.getTranslationByLocation(this.translationKey));
        }
    }

    public void wrapContent() {
        // LayoutParams here resolves to FrameLayout.LayoutParams. Only the width changes, and
        // setLayoutParams is called again so the new width causes a relayout.
        FrameLayout.LayoutParams layoutParams = (LayoutParams) this.clickArea.getLayoutParams();
        layoutParams.width = LayoutParams.WRAP_CONTENT;
        this.clickArea.setLayoutParams(layoutParams);
    }


}
