package com.selmenia.library.toolkit;

public class TextUtil {

    /**
     * True for null, "" and whitespace-only text.
     */
    public static boolean checkIsEmpty(String text) {
        return text == null || text.trim().length() == 0;
    }
}
