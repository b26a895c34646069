/*
 * Tokenizer that the text view calls around the cursor: findTokenStart and findTokenEnd mark the
 * text to match, and terminateToken finishes the chosen suggestion before it is inserted.
 */
package com.evnelix.plugdj.utils;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.widget.MultiAutoCompleteTextView;

/**
 * Marks "@name" as the token to complete in the chat box; a chosen name is followed by a space.
 */
public class MentionTokenizer implements MultiAutoCompleteTextView.Tokenizer {

    @Override
    public int findTokenStart(CharSequence text, int cursor) {
        int i = cursor;
        // Walks back to the nearest '@'. A space found first means there is no mention, so the
        // empty token at the cursor is returned. For "hi @bo" with the cursor at 6, the start is
        // 4.
        while (i > 0 && text.charAt(i - 1) != '@') {
            if (text.charAt(i - 1) == ' ') return cursor;
            i--;
        }
        return i > 0 ? i : cursor;
    }

    @Override
    public int findTokenEnd(CharSequence text, int cursor) {
        int i = cursor;
        while (i < text.length() && text.charAt(i) != ' ') {
            i++;
        }
        return i;
    }

    @Override
    public CharSequence terminateToken(CharSequence text) {
        if (text instanceof Spanned) {
            SpannableString spannable = new SpannableString(text + " ");
            TextUtils.copySpansFrom((Spanned) text, 0, text.length(), Object.class, spannable, 0);
            return spannable;
        }
        return text + " ";
    }
}
