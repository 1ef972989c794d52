package com.ixdevia.client.playerextra.utils;

import java.util.ArrayList;
import java.util.List;

public final class TextSplitter {
    private TextSplitter() { }

    /**
     * Cuts text into pieces of at most maxLen chars, in order; a surrogate pair is never cut in two.
     */
    public static List<String> split(String text, int maxLen) {
        List<String> parts = new ArrayList<>();
        int start = 0;
        while (start < text.length()) {
            int end = Math.min(start + maxLen, text.length());
            if (end < text.length() && end - start > 1 && Character.isHighSurrogate(text.charAt(end - 1))) {
                end--;
            }
            parts.add(text.substring(start, end));
            start = end;
        }
        return parts;
    }
}
