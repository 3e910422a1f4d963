package app.textparse;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The postcode: the last four-digit number of the first line; null when there is none.
 */
public class PostcodeExtractor extends TextPatterns {
    private static final Pattern POSTCODE = Pattern.compile("\\b(\\d{4})\\b");

    protected Pattern postcode() {
        return POSTCODE;
    }

    @Override
    public String extract(ArrayList<app.ocr.OcrResult.OcrLine> items) {
        if (items.isEmpty()) return null;
        String found = null;
        Matcher m = postcode().matcher(items.get(0).getText());
        while (m.find()) found = m.group(1);
        return found;
    }
}
