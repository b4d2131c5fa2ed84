package com.dorlafen.util.text;

/**
 * Reading of quoted SQL text.
 */
public final class EscapeUtils {

    private EscapeUtils() {
    }

    /**
     * Returns the text a literal stands for.
     *
     * @param text the literal.
     * @param quoted whether text still has its enclosing quotes (' or "): they are taken off and
     *        a doubled quote inside is read as one.
     * @param backslash whether backslash escapes are read: \n \r \t \b \f \0, \\uXXXX, and \c
     *        for any other character c.
     */
    public static String unescape(String text, boolean quoted, boolean backslash) {
        if (text == null)
            return null;
        char quote = 0;
        int from = 0, to = text.length();
        if (quoted && to >= 2 && (text.charAt(0) == '\'' || text.charAt(0) == '"')
                && text.charAt(to - 1) == text.charAt(0)) {
            quote = text.charAt(0);
            from = 1;
            to--;
        }
        StringBuffer out = new StringBuffer(to - from);
        for (int i = from; i < to; i++) {
            char c = text.charAt(i);
            if (quote != 0 && c == quote && i + 1 < to && text.charAt(i + 1) == quote) {
                out.append(c);
                i++;
            } else if (backslash && c == '\\' && i + 1 < to) {
                char e = text.charAt(++i);
                switch (e) {
                case 'n':
                    out.append('\n');
                    break;
                case 'r':
                    out.append('\r');
                    break;
                case 't':
                    out.append('\t');
                    break;
                case 'b':
                    out.append('\b');
                    break;
                case 'f':
                    out.append('\f');
                    break;
                case '0':
                    out.append('\0');
                    break;
                case 'u':
                    if (i + 4 < to) {
                        try {
                            out.append((char) Integer.parseInt(text.substring(i + 1, i + 5), 16));
                            i += 4;
                            break;
                        } catch (NumberFormatException notHex) {
                            // taken as the letter u below
                        }
                    }
                    out.append(e);
                    break;
                default:
                    out.append(e);
                    break;
                }
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }
}
