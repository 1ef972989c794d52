package com.galravex.lib.util;

public final class StringFormatHelper {
    private StringFormatHelper() {
    }

    /** The text without the characters an HTTP header value may not hold (controls and non-ASCII), trimmed. */
    public static String compliantHeaderValue(String value) {
        if (value == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            // Keeps tab and the printable ASCII range 0x20 to 0x7E, dropping DEL, other controls
            // and non-ASCII. For example, "Café\n" becomes "Caf".
            if (c == '\t' || (c >= 0x20 && c < 0x7f)) {
                sb.append(c);
            }
        }
        return sb.toString().trim();
    }
}
