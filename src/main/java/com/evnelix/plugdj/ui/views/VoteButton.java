/*
 * Implements a vote control that inflates its own layout and takes its colors, icon, title, count,
 * mode and translation key from XML attributes. Both constructors read attributes first and then
 * call initViews, which binds the child views, paints them for the current Mode and may swap the
 * title for a translated string. setMode recolors the icon, title, count, this view's background
 * and an overlay view. Clicks on the inner clickable view reach the caller's listener only while
 * the mode is ACTIVE or Guest, and the mode is checked at click time.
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
import android.widget.TextView;

import com.google.gson.GsonBuilder;
import com.evnelix.plugdj.PlugDJ;
import com.evnelix.plugdj.R;
import com.evnelix.plugdj.api.translation.PDJTranslation;
import com.evnelix.plugdj.api.translation.TranslationManager;

public class VoteButton extends RelativeLayout {

    /**
     * This static field shadows the class name, so every later TranslationManager call goes to
     * this shared INSTANCE rather than to static methods.
     */
    private static final TranslationManager TranslationManager =
            com.evnelix.plugdj.api.translation.TranslationManager.INSTANCE;
    private Drawable icon;
    private ImageView iconView;
    /**
     * Any color attribute missing from XML leaves its field at 0, which paints as fully
     * transparent.
     */
    private int activeIconColor;
    private int activatedIconColor;
    private int activeBackgroundColor;
    private int disabledOverlayColor;
    private View backgroundView;
    private String title;
    private TextView titleView;
    private int activatedTitleColor;
    private int defaultTitleColor;
    private String count;
    private TextView countView;
    private int defaultCountColor;
    private int activatedCountColor;
    private View clickableView;
    protected OnClickListener clickListener;
    private String translationKey;
    private int defaultBackgroundColor;

    /**
     * Guest and DISABLED share one color scheme, but Guest still passes clicks through like
     * ACTIVE.
     */
    public enum Mode {
        Guest,
        DISABLED,
        ACTIVE,
        ACTIVATED,
    }

    private Mode mode = Mode.DISABLED;

    /**
     * With no attributes every color stays 0 and no icon, title or count is set, so the layout's
     * own defaults show.
     */
    public VoteButton(Context context) throws Throwable {
        super(context);
        initViews();
    }


    public VoteButton(Context context, AttributeSet attrs) throws Throwable {
        super(context, attrs);


        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.VoteButton);


        // getIndexCount counts only the attributes actually present in XML, so unset fields keep
        // their Java defaults.
        int count = typedArray.getIndexCount();
        for (int i = 0; i < count; i++) {
            int attr = typedArray.getIndex(i);
            // attr is an index into the VoteButton styleable
            switch (attr) {
                // Each case number must match the attribute's position in
                // R.styleable.VoteButton, so reordering that array silently remaps
                // these fields.
                case 0:
                    this.activeBackgroundColor = typedArray.getColor(attr, android.graphics.Color.WHITE);
                    break;
                case 1:
                    this.count = typedArray.getString(attr);
                    break;
                case 2:
                    this.activatedCountColor = typedArray.getColor(attr, android.graphics.Color.WHITE);
                    break;
                case 3:
                    this.defaultCountColor = typedArray.getColor(attr, android.graphics.Color.WHITE);
                    break;
                case 4:
                    this.defaultBackgroundColor = typedArray.getColor(attr, android.graphics.Color.WHITE);
                    break;
                case 5:
                    this.icon = typedArray.getDrawable(attr);
                    break;
                case 6:
                    this.activeIconColor = typedArray.getColor(attr, android.graphics.Color.WHITE);
                    break;
                case 7:
                    this.activatedIconColor = typedArray.getColor(attr, android.graphics.Color.WHITE);
                    break;
                case 8:
                    // The string must exactly match a constant name, case included ("Guest",
                    // "ACTIVE"); any other text makes valueOf throw IllegalArgumentException.
                    this.mode = Mode.valueOf(typedArray.getString(attr));
                    break;
                case 9:
                    this.disabledOverlayColor = typedArray.getColor(attr, android.graphics.Color.WHITE);
                    break;
                case 10:
                    this.title = typedArray.getString(attr);
                    break;
                case 11:
                    this.activatedTitleColor = typedArray.getColor(attr, android.graphics.Color.WHITE);
                    break;
                case 12:
                    this.defaultTitleColor = typedArray.getColor(attr, android.graphics.Color.WHITE);
                    break;
                case 13:
                    this.translationKey = typedArray.getString(attr);
                    break;
                default:
                    break;
            }
        }
        typedArray.recycle();

        // Runs after the attribute loop because initViews and setMode read the fields it fills.
        initViews();
    }

    /**
     * Needs the views bound by initViews, which the constructors always call first; before that,
     * the view fields are null.
     */
    public void setMode(Mode mode) {

        // The disabled look tints the icon with the activated color and shows disabledOverlayColor
        // on the overlay.
        if (mode == Mode.DISABLED || mode == Mode.Guest) {
            this.iconView.setColorFilter(activatedIconColor, PorterDuff.Mode.SRC_ATOP);
            this.setBackgroundColor(defaultBackgroundColor);
            this.titleView.setTextColor(defaultTitleColor);
            this.countView.setTextColor(defaultCountColor);
            this.backgroundView.setBackgroundColor(disabledOverlayColor);
        } else if (mode == Mode.ACTIVE) {
            this.iconView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_ATOP);
            this.setBackgroundColor(defaultBackgroundColor);
            this.titleView.setTextColor(defaultTitleColor);
            this.countView.setTextColor(defaultCountColor);
            this.backgroundView.setBackgroundColor(activeBackgroundColor);
        } else if (mode == Mode.ACTIVATED) {
            this.iconView.setColorFilter(activatedIconColor, PorterDuff.Mode.SRC_ATOP);
            this.setBackgroundColor(activeBackgroundColor);
            this.titleView.setTextColor(activatedTitleColor);
            this.countView.setTextColor(activatedCountColor);
            this.backgroundView.setBackgroundColor(activeBackgroundColor);
        }

        // The click wrapper reads this field on each click, so a later setMode changes click
        // handling without registering the listener again.
        this.mode = mode;
    }

    private void initViews() throws Throwable {
        // Inflates the layout as children of this RelativeLayout, so the findViewById calls below
        // search inside it.
        inflate(getContext(), R.layout.vote_button_layout, this);
        this.clickableView = findViewById(R.id.clickable);

        this.iconView = (ImageView) findViewById(R.id.icon_iv);
        if (this.icon != null) {
            this.iconView.setImageDrawable(this.icon);
        }

        this.titleView = (TextView) findViewById(R.id.title_tv);
        if (this.title != null) {
            this.titleView.setText(this.title);
        }

        this.countView = (TextView) findViewById(R.id.count_tv);
        if (this.count != null) {
            this.countView.setText(count);
        }

        this.backgroundView = findViewById(R.id.bg2);

        setMode(this.mode);

        // isInEditMode is true in the layout preview, where a default translation is loaded so the
        // lookup in applyTranslation has data.
        if (isInEditMode()) {
            loadPreviewTranslations();
        }

        // Must run after the title is set, because without a key attribute it reads the title text
        // to find one.
        applyTranslation();
    }

    public void setCount(int newCount) {
        // Keeps the count field in step with the displayed text; 42 becomes "42".
        this.countView.setText(count = String.valueOf(newCount));
    }

    /**
     * The wrapper is attached to the inner clickable view, not to this view, and passes
     * VoteButton.this to the caller. Clicks in DISABLED or ACTIVATED mode are dropped.
     */
    @Override
    public void setOnClickListener(final OnClickListener listener) {
        PlugDJ.logInfo("VoteButton setOnClickListener() mode:"+mode.toString());
        this.clickListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                PlugDJ.logInfo("VoteButton onClick() mode:"+mode.toString());
                if (mode == Mode.ACTIVE || mode == Mode.Guest) {
                    listener.onClick(VoteButton.this);
                }
            }
        };
        this.clickableView.setOnClickListener(clickListener);

    }

    /**
     * A key from the attribute wins; otherwise a title beginning with "~" becomes the key. One
     * leading "~" is stripped and stored back, so "~abc" is looked up as "abc". A plain title
     * without a key stays unchanged.
     */
    private void applyTranslation() throws Throwable {
        if (translationKey == null) {
            String text = this.titleView.getText().toString();
            if (text.startsWith("~")) {
                translationKey = text;
            }
        }
        if (translationKey != null) {
            if (translationKey.startsWith("~")) {
                translationKey = translationKey.substring(1);
            }
            this.titleView.setText(TranslationManager.getTranslationByLocation(translationKey));
        }
    }

    private static final void loadPreviewTranslations() {
        PDJTranslation translation = new PDJTranslation();
        // serializeNulls writes the object's null fields as JSON nulls instead of omitting them,
        // before the string is loaded into the manager.
        String serializedTranslation = new GsonBuilder().serializeNulls().create().toJson(translation);
        TranslationManager.loadTranslation(serializedTranslation, PDJTranslation.class, true);
    }

}
