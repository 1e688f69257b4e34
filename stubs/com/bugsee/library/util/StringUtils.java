// Stand-in for the crash reporter SDK's string helpers.
package com.bugsee.library.util;

import java.text.MessageFormat;
import java.util.Locale;

public class StringUtils {
    public static boolean isNullOrEmpty(String value) {
        return value == null || value.isEmpty();
    }

    /** MessageFormat pattern ("{0}: {1}") in the default locale. */
    public static String formatWithDefaultLocale(String pattern, Object... args) {
        return new MessageFormat(pattern, Locale.getDefault()).format(args);
    }

    public static String getLineSeparator() {
        return System.lineSeparator();
    }
}
