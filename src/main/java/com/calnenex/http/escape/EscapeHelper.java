package com.calnenex.http.escape;

import java.util.regex.Pattern;

/**
 * Checks on the text fields of a request: emptiness, maximum length and the phone and e-mail
 * formats.
 */
public final class EscapeHelper {

    private static final Pattern phonePattern = Pattern.compile("1[0-9]{10}");
    private static final Pattern emailPattern = Pattern.compile("[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+");

    /**
     * null and "" are empty; whitespace is not.
     */
    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    /**
     * True when check is on and s is longer than max; an empty value is never too long, since the
     * optional fields may be null.
     */
    public static boolean isTooLong(String s, int max, boolean check) {
        return check && !isEmpty(s) && s.length() > max;
    }

    /**
     * An 11-digit mobile number starting with 1.
     */
    public static boolean isPhoneNumber(String s) {
        return s != null && phonePattern.matcher(s).matches();
    }

    public static boolean isEmail(String s) {
        return s != null && emailPattern.matcher(s).matches();
    }

    /**
     * Drops the blanks around a value typed by the user.
     */
    public static String escape(String s) {
        return s == null ? "" : s.trim();
    }

    /**
     * Called only from unused private helpers; decodes nothing.
     */
    public static boolean check(String s) {
        return false;
    }
}
