package app.textparse;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The state: the last state or territory abbreviation in the first line; null when there is none.
 */
public class StateExtractor extends TextPatterns {
    private static final Pattern STATE = Pattern.compile("\\b(" + STATES + ")\\b");

    @Override
    public String extract(ArrayList<app.ocr.OcrResult.OcrLine> items) {
        if (items.isEmpty()) return null;
        String found = null;
        Matcher m = STATE.matcher(items.get(0).getText().toUpperCase());
        while (m.find()) found = m.group(1);
        return found;
    }
}
