/*
 * Parses a connection URL string into public fields (scheme, host, port, user info, user,
 * password, path, query) and rebuilds URL text from those fields. The constructor peels the string
 * apart step by step, fills in default ports and the anonymous user, and percent-decodes the
 * credentials and, for scheme types 3 and 4, the path. buildUrl reverses this, percent-encoding
 * the credentials and path only for scheme types 3 and 4. getUrl caches the first full rebuild, so
 * later changes to the public fields do not show in its result.
 */
package com.dorlafen.storage;

import com.dorlafen.global.StringUtils;
import com.dorlafen.global.ArrayUtil;
import com.dorlafen.global.ArrayUtils;
import com.dorlafen.global.StringCodec;

import java.net.URLDecoder;
import java.net.URLEncoder;

public class ConnectionUrl {
    
    public String getPath() {
        return (path == null || path.length() == 0) ? "." : path;
    }

    protected String getPathOrDot() {
        return (path == null || path.length() == 0) ? "." : path;
    }

    /**
     * Cuts the path at its last slash: "a/b/c.txt" gives "a/b", while "c.txt" or "/c.txt" (slash
     * only at index 0) gives ".".
     */
    protected String getParentPath() {
        if (path != null && path.length() > 0) {
            int last = path.lastIndexOf('/');
            if (last > 0) return path.substring(0, last);
        }
        return ".";
    }

    /**
     * Resolves a sibling of the current path: path "a/b.txt" with name "c.txt" gives "a/c.txt",
     * and a path with no parent gives "./c.txt".
     */
    protected String resolvePath(String name) {
        StringBuffer sb = new StringBuffer();
        sb.append(getParentPath());
        sb.append('/');
        sb.append(name);
        return sb.toString();
    }
    
    protected String buildUrl(boolean includeUserInfo, boolean includeQuery) {
        StringBuffer buf = new StringBuffer();
        if (scheme != null) {
            buf.append(scheme);
            buf.append("://");
        }
        if (includeUserInfo) {
            // the part before ';' in the authority is written back unchanged
            if (userInfo != null && userInfo.length() > 0) {
                buf.append(userInfo);
                buf.append(';');
            }
            if (user != null && user.length() > 0 &&
                (!"anonymous".equals(user) || (userInfo != null && userInfo.length() > 0) || (password != null && password.length() > 0))) {
                switch (schemeType) {
                case 3:
                case 4:
                    buf.append(encodeComponent(user));
                    break;
                default:
                    buf.append(user);
                }
                if (password != null && password.length() > 0) {
                    buf.append(':');
                    switch (schemeType) {
                    case 3:
                    case 4:
                        buf.append(encodeComponent(password));
                        break;
                    default:
                        buf.append(password);
                        break;
                    }
                }
                buf.append('@');
            }
        }
        if (host != null) {
            buf.append(host);
            // A port of zero or less counts as unset and is not written.
            if (port > 0) {
                buf.append(':');
                buf.append(port);
            }
        }
        if (path != null) {
            // The constructor stores the path without its leading slash, so the slash is put back
            // here.
            buf.append('/');
            switch (schemeType) {
            case 3:
            case 4:
                buf.append(encodePath(path));
                break;
            default:
                buf.append(path);
            }
        }
        if (includeQuery && query != null) {
            buf.append('?');
            buf.append(query);
        }
        return buf.toString();
    }

    /**
     * Filled on the first getUrl call and never cleared.
     */
    private String fullUrl;

    public String getUrl() {
        if (fullUrl == null)
            fullUrl = buildUrl(true, true);
        return fullUrl;
    }

    public String scheme, host, user, password, path, query, userInfo;

    public int port, schemeType;

    public ConnectionUrl(int aSchemeType, String url) {
        this.schemeType = aSchemeType;
        String authority = null;
        // scheme has no initializer, so it is still null here and this parse runs on every
        // construction.
        if (this.scheme == null) {
            int i = url.indexOf("://");
            if (i != -1) {
                this.scheme = url.substring(0, i);
                this.host = url.substring(i + 3);
            } else {
                this.host = url;
            }
            // Only the first slash after the authority splits off the path, so later slashes stay
            // inside it.
            i = this.host.indexOf('/');
            if (i != -1) {
                this.path = this.host.substring(i + 1);
                this.host = this.host.substring(0, i);
            }
            // The last '@' is used, so an '@' inside the user or password stays in the authority.
            i = this.host.lastIndexOf('@');
            if (i != -1) {
                authority = this.host.substring(0, i);
                this.host = this.host.substring(i + 1);
            }
            // Integer.parseInt throws NumberFormatException for a non-numeric port, and that
            // exception leaves the constructor.
            i = this.host.indexOf(':');
            if (i != -1) {
                this.port = Integer.parseInt(this.host.substring(i + 1));
                this.host = this.host.substring(0, i);
            }
        }
        // Only "ftp" and "sftp" (any case) get default ports; other schemes keep 0, which buildUrl
        // omits.
        if (this.port <= 0) {
            if ("ftp".equalsIgnoreCase(this.scheme)) {
                this.port = 21;
            } else if ("sftp".equalsIgnoreCase(this.scheme)) {
                this.port = 22;
            }
        }
        // userInfo is the text before the first ';', the user is the text before the first ':'
        // after that, and the rest is the password, which may itself contain ':'.
        if (authority != null) {
            int i = authority.indexOf(';');
            if (i >= 0) {
                this.userInfo = authority.substring(0, i++);
                authority = authority.substring(i);
            }
            int idx = authority.indexOf(':');
            if (idx == -1) {
                this.user = authority;
            } else {
                this.user = authority.substring(0, idx++);
                this.password = authority.substring(idx);
            }
            switch (this.schemeType) {
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
                this.user = percentDecode(this.user);
                this.password = percentDecode(this.password);
                break;
            default:
                this.user = percentDecode(this.user);
                this.password = percentDecode(this.password);
                break;
            }
        } else {
            // With no authority, the password stays null here and is set to "" below, so user and
            // password are non-null after construction.
            this.user = "anonymous";
        }
        if (this.userInfo == null) {
            this.userInfo = "";
        }
        if (this.password == null) {
            this.password = "";
        }
        // Path decoding is limited to scheme types 3 and 4, the same types for which buildUrl
        // re-encodes the path with encodePath.
        if (this.path != null) {
            switch (this.schemeType) {
            case 3:
            case 4:
                this.path = percentDecode(this.path);
                break;
            default:
                break;
            }
        }
    }

    // --- URI encoding utility methods ---

    /**
     * Decodes percent escapes, including two- and three-byte UTF-8 sequences.
     * <p>
     * @param s the string to percent-decode
     * @return the result string, or the input unchanged on a malformed or unsupported sequence
     */
    protected static String percentDecode(String s) {
        // A '%' with two following characters is read as a hex byte; lead bytes 0xC0-0xDF take one
        // more escape and 0xE0-0xEF take two, e.g. "%C3%A9" gives ((0xC3 & 0x1F) << 6) | (0xA9 &
        // 0x3F) = 0xE9. Other high lead bytes return the input unchanged.
        if (s == null)
            return null; // a user without a password ("sftp://user@host/...")
        StringBuffer out = new StringBuffer();
        int i = 0;
        while (i < s.length()) {
            char c = s.charAt(i);
            // A '%' within the last two characters, as in "a%4", is copied through as a literal.
            if (c != '%' || i + 2 >= s.length()) {
                i++;
            } else {
                try {
                    // Non-hex digits make parseHexByte throw NumberFormatException, and an escape
                    // cut off at the end throws StringIndexOutOfBoundsException; both are caught
                    // below and return the whole input undecoded.
                    c = parseHexByte(s, i);
                    i += 3;

                    // UTF-8 byte layouts:
                    // 00000000-0000007F  0xxxxxxx
                    // 00000080-000007FF  110xxxxx 10xxxxxx
                    // 00000800-0000FFFF  1110xxxx 10xxxxxx 10xxxxxx
                    // 00010000-001FFFFF  11110xxx 10xxxxxx 10xxxxxx 10xxxxxx
                    if ((c & 0x80) != 0) { // If byte1 is >= 0x80
                        switch (c >> 4) {
                        case 0x0C:
                        case 0x0D:
                            // Here there are 11 bits free (5+6)
                            char c2 = parseHexByte(s, i);
                            i += 3;
                            c = (char) (((c & 0x1F) << 6) | (c2 & 0x3F));
                            break;
                        case 0x0E:
                            // Here there are 16 bits free (4+6+6)
                            c2 = parseHexByte(s, i);
                            i += 3;
                            char c3 = parseHexByte(s, i);
                            i += 3;
                            c = (char) (((c & 0x0F) << 12) | ((c2 & 0x3F) << 6) | (c3 & 0x3F));
                            break;
                        default:
                            return s; // some other sequences that we don't wanna handle
                        }
                    }
                }
                // NumberFormatException and StringIndexOutOfBoundsException
                catch (NumberFormatException e) {
                    return s;
                } catch (StringIndexOutOfBoundsException e) {
                    return s; // we have some bogus escape sequence
                }
            }
            out.append(c);
        }
        return out.toString();
    }

    /**
     * Parses the two characters after index i as one hex byte; the character at i itself is not
     * examined.
     */
    private static char parseHexByte(String s, int i) {
        return (char) Integer.parseInt(s.substring(i + 1, i + 3), 16);
    }

    /**
     * The string counts as already encoded only if it contains at least one '%' and every '%' is
     * followed by two hex digits: "a%20b" is returned as is, while "a b" and "50%" go through
     * URLEncoder.encode, which uses the platform default charset and turns spaces into '+'.
     */
    protected static final String encodeIfUnencoded(String s) {
        if (s != null) {
            // check if URL is already encoded
            boolean encode = true;
            for (int end = 0; end < s.length();) {
                end = s.indexOf('%', end);
                if (end < 0) {
                    break;
                } else {
                    if (end + 2 < s.length() && Character.digit(s.charAt(end + 1), 16) >= 0
                            && Character.digit(s.charAt(end + 2), 16) >= 0) {
                        end += 3;
                        encode = false;
                    } else {
                        encode = true;
                        break;
                    }
                }
            }
            if (encode) {
            	s = URLEncoder.encode(s);
            }
        }
        return s;
    }

    /**
     * URLDecoder.decode also turns '+' into a space, unlike percentDecode.
     */
    protected static final String urlDecode(String s) {
        if (s != null) {
        	s = URLDecoder.decode(s);
        }
        return s;
    }

    protected static final String encodeComponent(String s) {
        return encodeString(s, false);
    }

    protected static final String encodePath(String s) {
        return encodeString(s, true);
    }

    /**
     * Works on the UTF-8 bytes: letters, digits and . _ - ! ~ * ' ( ) are copied, '/' is copied
     * only for paths, and every other byte becomes '%' plus two digits from ArrayUtil.HEX_DIGITS.
     */
    private static final String encodeString(String s, boolean allowSlash) {
        byte[] barray = StringCodec.getBytes(s, "UTF-8");
        StringBuffer out = new StringBuffer(barray.length + 20);
        for (int i = 0; i < barray.length; i++) {
            // Bytes of non-ASCII characters are negative, so they never match the letter or digit
            // ranges and are always escaped; (b >>> 4) & 0x0F still yields the high nibble, e.g.
            // byte 0xC3 (-61) gives 0xC.
            byte b = barray[i];
            if ((b >= 'A' && b <= 'Z') || (b >= 'a' && b <= 'z') || (b >= '0' && b <= '9')) {
                out.append((char) b);
            } else {
                switch (b) {
                case '.':
                case '_':
                case '-':
                case '!':
                case '~':
                case '*':
                case '\'':
                case '(':
                case ')':
                    out.append((char) b);
                    break;
                case '/':
                    if (allowSlash) {
                        out.append((char) b);
                        break;
                    } // if not allowSlash, then fall to default category
                default:
                    out.append('%');
                    out.append(ArrayUtil.HEX_DIGITS[(b >>> 4) & 0x0F]);
                    out.append(ArrayUtil.HEX_DIGITS[b & 0x0F]);
                    break;
                }
            }
        }
        return out.toString();
    }

    /**
     * Adds one for each named segment, skips empty and "." segments, and subtracts one for "..":
     * "a/./b/../c" gives 2, and "../../x" gives -1.
     */
    protected static int normalizedDepth(String path) {
        String[] ss = StringUtils.split(path, '/');
        int result = 0;
        for (int i = 0; i < ss.length; i++) {
            if (ss[i].length() == 0 || ".".equals(ss[i]))
                ; // skip empty strings
            else if ("..".equals(ss[i])) {
                result--;
            } else {
                result++;
            }
        }
        return result;
    }

}
