/*
 * Returns a list holding the single line with the tallest bounding box, or an empty list for empty
 * input.
 */
package app.textparse;

import java.util.ArrayList;

public class TallestLineFilter extends LineFilterBase {
    @Override
    public ArrayList<app.ocr.OcrResult.OcrLine> filter(ArrayList<app.ocr.OcrResult.OcrLine> items) {
        final ArrayList<app.ocr.OcrResult.OcrLine> filtered = new ArrayList<>();
        app.ocr.OcrResult.OcrLine item = null;
        for (app.ocr.OcrResult.OcrLine elem : items) {
            // Strict greater-than keeps the first of equally tall lines.
            if ((item == null) || (elem.getBoundingBox().height() > item.getBoundingBox().height()))
                item = elem;
        }
        if (item != null) filtered.add(item);
        return filtered;
    }
}
