package app.util2;

import android.graphics.Color;

/**
 * Reads a colour as the receiver's config gives it: "#RRGGBB", "#AARRGGBB", with or without "#" or "0x".
 * Anything else is transparent.
 */
public class ColorUtils {

    public static int parseColor(String value) {
        if (value == null) return Color.TRANSPARENT;
        String hex = value.trim();
        if (hex.startsWith("#")) hex = hex.substring(1);
        else if (hex.startsWith("0x") || hex.startsWith("0X")) hex = hex.substring(2);
        try {
            if (hex.length() == 6) return (int) (0xFF000000L | Long.parseLong(hex, 16));
            if (hex.length() == 8) return (int) Long.parseLong(hex, 16);
        } catch (NumberFormatException e) {
            return Color.TRANSPARENT;
        }
        return Color.TRANSPARENT;
    }
}
