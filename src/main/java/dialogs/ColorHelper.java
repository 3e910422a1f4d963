package dialogs;

import android.graphics.Color;

import app.util.StringUtils;

/**
 * Colours given as text in form configuration ("#RRGGBB", "#AARRGGBB" or a colour name).
 */
public class ColorHelper {

    /**
     * Returns the colour the text names, or defaultColour when it is empty or not a colour.
     */
    public static int parseColor(String colour, int defaultColour) {
        if (StringUtils.isEmpty(colour))
            return defaultColour;
        try {
            return Color.parseColor(colour.trim());
        } catch (IllegalArgumentException ex) {
            return defaultColour;
        }
    }
}
