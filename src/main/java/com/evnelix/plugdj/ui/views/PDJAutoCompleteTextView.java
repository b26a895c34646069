/*
 * Autocomplete field whose hint is translated. The attribute constructor clears the auto-complete
 * input flag and reads an optional translation location. Inside the layout editor it also loads
 * default translations. translateHint then looks the location up through TranslationManager and
 * replaces the hint. The one-argument constructor does none of this.
 */
package com.evnelix.plugdj.ui.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.widget.AppCompatAutoCompleteTextView;
import android.text.InputType;
import android.util.AttributeSet;

import com.google.gson.GsonBuilder;
import com.evnelix.plugdj.R;
import com.evnelix.plugdj.api.translation.PDJTranslation;
import com.evnelix.plugdj.api.translation.TranslationManager;

public class PDJAutoCompleteTextView extends AppCompatAutoCompleteTextView {
    /**
     * Shared singleton reference, used by both the static loader and translateHint.
     */
    private static final TranslationManager translationManager = TranslationManager.INSTANCE;

    private String translationLocation;

    public PDJAutoCompleteTextView(final Context context) {
        super(context);
    }

    public PDJAutoCompleteTextView(final Context context, final AttributeSet attrs) throws Throwable {
        super(context, attrs);
        //This clears the auto-complete input type flag
        setInputType(getInputType() & (getInputType() ^ InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE));

        final TypedArray mTypedArray = context.obtainStyledAttributes(attrs, R.styleable.PDJAutoCompleteTextView);

        // Only the attribute at styleable index 0 is read; any other index is ignored.
        for (int i = 0, count = mTypedArray.getIndexCount(); i < count; ++i) {
            final int attr = mTypedArray.getIndex(i);

            switch (attr) {
                case 0:
                    translationLocation = mTypedArray.getString(attr);
                    break;
            }
        }

        mTypedArray.recycle();

        // The layout editor has no translations loaded, so load the defaults
        if(isInEditMode()) {
            loadTranslations();
        }

        translateHint();

    }

    /**
     * Same default loading as the text view: a new PDJTranslation is serialized to JSON with nulls
     * kept and passed to TranslationManager.
     */
    private final static void loadTranslations() {
        final PDJTranslation translation = new PDJTranslation();
        final String translationContents = new GsonBuilder()
                .serializeNulls()
                .create()
                .toJson(translation);

        translationManager.loadTranslation(translationContents, PDJTranslation.class, true);
    }
    /**
     * Works like the text view's translateText, but on the hint. An attribute value wins;
     * otherwise a hint such as "~search" becomes the location "search". A null hint, or one
     * without "~", stays unchanged.
     */
    private void translateHint() throws Throwable {
        if(translationLocation == null) {
            final CharSequence hint = getHint();
            if(hint != null) {
                final String defaultHint = hint.toString();
                if(defaultHint.startsWith("~")) {
                    translationLocation = defaultHint;
                }
            }
        }
        if(translationLocation != null) {
            if(translationLocation.startsWith("~")) {
                translationLocation = translationLocation.substring(1);
            }
            final String translatedHint = translationManager.getTranslationByLocation(translationLocation);
            setHint(translatedHint);
        }
    }
}
