/*
 * Sorts the non-empty OCR lines by the top of their bounding box, smallest first, and keeps at
 * most the three with the largest tops.
 */
package app.textparse;

import java.util.ArrayList;

import app.util.ErrorNotifier;

public abstract class BottomLinesFilter extends LineFilterBase {
    @Override
    public ArrayList<app.ocr.OcrResult.OcrLine> filter(ArrayList<app.ocr.OcrResult.OcrLine> items) {
        ArrayList<app.ocr.OcrResult.OcrLine> filtered = new ArrayList<>();
        // Insertion sort: each line goes before the first kept line with a larger top, so equal
        // tops keep input order; tops 50, 10, 30 become 10, 30, 50.
        for (app.ocr.OcrResult.OcrLine elem : items) {
            boolean isAdded = false;
            int index = 0;
            for (app.ocr.OcrResult.OcrLine l : filtered) {
                if (elem.getBoundingBox().top < l.getBoundingBox().top) {
                    isAdded = true;
                    break;
                }
                ++index;
            }
            if (elem.getText().length() > 0) {
                if (isAdded) filtered.add(index, elem);
                else filtered.add(elem);
            }
        }

        if (filtered.size() > 3) { // Keeps only the last three lines
            try {
                // subList is a view, so it is copied; if this fails the error is shown and the
                // full sorted list is returned.
                filtered = new ArrayList<>(filtered.subList(filtered.size() - 3, filtered.size()));
            } catch (Exception e) {
                ErrorNotifier.showError(e);
            }
        }

        return filtered;
    }
}
