/*
 * Stand-in for the support library's EmojiCompat (support-emoji 28.0.0, not served by any registry
 * reached here): the text view helper. The stand-in draws no emoji of its own, so the text view's
 * filters and caps setting stay as they are.
 */
package android.support.text.emoji.widget;

import android.text.InputFilter;
import android.widget.TextView;

public final class EmojiTextViewHelper {
    private final TextView textView;

    public EmojiTextViewHelper(TextView textView) {
        if (textView == null) {
            throw new NullPointerException("textView cannot be null");
        }
        this.textView = textView;
    }

    public InputFilter[] getFilters(InputFilter[] filters) {
        return filters;
    }

    public void setAllCaps(boolean allCaps) {
    }
}
