/*
 * Builds an icon-and-title button from iconbutton_layout: an ImageView and a TextView inside an
 * inner positioning layout, plus a separate clickable view that passes taps on to this layout. The
 * attribute constructor copies up to fifteen styled attributes into fields. Then initViews
 * inflates the layout and applies only the fields that differ from their zero defaults, and after
 * that the icon scale and the title translation. In the layout editor, a default translation built
 * from a freshly constructed PDJTranslation is loaded first, so the preview can resolve keys.
 */
package com.evnelix.plugdj.ui.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.GsonBuilder;
import com.evnelix.plugdj.R;
import com.evnelix.plugdj.api.translation.PDJTranslation;
import com.evnelix.plugdj.api.translation.TranslationManager;

public class PlugIconButton extends RelativeLayout {

    private ImageView iconView;
    private TextView titleView;
    private View clickArea;

    private Drawable icon;
    private String title;
    private String translationKey;

    /**
     * Passed straight to setTypeface as its style argument; 0 means unset and leaves the inflated
     * typeface as it is.
     */
    private int titleStyle;
    private float titleSize;

    private int backgroundColor;
    private int iconTint;
    /**
     * Multiplier for both axes of the icon; neither constructor leaves it at 0.
     */
    private float iconScale;

    private int iconMarginStart;
    private int iconMarginEnd;

    private int titleColor;
    private int titleMarginStart;
    private int titleMarginEnd;

    private boolean wrapWidth;
    private boolean centerContent;

    /**
     * Resolved once when the class is initialised and shared by all instances, including the
     * static loadDefaultTranslation.
     */
    private static final TranslationManager translationManager = TranslationManager.INSTANCE;

    public PlugIconButton(Context context) throws Throwable {
        super(context);
        // Without attributes there is no scale from XML, so the neutral value 1 is set before
        // initViews calls setIconScale.
        this.iconScale = 1;
        this.initViews();
    }

    public PlugIconButton(Context context, AttributeSet attrs) throws Throwable {
        super(context, attrs);

        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.PlugIconButton);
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
                    this.centerContent = typedArray.getBoolean(attribute, false);
                    break;

                case 2:
                    this.wrapWidth = typedArray.getBoolean(attribute, false);
                    break;

                case 3:
                    this.icon = typedArray.getDrawable(attribute);
                    break;

                case 4:
                    this.iconMarginStart = typedArray.getDimensionPixelSize(attribute, 0);
                    break;

                case 5:
                    this.iconMarginEnd = typedArray.getDimensionPixelSize(attribute, 0);
                    break;

                case 6:
                    this.iconTint = typedArray.getColor(attribute, 0);
                    break;

                case 7:
                    this.iconScale = typedArray.getFloat(attribute, 1);
                    break;

                case 8:
                    this.titleColor = typedArray.getColor(attribute, 0);
                    break;

                case 9:
                    this.titleMarginStart = typedArray.getDimensionPixelSize(attribute, 0);
                    break;

                case 10:
                    this.titleMarginEnd = typedArray.getDimensionPixelSize(attribute, 0);
                    break;

                case 11:
                    this.titleSize = typedArray.getDimensionPixelSize(attribute, 0);
                    break;

                case 12:
                    this.titleStyle = typedArray.getInt(attribute, 0);
                    break;

                case 13:
                    this.title = typedArray.getString(attribute);
                    break;

                case 14:
                    this.translationKey = typedArray.getString(attribute);
                    break;

            }
        }

        // getIndex only visits attributes present in the XML, so an absent iconScale leaves the
        // field at 0 and the getFloat default of 1 never applies. This check turns that 0, or an
        // explicit 0, into 1 so the icon is not scaled down to nothing.
        if (this.iconScale == 0) {
            this.iconScale = 1;
        }

        //recycle the TypedArray and call initViews to bind the data
        typedArray.recycle();
        this.initViews();
    }

    private void initViews() throws Throwable {
        // Children are inflated straight into this layout, so the findViewById calls that follow
        // find them.
        inflate(this.getContext(), R.layout.iconbutton_layout, this);

        this.iconView = (ImageView) this.findViewById(R.id.icon_iv);
        this.clickArea = this.findViewById(R.id.clickable);
        // Passes taps on the click area to performClick, so a listener set on this view fires.
        this.clickArea.setOnClickListener(v -> performClick());
        RelativeLayout innerLayout = (RelativeLayout) this.findViewById(R.id.position);

        if (this.icon != null) {
            this.iconView.setImageDrawable(this.icon);
        }

        this.titleView = (TextView) this.findViewById(R.id.title_tv);

        if (this.title != null) {
            this.titleView.setText(this.title);
        }

        // Zero doubles as unset, so fully transparent colors, which are 0, are skipped here and
        // also for titleColor and iconTint.
        if (this.backgroundColor != 0) {
            setBackgroundColor(this.backgroundColor);
        }

        if (this.titleColor != 0) {
            this.titleView.setTextColor(this.titleColor);
        }

        if (this.iconTint != 0) {
            // The filter goes on the ImageView, so it also covers icons set later.
            this.iconView.setColorFilter(this.iconTint, PorterDuff.Mode.SRC_ATOP);
        }

        if (this.titleStyle != 0) {
            this.titleView.setTypeface(null, this.titleStyle);
        }

        if (this.titleSize != 0) {
            // titleSize came from getDimensionPixelSize, so it is given in pixels to avoid scaling
            // it twice.
            this.titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.titleSize);
        }

        if ((this.iconMarginStart != 0) || (this.iconMarginEnd != 0)) {
            // The existing params object is changed in place; this runs during construction,
            // before any layout pass, so the margins are picked up at the first layout.
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) this.iconView.getLayoutParams();
            layoutParams.setMargins(this.iconMarginStart, 0, this.iconMarginEnd, 0);
        }

        if ((this.titleMarginStart != 0) || (this.titleMarginEnd != 0)) {
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) this.titleView.getLayoutParams();
            layoutParams.setMargins(this.titleMarginStart, 0, this.titleMarginEnd, 0);
        }

        // The new params carry only a wrap-content width and the previous height, so any rules or
        // margins the inner layout had from XML are dropped.
        if (!this.wrapWidth) {
            innerLayout.setLayoutParams(new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT, innerLayout.getLayoutParams().height
            ));
        }

        if (this.centerContent) {
            ((LayoutParams) innerLayout.getLayoutParams()).addRule(CENTER_HORIZONTAL);
            // The click area is stretched to the parent's full width at the inner layout's height,
            // so the whole row stays tappable while the content sits centred.
            this.clickArea.setLayoutParams(new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, innerLayout.getLayoutParams().height
            ));
        }

        // Runs on both constructor paths, so the scale field and the view's scaleX and scaleY
        // match.
        this.setIconScale(this.iconScale);

        // The default translation has to be loaded before applyTranslation below looks up keys.
        if (this.isInEditMode()) {
            this.loadDefaultTranslation();
        }

        this.applyTranslation();
    }

    public void setIcon(int iconId) {
        // Only the ImageView changes; the icon field still holds the drawable from XML.
        this.iconView.setImageDrawable(this.getResources().getDrawable(iconId));
    }

    @Override
    public void setClickable(boolean clickable) {
        this.clickArea.setClickable(clickable);
    }

    @Override
    public boolean isClickable() {
        return this.clickArea.isClickable();
    }

    /**
     * Sets the text exactly as given; titles set this way are not translated.
     */
    public void setTitle(String title) {
        this.titleView.setText(this.title = title);
    }

    /**
     * Uses the same key rules as PlugButton, but here it also runs in edit mode: an explicit key
     * wins, otherwise a title that begins with "~" becomes the key, and one leading "~" is removed
     * before the lookup.
     */
    private void applyTranslation() throws Throwable {

        if (this.translationKey == null) {
            String currentTitle = this.titleView.getText().toString();
            if (currentTitle.startsWith("~")) {
                this.translationKey = currentTitle;
            }
        }

        if (this.translationKey != null) {
            if (this.translationKey.startsWith("~")) {
                this.translationKey = this.translationKey.substring(1);
            }

            this.titleView.setText(translationManager.getTranslationByLocation(this.translationKey));
        }
    }

    private static final void loadDefaultTranslation() {
        // serializeNulls keeps the null fields of the freshly constructed PDJTranslation in the
        // JSON instead of leaving them out.
        String defaultTranslationJson = new GsonBuilder()
                .serializeNulls()
                .create()
                .toJson(new PDJTranslation());

        // The JSON is loaded through the manager's normal loading path as a PDJTranslation.
        translationManager.loadTranslation(defaultTranslationJson, PDJTranslation.class, true);
    }

    /**
     * scaleX and scaleY change only how the icon is drawn; the view keeps its measured size.
     */
    public void setIconScale(float scale) {
        this.iconScale = scale;
        this.iconView.setScaleX(scale);
        this.iconView.setScaleY(scale);
    }


}
