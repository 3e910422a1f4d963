package app.textparse;

import java.util.ArrayList;
import java.util.regex.Pattern;

/**
 * An address line: the text of the first line without a trailing state and postcode, so the
 * last line of a block ("RICHMOND VIC 3121") gives the suburb; null when nothing is left.
 */
public class AddressLineExtractor extends TextPatterns {
    private static final Pattern STATE_POSTCODE = Pattern.compile("\\s*\\b(?:" + STATES + ")\\b\\s*\\d{4}\\s*$");

    protected Pattern statePostcode() {
        return STATE_POSTCODE;
    }

    @Override
    public String extract(ArrayList<app.ocr.OcrResult.OcrLine> items) {
        if (items.isEmpty()) return null;
        String line = statePostcode().matcher(items.get(0).getText().trim()).replaceFirst("").trim();
        return line.length() > 0 ? line : null;
    }
}
