package com.quadavan.utils;

import java.util.regex.Pattern;

public final class StringChecks {

    // The forms Color.parseColor takes as hex: #RRGGBB and #AARRGGBB.
    private static final Pattern HEX_COLOR = Pattern.compile("^#([0-9A-Fa-f]{6}|[0-9A-Fa-f]{8})$");

    private StringChecks() {
    }

    public static boolean isHexColor(String color) {
        // Null is never a colour. Short "#RGB" and colour names such as "red" are rejected too.
        return color != null && HEX_COLOR.matcher(color).matches();
    }
}
