/*
 * Shows translated text in a text view. The attribute constructor reads an optional translation
 * location and, inside the layout editor, first loads default translations. translateText then
 * looks the location up through TranslationManager and replaces the text. setFilters and
 * setAllCaps go through a lazily made EmojiTextViewHelper. The one-argument constructor does no
 * translation.
 */
package com.evnelix.plugdj.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.text.emoji.widget.EmojiTextViewHelper;
import android.support.v7.widget.AppCompatTextView;
import android.text.InputFilter;
import android.util.AttributeSet;

import com.google.gson.GsonBuilder;
import com.evnelix.plugdj.R;
import com.evnelix.plugdj.api.translation.PDJTranslation;
import com.evnelix.plugdj.api.translation.TranslationManager;

public class PDJTextView extends AppCompatTextView {

    /**
     * Key looked up in TranslationManager. It comes from the translationLocation attribute or from
     * text starting with "~", and is kept without the "~".
     */
    private String translationLocation;
    private EmojiTextViewHelper emojiTextViewHelper;

    public PDJTextView(final Context context) {
        super(context);
    }

    public PDJTextView(final Context context, final AttributeSet attrs) throws Throwable {
        super(context, attrs);
        final TypedArray mTypedArray = context.obtainStyledAttributes(attrs, R.styleable.PDJTextView);

        translationLocation = mTypedArray.getString(R.styleable.PDJTextView_translationLocation);

        mTypedArray.recycle();

        // The layout editor has no translations loaded, so load the defaults
        if(isInEditMode()) {
            loadTranslations();
        }

        translateText();
    }

    /**
     * Serializes a new PDJTranslation to JSON, keeping null fields, and hands that JSON to
     * TranslationManager so that later lookups have data to read.
     */
    private final static void loadTranslations() {
        final PDJTranslation translation = new PDJTranslation();
        final String translationContents = new GsonBuilder()
                .serializeNulls()
                .create()
                .toJson(translation);

        TranslationManager.INSTANCE.loadTranslation(translationContents, PDJTranslation.class, true);
    }
    /**
     * Built on first use rather than in a constructor, so a setFilters or setAllCaps call that
     * arrives before the field is assigned still gets a helper.
     */
    private EmojiTextViewHelper getEmojiTextViewHelper() {
        if (emojiTextViewHelper == null) {
            emojiTextViewHelper = new EmojiTextViewHelper(this);
        }
        return emojiTextViewHelper;
    }

    @Override
    public void setFilters(InputFilter[] filters) {
        super.setFilters(getEmojiTextViewHelper().getFilters(filters));
    }

    @Override
    public void setAllCaps(boolean allCaps) {
        super.setAllCaps(allCaps);
        getEmojiTextViewHelper().setAllCaps(allCaps);
    }

    /**
     * The attribute takes priority over the text. With no attribute, text such as "~title" becomes
     * the location "title". Text without a leading "~" is left unchanged.
     */
    private void translateText() throws Throwable {
        if(translationLocation == null) {
            final String defaultText = getText().toString();
            if(defaultText.startsWith("~")) {
                translationLocation = defaultText;
            }
        }
        if(translationLocation != null) {
            if(translationLocation.startsWith("~")) {
                translationLocation = translationLocation.substring(1);
            }
            final String translatedText = TranslationManager.INSTANCE.getTranslationByLocation(translationLocation);
            setText(translatedText);
        }
    }
}
