package app.textparse;

import java.util.ArrayList;

/**
 * Picks, from the OCR lines of a region, the lines a field is read from.
 */
public interface LineFilter {
    ArrayList<app.ocr.OcrResult.OcrLine> filter(ArrayList<app.ocr.OcrResult.OcrLine> items);
}
