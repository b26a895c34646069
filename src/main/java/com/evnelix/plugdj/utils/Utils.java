package com.evnelix.plugdj.utils;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * Display, time and text helpers shared by the screens.
 */
public class Utils {

    public static float dpToPx(Context context, float dp) {
        return dp * context.getResources().getDisplayMetrics().density;
    }

    /**
     * How many items of the given width in dp fit side by side on the screen, at least one.
     */
    public static int getColumnCount(Context context, int itemDp) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        int columns = (int) (metrics.widthPixels / metrics.density / itemDp);
        return Math.max(1, columns);
    }

    /**
     * Seconds as "m:ss", or "h:mm:ss" from one hour on; 215 gives "3:35".
     */
    public static String formatTime(int seconds) {
        if (seconds < 0) seconds = 0;
        int hours = seconds / 3600;
        int minutes = (seconds % 3600) / 60;
        int secs = seconds % 60;
        if (hours > 0) {
            return String.format("%d:%02d:%02d", hours, minutes, secs);
        }
        return String.format("%d:%02d", minutes, secs);
    }

    /**
     * Writes control and non-ASCII characters as \\uXXXX escapes, for text spliced into a JSON
     * string; quotes are left to the caller.
     */
    public static String escapeUnicode(String text) {
        if (text == null) return null;
        StringBuilder escaped = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c < 0x20 || c > 0x7e) {
                escaped.append(String.format("\\u%04x", (int) c));
            } else {
                escaped.append(c);
            }
        }
        return escaped.toString();
    }

    /**
     * Turns \\uXXXX escapes in the text back into characters; the reverse of escapeUnicode.
     */
    public static String unescapeString(String text) {
        if (text == null || text.indexOf("\\u") < 0) return text;
        StringBuilder result = new StringBuilder(text.length());
        int i = 0;
        while (i < text.length()) {
            char c = text.charAt(i);
            if (c == '\\' && i + 1 < text.length() && text.charAt(i + 1) == 'u' && isHex(text, i + 2)) {
                result.append((char) Integer.parseInt(text.substring(i + 2, i + 6), 16));
                i += 6;
            } else {
                result.append(c);
                i++;
            }
        }
        return result.toString();
    }

    private static boolean isHex(String text, int start) {
        if (start + 4 > text.length()) return false;
        for (int i = start; i < start + 4; i++) {
            if (Character.digit(text.charAt(i), 16) < 0) return false;
        }
        return true;
    }
}
