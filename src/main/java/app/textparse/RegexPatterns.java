package app.textparse;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The first regex match in the lines after the preprocess rules: group 1 when the regex has a
 * group, else the whole match; null when no line matches.
 */
public class RegexPatterns extends TextPatterns {
    private final Pattern pattern;
    private final ArrayList<TextRule> rules;

    public RegexPatterns(Pattern pattern, ArrayList<TextRule> rules) {
        this.pattern = pattern;
        this.rules = rules;
    }

    @Override
    public String extract(ArrayList<app.ocr.OcrResult.OcrLine> items) {
        for (app.ocr.OcrResult.OcrLine line : items) {
            Matcher m = pattern.matcher(RulePatterns.transform(line.getText(), rules));
            if (m.find()) {
                return m.groupCount() > 0 ? m.group(1) : m.group();
            }
        }
        return null;
    }
}
