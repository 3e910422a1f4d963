package app.textparse;

import java.util.ArrayList;
import java.util.regex.Matcher;

/**
 * Address line n (1-based) of a VIC licence's address label: the rows between the code row and
 * the title row from the top down, then the title row without its state and postcode; null when
 * there is no such row.
 */
public class VicAddressLineExtractor extends LineGrouper {
    private final int line;

    public VicAddressLineExtractor(int line) {
        this.line = line;
    }

    @Override
    public String extract(ArrayList<app.ocr.OcrResult.OcrLine> items) {
        ArrayList<String> lines = groupTextLines(items);
        if (line < 1 || line >= lines.size()) return null;
        String text;
        if (line == lines.size() - 1) {
            text = lines.get(line);
            Matcher matcher = TITLE_CODE_PATTERN.matcher(text);
            if (matcher.find()) text = text.substring(0, matcher.start());
        } else {
            // The grouping orders the middle rows by their left edge; a row starts with the text
            // of its first line, whose top places it.
            ArrayList<String> rows = new ArrayList<>(lines.subList(1, lines.size() - 1));
            rows.sort((a, b) -> Integer.compare(top(a, items), top(b, items)));
            text = rows.get(line - 1);
        }
        text = text.trim();
        return text.length() > 0 ? text : null;
    }

    private static int top(String row, ArrayList<app.ocr.OcrResult.OcrLine> items) {
        int top = Integer.MAX_VALUE;
        for (app.ocr.OcrResult.OcrLine item : items) {
            if (row.startsWith(item.getText())) top = Math.min(top, item.getBoundingBox().top);
        }
        return top;
    }
}
