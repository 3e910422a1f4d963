/*
 * Holds a rectangle as fractions of the frame and, after scale is called, its pixel Rect. parseAll
 * reads a JSON map of named regions, each with "tl" and "br" points, and DocumentRules shares that
 * map with its steps.
 */
package auth;

import android.graphics.Rect;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONObject;

public class Region {
    private Region() {}

    public Region(double left, double top, double right, double bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    private static Region parse(JSONObject obj) {
        if (obj == null || obj.keys() == null) {
            return null;
        }
        JSONObject topLeft = obj.optJSONObject("tl");
        JSONObject bottomRight = obj.optJSONObject("br");
        // Missing corner objects give an all-zero region rather than null, so the name still
        // resolves in lookups and the rules that use it are kept.
        if (topLeft == null || bottomRight == null) {
            return new Region(0.0, 0.0, 0.0, 0.0);
        }
        double left = topLeft.optDouble("x", -1.0d);
        double top = topLeft.optDouble("y", -1.0d);
        double right = bottomRight.optDouble("x", -1.0d);
        double bottom = bottomRight.optDouble("y", -1.0d);
        // Any missing coordinate defaults to -1, so it lands here like a negative one. For
        // example, a "tl" with only x reads y as -1 and yields an all-zero region.
        if (left < 0.0d || top < 0.0d || right < 0.0d || bottom < 0 ) {
            return new Region(0.0, 0.0, 0.0, 0.0);
        }
        return new Region(left, top, right, bottom);
    }

    public static HashMap<String, Region> parseAll(JSONObject obj) {
        if (obj == null || obj.keys() == null) {
            return null;
        }
        // Sized to the number of JSON keys.
        HashMap<String, Region> regions = new HashMap<String, Region>(obj.length());
        try {
            Iterator<String> keys = obj.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // getJSONObject throws when a value is not an object. The catch then discards
                // every region and returns null, so no step can resolve any region name.
                Region r = Region.parse(obj.getJSONObject(key));
                if (r != null) {
                    regions.put(key, r);
                }
            }
        } catch (Exception e) {
            return null;
        }
        return regions;
    }

    public Rect getRect() {
        // Empty until scale has run.
        return (rect == null) ? new Rect(0,0,0,0) : rect;
    }

    /**
     * Each fraction is multiplied by the frame size and rounded to the nearest pixel. For example,
     * left 0.25 and right 0.75 on width 1000 give 250 and 750. An all-zero region stays an empty
     * rectangle.
     */
    public void scale(int width, int height) {
        rect = new Rect(
                (int)Math.round(left * width),
                (int)Math.round(top * height),
                (int)Math.round(right * width),
                (int)Math.round(bottom * height)
        );
    }

    private double left = 0.0;
    private double top = 0.0;
    private double right = 0.0;
    private double bottom = 0.0;
    private Rect rect;
}
