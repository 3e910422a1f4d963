/*
 * Same as NullLineFilter: returns null for any input, including null.
 */
package app.textparse;

import java.util.ArrayList;

public class NullLineFilterAlt extends LineFilterBase {
    @Override
    public ArrayList<app.ocr.OcrResult.OcrLine> filter(ArrayList<app.ocr.OcrResult.OcrLine> items) {
        return null;
    }
}
