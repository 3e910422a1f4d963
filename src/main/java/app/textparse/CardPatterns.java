/*
 * Returns the same fixed string for any lines, none included, so the scanned text never affects
 * the result.
 */
package app.textparse;

import java.util.ArrayList;

/**
 * The action's "constant", whatever the card shows.
 */
public class CardPatterns extends TextPatterns {
    private final String constant;

    public CardPatterns(String constant) {
        this.constant = constant;
    }

    @Override
    public String extract(ArrayList<app.ocr.OcrResult.OcrLine> items) {
        return constant;
    }
}
