/*
 * Shows an edit field whose hint is replaced by a translated string, taking the key from a styled
 * attribute or from a hint starting with "~". Only the attribute constructor translates, and in
 * layout preview it returns before fetching the shared TranslationManager, so the preview shows
 * the raw hint.
 */
package com.evnelix.plugdj.ui.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;

import com.evnelix.plugdj.R;
import com.evnelix.plugdj.api.translation.TranslationManager;

public class PDJEditText extends AppCompatEditText {

    private static TranslationManager translationManager;

    private String translationKey;

    public PDJEditText(Context context) {
        super(context);
    }

    public PDJEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.PDJEditText);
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

        if (isInEditMode()) {
            return;
        }

        // The field is static, so every instance shares it, and it stays unset until an instance
        // is built outside layout preview.
        translationManager = TranslationManager.INSTANCE;

        translateHint();
    }

    private void translateHint() {
        // With a null hint the key stays unset and nothing is translated; otherwise one leading
        // "~" is stripped before the lookup.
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
