/*
 * Text helpers for splitting markup into tag and text tokens, reading lines, decoding numeric and
 * named entities, wrapping or truncating text to a pixel width, and reading colours and URL bases
 * out of strings. The static font must be set before wrapText or truncateToWidth runs. font is the
 * only state kept between calls.
 */
import java.io.InputStreamReader;
import java.util.Vector;

import javax.microedition.lcdui.Font;

public class TextUtil {

    public static Font font;

    /**
     * Joins non-blank trimmed lines with single spaces and cuts the result into text tokens and
     * tag tokens that keep their angle brackets; current carries an unfinished token across lines.
     * For the line "a <b>c", "a " is emitted, then "<b>", and "c" waits in current for the next
     * line or the end.
     */
    public static Vector splitTags(InputStreamReader reader) {
        Vector tokens = new Vector(32);
        String current = "";
        String line;
        while ((line = readLine(reader)) != null) {
            line = line.trim();
            if (line.length() == 0) {
                continue;
            }

            if (current.length() > 0) {
                current = current + " ";
            }
            while (true) {
                int pos;
                // a tag left open on an earlier line closes first
                if ((pos = line.indexOf("<")) != -1 && !(current.startsWith("<") && line.lastIndexOf('>', pos) != -1)) {
                    String token = current + line.substring(0, pos);
                    if (token.length() > 0) {
                        tokens.addElement(token);
                    }
                    current = "<";
                    line = line.substring(pos + 1);
                }
                if ((pos = line.indexOf(">")) != -1) {
                    String token = current + line.substring(0, pos + 1);
                    if (token.length() > 0) {
                        tokens.addElement(token);
                    }
                    current = "";
                    line = line.substring(pos + 1);
                }
                // The loop ends only when no bracket is left, and the remaining text joins
                // current.
                if (line.indexOf("<") == -1 && line.indexOf(">") == -1) {
                    current = current + line;
                    break;
                }
            }
        }
        if (current.length() > 0) {
            tokens.addElement(current);
        }
        return tokens;
    }

    /**
     * Returns null only at end of stream with nothing read, and "" for a blank line, so callers
     * can tell the two apart. '\r' is dropped so that CRLF input gives the same lines, and a read
     * error ends the line.
     */
    public static String readLine(InputStreamReader reader) {
        StringBuffer sb = new StringBuffer();
        int value = -1;
        try {
            while ((value = reader.read()) != -1) {
                char c = (char) value;
                if (c == '\n') {
                    break;
                }
                if (c != '\r') {
                    sb.append(c);
                }
            }
        } catch (Exception e) {
        }
        if (sb.length() == 0) {
            if (value == -1) {
                return null;
            }
            return "";
        }
        return sb.toString();
    }

    public static String decodeHexEntities(String text) {
        int start;
        while ((start = text.indexOf("&#x")) != -1) {
            int end = start;
            int length = text.length();
            for (int i = start; i < length; i++) {
                if (text.charAt(i) == ';') {
                    end = i;
                    break;
                }
            }
            // When no ';' follows the marker, decoding stops and the rest of the text is left as
            // it is.
            if (end == start) {
                break;
            }
            String hex = text.substring(start + 3, end);
            String replacement;
            if (hex.length() > 4) {
                // more than four digits: beyond 0xffff a surrogate pair
                int code = Integer.parseInt(hex, 16);
                // 0xd7c0 plus the top bits equals 0xd800 plus the top bits of code minus 0x10000,
                // so 0x1F600 gives 0xD83D and 0xDE00.
                replacement = code > 0xffff ? "" + (char) (0xd7c0 + (code >> 10)) + (char) (0xdc00 + (code & 0x3ff)) : "" + (char) code;
            } else {
                // Shorter codes are padded to four digits behind a backslash and one marker
                // character, the shape unescapeUnicode expects, so "&#x41;" becomes a backslash,
                // 'n' and "0041", and then 'A'. Characters that are not hex make parseInt throw.
                String escaped = "\\n" + "0000".substring(hex.length()) + hex;
                replacement = unescapeUnicode(escaped);
            }
            text = text.substring(0, start) + replacement
                    + text.substring(end + 1);
        }
        return text;
    }

    /**
     * Unescape unicode escape sequences: a backslash, 'u' and four hex digits.
     */
    public static String unescapeUnicode(String string) {
        if (string == null) {
            return null;
        }
        StringBuffer sb = new StringBuffer();

        int length = string.length();
        for (int i = 0; i < length; i++) {
            int ch = (int) string.charAt(i);
            if (ch == (int) '\\') { // Escape seq?
                int start = i;
                // i += 2 passes the backslash and the next character without checking that it is
                // 'u'.
                for (i += 2; string.length() > i && string.charAt(i) == 'u'; i++)
                    ; // (Swallow up extra u chars, per Java convention.)
                if (string.length() >= (i + 4)) { // Are there 4 hex chars left?
                    int digit = i;
                    // Only 3 is added because the loop's own i++ steps past the fourth digit.
                    i += 3;
                    String hexChars = string.substring(digit, digit + 4);
                    ch = Integer.parseInt(hexChars, 16);
                } else {
                    // Not enough hex chars -- just reset.
                    i = start;
                }
            }
            sb.append((char) ch);
        }
        return (sb.toString());
    }

    public static String decodeHtmlEntities(String text) {
        // Decodificar entidades HTML
        text = replace(text, "&copy;", "(c)");
        text = replace(text, "&lt;", "<");
        text = replace(text, "&gt;", ">");
        text = replace(text, "&nbsp;", " ");
        text = replace(text, "&apos;", "'");
        text = replace(text, "&quot;", "\"");
        text = replace(text, "&#039;", "'");
        text = replace(text, "&#8226;", "\u25aa");
        // &amp; is replaced last so that "&amp;lt;" ends as "&lt;" instead of being decoded twice.
        text = replace(text, "&amp;", "&");
        return text;
    }

    /**
     * Cuts text at the indexes findWrapIndex returns and drops a newline that ends a line; a
     * result of 0 means the rest fits and ends the loop. With forceFit false, lines break at the
     * width limit rather than at spaces.
     */
    public static Vector wrapText(String text, int width) {
        Vector lines = new Vector();
        try {
            while (true) {
                int wrapIndex = findWrapIndex(text, width, false);
                if (wrapIndex == 0) {
                    lines.addElement(text);
                    break;
                }
                String line;
                if (text.charAt(wrapIndex - 1) == '\n') {
                    line = text.substring(0, wrapIndex - 1);
                } else {
                    line = text.substring(0, wrapIndex);
                }
                lines.addElement(line);
                text = text.substring(wrapIndex, text.length());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return lines;
    }

    private static int findWrapIndex(String text, int width, boolean forceFit) {
        // Index of the last character that still fits
        int last = 0;
        int w = 0;
        for (int i = 0; i < text.length(); i++) {
            // A newline returns the index just past it, which wrapText strips: for "ab\ncd" this
            // is 3, giving the line "ab".
            if (text.charAt(i) == '\n') {
                if (i == 0) {
                    return last + 1;
                } else {
                    return last + 2;
                }
            }
            w += font.charWidth(text.charAt(i));
            if (w > width) {
                // forceFit moves the break back to just after the last character below '0' or at
                // 0x80 and above, such as a space; if it finds none, the break stays where it was.
                if (forceFit) {
                    for (int j = last; j >= 0; j--) {
                        char ch = text.charAt(j);
                        if (ch < '0' || ch >= 0x80) {
                            last = j;
                            break;
                        }
                    }
                }
                // A first character that is already too wide still returns 1, so each call moves
                // on by at least one character.
                return last + 1;
            }
            last = i;
        }
        return 0;
    }

    public static String truncateToWidth(String text, int width) {
        int length = text.length();
        // Drops one trailing character at a time until the width fits, and returns "" rather than
        // a single character that is still too wide.
        while (font.stringWidth(text) > width) {
            length--;
            if (length == 0) {
                text = "";
                break;
            }
            text = text.substring(0, length);
        }
        return text;
    }

    public static String replace(String text, String search, String replace,
                                 boolean ignoreCase) {
        String ret = "";
        if (text == null || search == null || replace == null) {
            return text;
        }
        if (ignoreCase) {
            String lsearch = search.toLowerCase();
            int i = 0;
            // Each pass searches only the remaining suffix, so inserted replacement text is never
            // searched again.
            while ((i = text.toLowerCase().indexOf(lsearch)) != -1) {
                String prefix = text.substring(0, i);
                String suffix = text.substring(i + lsearch.length());
                ret += prefix + replace;
                text = suffix;
            }
        } else {
            int i = 0;
            while ((i = text.indexOf(search)) != -1) {
                String prefix = text.substring(0, i);
                String suffix = text.substring(i + search.length());
                ret += prefix + replace;
                text = suffix;
            }
        }
        return ret + text;
    }

    public static String replace(String text, String search, String replace) {
        return replace(text, search, replace, false);
    }

    public static int parseColor(String str) {
        try {
            if (str == null) {
                return 0xffffff; // Default color white
            }
            // Names match in any case; anything else is read as hex after an optional '#' or '0x'.
            // Null, a bare '#' or text that does not parse gives white.
            String lstr = str.toLowerCase();
            if (lstr.equals("black")) {
                return 0x000000;
            } else if (lstr.equals("blue")) {
                return 0x0000ff;
            } else if (lstr.equals("cyan")) {
                return 0x00ffff;
            } else if (lstr.equals("gray")) {
                return 0x808080;
            } else if (lstr.equals("green")) {
                return 0x00ff00;
            } else if (lstr.equals("magenta")) {
                return 0xff00ff;
            } else if (lstr.equals("red")) {
                return 0xff0000;
            } else if (lstr.equals("white")) {
                return 0xffffff;
            } else if (lstr.equals("yellow")) {
                return 0xffff00;
            } else {
                // #CFBF9F
                if (lstr.startsWith("#") && lstr.length() > 1) {
                    lstr = lstr.substring(1);
                }
                if (lstr.startsWith("0x") && lstr.length() > 2) {
                    lstr = lstr.substring(2);
                }
                return Integer.parseInt(lstr, 16);
            }
        } catch (Exception e) {
        }
        return 0xffffff;
    }

    public static String urlDirectory(String url) {
        String original = url;
        if (url == null) {
            return "";
        }
        // Adds the http prefix when no scheme is given, then keeps everything up to the last '/'
        // or '\', so "x/y/z" becomes the prefix plus "x/y/".
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            url = "http://" + url;
        }
        // Encontrar ultima barra
        int pos = url.length() - 1;
        while (pos >= 0) {
            if (url.charAt(pos) == '/' || url.charAt(pos) == '\\') {
                break;
            }
            pos--;
        }
        String out = url.substring(0, pos + 1);
        // When the only slash is the one in the scheme there is no path, and the untouched input
        // is returned with '/' appended and without the added prefix.
        if (out.endsWith("://")) {
            out = original + "/";
        }
        return out;
    }

    public static String urlHost(String url) {
        if (url == null) {
            return "";
        }
        // Input that starts with neither scheme keeps the http default and is not stripped.
        String scheme = url.startsWith("https://") ? "https://" : "http://";
        if (url.startsWith(scheme)) {
            url = url.substring(scheme.length());
        }
        int length = url.length();
        if (length == 0) {
            return "";
        }
        // Encontrar primera barra
        int pos = 0;
        while (pos < length) {
            if (url.charAt(pos) == '/' || url.charAt(pos) == '\\') {
                break;
            }
            pos++;
        }
        String out;
        // The host is kept through its first '/' or '\', or gets a '/' when there is none, so
        // "host/a/b" yields the prefix plus "host/".
        if (pos < length) {
            out = url.substring(0, pos + 1);
        } else {
            out = url + "/";
        }
        return scheme + out;
    }

}
