/*
 * Converts between text and backslash-u escape sequences. unescape decodes four-hex-digit escapes
 * and leaves anything else intact. One escape helper encodes every char, and the other encodes
 * only chars with a code of 0x1000 or above.
 */
package com.calnenex.http.escape;

import java.util.regex.Pattern;

/**
 * Unicode escape/unescape utilities.
 */
public final class UnicodeEscaper {

    private static final Pattern hex4Pattern = Pattern.compile("[0-9A-Fa-f]{4}");
    private static final Pattern letter4Pattern = Pattern.compile("[A-Za-z]{4}");

    public static String unescape(String s) {
        StringBuilder sb = new StringBuilder();
        int len = s.length();
        for (int i = 0; i < len; i++) {
            char c0 = s.charAt(i);
            // A backslash that is the last char is copied as-is; otherwise it and the following
            // char are consumed together.
            if (c0 == '\\' && i < len - 1) {
                char c1 = s.charAt(++i);
                if (c1 == 'u' && i <= len - 5) {
                    String hex = s.substring(i + 1, i + 5);
                    // The substring is exactly four chars long, so find succeeds only when all
                    // four are hex digits.
                    if (hex4Pattern.matcher(hex).find()) {
                        int codePoint = Integer.parseInt(hex, 16);
                        sb.append((char) codePoint);
                        i += 4;
                    } else {
                        sb.append(c0).append(c1);
                    }
                } else {
                    sb.append(c0).append(c1);
                }
            } else {
                sb.append(c0);
            }
        }
        return sb.toString();
    }

    private static String escapeAll(String s) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            String hex = Integer.toHexString(s.charAt(i));
            if (hex.length() < 4) {
                sb.append("\\u").append("0000", hex.length(), 4);
            } else {
                sb.append("\\u");
            }
            sb.append(hex);
        }
        return sb.toString();
    }

    private static String escapeHighChars(String s) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            String hex = Integer.toHexString(s.charAt(i));
            if (hex.length() < 4) {
                // Chars below 0x1000 have fewer than four hex digits and pass through unescaped.
                sb.append(s.charAt(i));
            } else {
                sb.append("\\u").append(hex);
            }
        }
        return sb.toString();
    }
}
