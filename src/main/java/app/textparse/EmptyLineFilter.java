/*
 * Discards every line: any input, even null, yields a new empty list.
 */
package app.textparse;

import java.util.ArrayList;

public class EmptyLineFilter extends LineFilterBase {
    @Override
    public ArrayList<app.ocr.OcrResult.OcrLine> filter(ArrayList<app.ocr.OcrResult.OcrLine> items) {
        return new ArrayList<>();
    }
}
