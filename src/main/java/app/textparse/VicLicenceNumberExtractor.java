/*
 * Groups the OCR lines into rows and applies CODE_PATTERN to the first row, the code row; returns
 * capture group 1, or null when grouping finds nothing.
 */
package app.textparse;

import java.util.ArrayList;
import java.util.regex.Matcher;

public class VicLicenceNumberExtractor extends LineGrouper {
    @Override
    public String extract(ArrayList<app.ocr.OcrResult.OcrLine> items) {
        ArrayList<String> lines = groupTextLines(items);
        String line = null;
        if (lines.size() >= 1) {
            line = lines.get(0);
            Matcher matcher = CODE_PATTERN.matcher(line);
            // The groupCount check keeps group(1) from throwing on a pattern without groups; no
            // match also gives null.
            if (matcher.find() && (matcher.groupCount() > 0))
                return matcher.group(1);
        }
        return null;
    }
}
