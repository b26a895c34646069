package xyz.pelvitro.dhttp;

/**
 * Escapes a value for a JSON body template: the text is placed between the template's quotes (or
 * bare, for numbers and booleans, whose text needs no escaping).
 */
public class ValueEscaper {

    public static String escape(String value) {
        StringBuilder escaped = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c == '"' || c == '\\') {
                escaped.append('\\').append(c);
            } else if (c < 0x20) {
                escaped.append(String.format("\\u%04x", (int) c));
            } else {
                escaped.append(c);
            }
        }
        return escaped.toString();
    }
}
