/*
 * Returns a one-element list holding the line with the largest bounding-box top among
 * BottomLinesFilter's results, or an empty list when none remain.
 */
package app.textparse;

import java.util.ArrayList;

public class LastLineFilter extends BottomLinesFilter {
    @Override
    public ArrayList<app.ocr.OcrResult.OcrLine> filter(ArrayList<app.ocr.OcrResult.OcrLine> items) {
        ArrayList<app.ocr.OcrResult.OcrLine> filtered = new ArrayList<>();
        ArrayList<app.ocr.OcrResult.OcrLine> filteredItems = super.filter(items);
        if (filteredItems.size() > 0)
            filtered.add(filteredItems.get(filteredItems.size() - 1));
        return filtered;
    }
}
