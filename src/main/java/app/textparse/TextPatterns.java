package app.textparse;

import java.util.ArrayList;
import java.util.regex.Pattern;

/**
 * Base of the field extractors, with the patterns of an Australian address block such as the
 * address label on the back of a VIC licence: the "code" row carries the holder's last name and
 * then the licence number, the "title" row ends with the state and the postcode.
 */
public abstract class TextPatterns implements TextProcessor {
    /** State and territory abbreviations. */
    protected static final String STATES = "NSW|VIC|QLD|SA|WA|TAS|NT|ACT";

    /** Group 1: the licence number. */
    public static final Pattern CODE_PATTERN = Pattern.compile("\\b(\\d{6,10})\\b");
    /** Group 1: the last name printed before the licence number. */
    public static final Pattern CODE_LABEL_PATTERN = Pattern.compile("([A-Z][A-Z'\\-]*(?: [A-Z][A-Z'\\-]*)*)\\W+\\d{6,10}\\b");
    /** Group 1: the postcode after the state. */
    public static final Pattern TITLE_PATTERN = Pattern.compile("\\b(?:" + STATES + ")\\s+(\\d{4})\\b");
    /** Group 1: the state before the postcode. */
    public static final Pattern TITLE_CODE_PATTERN = Pattern.compile("\\b(" + STATES + ")\\s+\\d{4}\\b");

    @Override
    public abstract String extract(ArrayList<app.ocr.OcrResult.OcrLine> items);
}
