/*
 * Escapes text for placing between JSON quotes, one character at a time; the result carries no
 * surrounding quotes.
 */
package no.melnebex.utils;

public class HSEQUtils {

    /**
     * Escapes a text for use inside a JSON string literal; null gives "".
     */
    public static String string2Json(String s) {
        if (s == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(s.length() + 16);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '"': sb.append("\\\""); break;
                case '\\': sb.append("\\\\"); break;
                case '\b': sb.append("\\b"); break;
                case '\f': sb.append("\\f"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\t': sb.append("\\t"); break;
                default:
                    // Other control characters below 0x20 become a backslash, u and four lowercase
                    // hex digits, so char 0x1f gives u001f after the backslash; everything else,
                    // non-ASCII included, passes as is.
                    if (c < 0x20) {
                        sb.append(String.format("\\u%04x", (int) c));
                    } else {
                        sb.append(c);
                    }
            }
        }
        return sb.toString();
    }
}
