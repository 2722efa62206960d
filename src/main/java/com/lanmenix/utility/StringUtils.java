/*
 * Small string helpers: a class name or "NULL", joined h:mm tokens, and a null-or-empty check.
 */
package com.lanmenix.utility;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class StringUtils {
    private static final String NULL = "NULL";

    public static String getClassNameOrNull(Object obj) {
        return obj != null ? obj.getClass().getName() : NULL;
    }

    public static String extractTimeTokens(String time){
        Pattern pattern = Pattern.compile("(\\d{1,2}):(\\d{1,2})");
        Matcher matcher = pattern.matcher(time);
        String timeSuffix = "";
        // Matches are joined with no separator, so "9:30-11:05" gives "9:3011:05", and no match
        // gives "".
        while (matcher.find()) {
            timeSuffix += matcher.group();
        }
        return timeSuffix;
    }

    /**
     * Whitespace-only text counts as non-empty.
     */
    public static boolean isEmpty(CharSequence str){
        if (str == null || str.length() == 0){
            return true;
        }
        return false;
    }
}
