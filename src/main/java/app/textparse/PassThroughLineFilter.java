/*
 * Returns the caller's own list, not a copy, so later changes through either reference show in
 * both.
 */
package app.textparse;

import java.util.ArrayList;

public class PassThroughLineFilter extends LineFilterBase {
    @Override
    public ArrayList<app.ocr.OcrResult.OcrLine> filter(ArrayList<app.ocr.OcrResult.OcrLine> items) {
        return items;
    }
}
