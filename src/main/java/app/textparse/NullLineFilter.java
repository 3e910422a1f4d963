/*
 * Returns null for any input, so callers must handle a null list.
 */
package app.textparse;

import java.util.ArrayList;

public class NullLineFilter extends LineFilterBase {
    @Override
    public ArrayList<app.ocr.OcrResult.OcrLine> filter(ArrayList<app.ocr.OcrResult.OcrLine> items) {
        return null;
    }
}
