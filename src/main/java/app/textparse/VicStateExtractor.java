/*
 * Groups the OCR lines into rows and applies TITLE_CODE_PATTERN to the last row, the title row;
 * returns capture group 1, or null on no rows or no match.
 */
package app.textparse;

import java.util.ArrayList;
import java.util.regex.Matcher;

public class VicStateExtractor extends LineGrouper {
    @Override
    public String extract(ArrayList<app.ocr.OcrResult.OcrLine> items) {
        ArrayList<String> lines = groupTextLines(items);
        String line = null;
        // groupTextLines returns either no rows or at least the code and title rows, so this only
        // tests that grouping succeeded.
        if (lines.size() >= 2) {
            line = lines.get(lines.size() - 1);
            Matcher matcher = TITLE_CODE_PATTERN.matcher(line);
            if (matcher.find() && (matcher.groupCount() > 0))
                return matcher.group(1);
        }
        return null;
    }
}
