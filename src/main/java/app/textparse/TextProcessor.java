package app.textparse;

import java.util.ArrayList;

/**
 * Reads a field's value from the filtered OCR lines; null when the lines hold none.
 */
public interface TextProcessor {
    String extract(ArrayList<app.ocr.OcrResult.OcrLine> items);
}
