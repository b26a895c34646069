/*
 * A multi-token auto-complete field whose hint is replaced by a translated string, taking the key
 * from a styled attribute or from a hint starting with "~". The attribute constructor clears the
 * auto-complete input flag, reads the key, loads a new PDJTranslation into the shared
 * TranslationManager in layout preview, then translates the hint.
 */
package com.evnelix.plugdj.ui.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.widget.AppCompatMultiAutoCompleteTextView;
import android.text.InputType;
import android.util.AttributeSet;

import com.google.gson.GsonBuilder;
import com.evnelix.plugdj.R;
import com.evnelix.plugdj.api.translation.PDJTranslation;
import com.evnelix.plugdj.api.translation.TranslationManager;

public class PDJMultiAutoCompleteTextView extends AppCompatMultiAutoCompleteTextView {

    private final static TranslationManager translationManager = TranslationManager.INSTANCE;

    private String translationKey;

    public PDJMultiAutoCompleteTextView(Context context) {
        super(context);
    }

    public PDJMultiAutoCompleteTextView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // x & (x ^ FLAG) clears only the flag bit. If the bit is set, the XOR clears it; if it is
        // clear, the XOR sets it, but x has a zero there, so the AND still gives zero. Every other
        // bit passes through unchanged.
        setInputType(getInputType() & (getInputType() ^ InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE));

        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.PDJMultiAutoCompleteTextView);
        int N = ta.getIndexCount();
        for (int i = 0; i < N; i++) {
            // case 0 is the first attribute of R.styleable.PDJMultiAutoCompleteTextView; other
            // attributes are skipped.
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

        translateHint();
    }

    private final static void loadTranslations() {
        PDJTranslation translation = new PDJTranslation();
        String json = new GsonBuilder().serializeNulls().create().toJson(translation);
        translationManager.loadTranslation(json, PDJTranslation.class, true);
    }

    private void translateHint() {
        // An attribute key wins over the hint, and a hint such as "~x" becomes key "x".
        if (translationKey == null) {
            CharSequence hint = getHint();
            if (hint != null) {
                String hintTranslation = hint.toString();
                if (hintTranslation.startsWith("~")) {
                    translationKey = hintTranslation;
                }
            }
        }

        if (translationKey != null) {
            if (translationKey.startsWith("~")) {
                translationKey = translationKey.substring(1);
            }

            setHint(translationManager.getTranslationByLocation(translationKey));
        }
    }
}
