/*
 * Shows a checkbox whose label is swapped for a translated string when the view is inflated from
 * XML. The attribute constructor reads an optional key from the styled attributes, loads
 * translations into the shared TranslationManager in layout-preview mode, then calls
 * translateText.
 */
package com.evnelix.plugdj.ui.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.widget.AppCompatCheckBox;
import android.util.AttributeSet;

import com.google.gson.GsonBuilder;
import com.evnelix.plugdj.R;
import com.evnelix.plugdj.api.translation.PDJTranslation;
import com.evnelix.plugdj.api.translation.TranslationManager;

public class PDJCheckbox extends AppCompatCheckBox {

    private final static TranslationManager translationManager = TranslationManager.INSTANCE;

    private String translationKey;

    public PDJCheckbox(Context context) {
        super(context);
    }

    public PDJCheckbox(Context context, AttributeSet attrs) {
        super(context, attrs);
        // getIndex gives a position within R.styleable.PDJCheckbox, so case 0 is the first
        // attribute of that array, and any other attribute is ignored.
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.PDJCheckbox);
        int N = ta.getIndexCount();
        for (int i = 0; i < N; i++) {
            int attr = ta.getIndex(i);
            switch (attr) {
                case 0:
                    translationKey = ta.getString(attr);
                    break;
            }
        }
        ta.recycle();

        // Trigger translation loader load
        if (isInEditMode()) {
            loadTranslations();
        }

        translateText();
    }

    private void translateText() {
        // Without an attribute key, a label starting with "~" is itself the key: text "~a.b"
        // becomes key "a.b" after the strip below. Any other text stays as it is.
        if (translationKey == null) {
            String hintTranslation = getText().toString();
            if (hintTranslation.startsWith("~")) {
                translationKey = hintTranslation;
            }
        }

        if (translationKey != null) {
            if (translationKey.startsWith("~")) {
                translationKey = translationKey.substring(1);
            }

            setText(translationManager.getTranslationByLocation(translationKey));
        }
    }

    private final static void loadTranslations() {
        PDJTranslation translation = new PDJTranslation();
        String json = new GsonBuilder().serializeNulls().create().toJson(translation);
        translationManager.loadTranslation(json, PDJTranslation.class, true);
    }

}
