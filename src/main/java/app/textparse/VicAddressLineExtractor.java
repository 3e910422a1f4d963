package app.textparse;

import java.util.ArrayList;
import java.util.regex.Matcher;

/**
 * Address line n (1-based) of a VIC licence's address label: the rows below the code row, the
 * last of them (the title row) without its state and postcode; null when there is no such row.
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
        String text = lines.get(line);
        if (line == lines.size() - 1) {
            Matcher matcher = TITLE_CODE_PATTERN.matcher(text);
            if (matcher.find()) text = text.substring(0, matcher.start());
        }
        text = text.trim();
        return text.length() > 0 ? text : null;
    }
}
