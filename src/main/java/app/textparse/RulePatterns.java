package app.textparse;

import java.util.ArrayList;

/**
 * The lines' text after the preprocess rules, joined with spaces; null when nothing is left.
 */
public class RulePatterns extends TextPatterns {
    private final ArrayList<TextRule> rules;

    public RulePatterns(ArrayList<TextRule> rules) {
        this.rules = rules;
    }

    @Override
    public String extract(ArrayList<app.ocr.OcrResult.OcrLine> items) {
        StringBuilder text = new StringBuilder();
        for (app.ocr.OcrResult.OcrLine line : items) {
            String result = transform(line.getText(), rules);
            if (result.length() > 0) {
                if (text.length() > 0) text.append(' ');
                text.append(result);
            }
        }
        return text.length() > 0 ? text.toString() : null;
    }

    /**
     * Runs the rules in order; once one yields "", the rest are skipped.
     */
    static String transform(String text, ArrayList<TextRule> rules) {
        String result = text;
        for (TextRule rule : rules) {
            result = rule.apply(result);
            if (result.length() == 0) {
                break;
            }
        }
        return result;
    }
}
