/*
 * Replaces whole space-separated tokens of a chat message with the emoji that a fixed emoticon
 * table maps them to. A quick character scan runs first and returns the message unchanged when
 * none of the listed characters appear. Otherwise the message is split on single spaces, each
 * token is looked up as an exact, case-sensitive key, and the pieces are joined back with single
 * spaces.
 */
package com.evnelix.plugdj.api.other;

import android.text.TextUtils;

import java.util.HashMap;

public class EmojiConverter {

    /**
     * Filled once at class load by a double-brace initializer and only read afterwards. Several
     * keys share one code point, for example ":-)" and ":)".
     */
    private static final HashMap<String, Integer> emoticons = new HashMap<String, Integer>() {{
        put(":-)", 0x1F60A);
        put(":)", 0x1F60A);
        put(":-(", 0x1F61E);
        put(":(", 0x1F61E);
        put(":-D", 0x1F603);
        put(":D", 0x1F603);
        put(";-)", 0x1F609);
        put(";)", 0x1F609);
        put(":-P", 0x1F61C);
        put(":P", 0x1F61C);
        put(":-p", 0x1F61C);
        put(":p", 0x1F61C);
        put(":-*", 0x1F618);
        put(":*", 0x1F618);
        put("<3", 0x2764);
        put(":3", 0x2764);
        put(">:[", 0x1F621);
        put(":'|", 0x1F625);
        put(":-[", 0x1F629);
        put(":'(", 0x1F62D);
        put("=O", 0x1F631);
        put("xD", 0x1F601);
        put("XD", 0x1F601);
        put("Xd", 0x1F601);
        put(":')", 0x1F602);
        put(":-/", 0x1F612);
        put(":/", 0x1F612);
        put(":-|", 0x1F614);
        put(":|", 0x1F614);
        put("*_*", 0x1F60D);
        put("^_^", 0x263A);
        put("':)", 0x1F605);
        put("':-)", 0x1F605);
        put("-_-", 0x1F610);
        put(":O", 0x1F62E);
        put(":o", 0x1F62E);
        put("(:", 0x1F643);
        put(">_<", 0x1F623);
        put(">.<", 0x1F623);
        put("B)", 0x1F60E);
        put("8)", 0x1F60E);
        put("B-)", 0x1F60E);
        put("T_T", 0x1F62D);
        put("O_O", 0x1F633);
        put("3:)", 0x1F608);
        put(":x", 0x1F910);
        put(":X", 0x1F910);
    }};

    /**
     * message must not be null, because containsAny calls contains on it. Every key in the table
     * holds at least one of the listed characters, so the early return never skips a match.
     */
    public static String replaceEmoticons(String message) {
        if (!containsAny(message, ':', '*', '<', ';', '>', 'x', 'X', '=', '^', '\'', '-', '(', 'T', '3', '8', 'B', 'O'))
            return message;
        // Tokens are replaced in place (not by String.replace), so the same characters inside
        // other words stay; the limit -1 keeps trailing spaces.
        String[] parts = message.split(" ", -1);
        for (int i = 0; i < parts.length; i++) {
            // Only an exact token matches. In "hi :)," the token ":)," is not a key, so it stays
            // as typed.
            Integer emoticon = emoticons.get(parts[i]);
            if (emoticon != null)
                parts[i] = new String(Character.toChars(emoticon));
        }
        return TextUtils.join(" ", parts);
    }

    /**
     * Returns true at the first character found in source, and false when searchFor is empty.
     */
    private static boolean containsAny(String source, char... searchFor) {
        boolean result = false;

        for (char search : searchFor) {
            if (source.contains(String.valueOf(search))) {
                result = true;
                break;
            }
        }
        return result;
    }
}
