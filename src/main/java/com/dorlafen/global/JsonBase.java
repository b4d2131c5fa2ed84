package com.dorlafen.global;

import java.sql.SQLException;

/**
 * Base of the JSON values (object, map object, array, scalar). A value renders itself through
 * appendTo and caches the text; every mutator calls markChanged(null) to drop the cached text.
 * getType is the value's tag in the serialized form (49 object, 50 map object, 51 array, 52 scalar).
 */
public abstract class JsonBase implements Duplicable {

    private transient String cachedText;

    public abstract byte getType();

    protected abstract void appendTo(StringBuffer sb) throws SQLException;

    /** Sets the cached text; null makes the next toString render again. */
    public void markChanged(String text) {
        this.cachedText = text;
    }

    public Object clone() {
        try {
            JsonBase copy = (JsonBase) super.clone();
            copy.cachedText = null;
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new InternalError(e.toString());
        }
    }

    /** The JSON text, rendered once; a render error gives the error's message instead. */
    public String toString() {
        if (cachedText == null) {
            StringBuffer sb = new StringBuffer();
            try {
                appendTo(sb);
            } catch (SQLException e) {
                return e.getMessage();
            }
            cachedText = sb.toString();
        }
        return cachedText;
    }

    /**
     * Appends s as a JSON string literal: in double quotes, with quote, backslash and control
     * characters escaped ("\n", or "\u0001" for those without a short form).
     */
    public static void appendString(StringBuffer sb, String s) {
        sb.append('"');
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
            case '"':
                sb.append("\\\"");
                break;
            case '\\':
                sb.append("\\\\");
                break;
            case '\b':
                sb.append("\\b");
                break;
            case '\f':
                sb.append("\\f");
                break;
            case '\n':
                sb.append("\\n");
                break;
            case '\r':
                sb.append("\\r");
                break;
            case '\t':
                sb.append("\\t");
                break;
            default:
                if (c < 0x20) {
                    String hex = Integer.toHexString(c);
                    sb.append("\\u");
                    for (int k = hex.length(); k < 4; k++)
                        sb.append('0');
                    sb.append(hex);
                } else {
                    sb.append(c);
                }
            }
        }
        sb.append('"');
    }
}
