package com.selmenia.library.toolkit;

public class StrUtil {

    /**
     * Joins the values' string forms, e.g. (1, ".", "CCTV") gives "1.CCTV".
     */
    public static String appendString(Object... values) {
        StringBuilder builder = new StringBuilder();
        for (Object value : values) {
            builder.append(value);
        }
        return builder.toString();
    }
}
