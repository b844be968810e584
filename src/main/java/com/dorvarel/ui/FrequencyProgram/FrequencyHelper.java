/*
 * Chooses a grid column count of 4, 5 or 6 for an item total, and builds an ARGB color from a hex
 * color string with a fixed alpha prefix.
 */
package com.dorvarel.ui.FrequencyProgram;

import android.graphics.Color;

public class FrequencyHelper {

    private static final String OPACITY_LEVEL = "33";

    /**
     * An exact divisor wins, checked in the order 6, 5, 4. Otherwise the count that leaves the
     * fullest last row wins; for example, 7 gives remainders 3, 2 and 1, so it returns 4.
     */
    public static int getColumnCount(int total) {
        int remainder4 = total % 4;
        int remainder5 = total % 5;
        int remainder6 = total % 6;

        if (remainder6 == 0) return 6;
        if (remainder5 == 0) return 5;
        if (remainder4 == 0) return 4;

        int max = Math.max(remainder6, Math.max(remainder4, remainder5));
        if (remainder6 == max) return 6;
        if (remainder5 == max) return 5;
        return 4;
    }

    public static final int getSemiTransparentColor(String color) {
        // The five-character "00000" gets a six-digit black body instead, so the parsed string has
        // a valid length.
        if ("00000".equals(color)) {
            return Color.parseColor("#" + OPACITY_LEVEL + "000000");
        }
        return Color.parseColor("#" + OPACITY_LEVEL + color);
    }

}
