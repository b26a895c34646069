package com.evnelix.plugdj.utils;

import android.text.TextUtils;
import android.widget.TextView;

/**
 * Small view and text helpers for the room screen.
 */
public class ViewUtils {

    /**
     * Keeps a title on one line, cut with an ellipsis when too long.
     */
    public static void styleTextView(TextView textView) {
        if (textView == null) return;
        textView.setSingleLine(true);
        textView.setEllipsize(TextUtils.TruncateAt.END);
    }

    /**
     * Minutes as readable text: 45 gives "45 minutes", 90 gives "1 hours 30 minutes", 1500 gives
     * "1 days 1 hours".
     */
    public static String formatDuration(int minutes) {
        int days = minutes / (60 * 24);
        int hours = (minutes / 60) % 24;
        int mins = minutes % 60;
        StringBuilder text = new StringBuilder();
        if (days > 0) text.append(days).append(" days ");
        if (hours > 0) text.append(hours).append(" hours ");
        if (mins > 0 || text.length() == 0) text.append(mins).append(" minutes");
        return text.toString().trim();
    }
}
