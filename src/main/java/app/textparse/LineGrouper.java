package app.textparse;

import java.util.ArrayList;

/**
 * Subclasses share this row grouping; a non-empty result always has the code row first and the
 * title row last.
 */
public abstract class LineGrouper extends TextPatterns {
    private boolean isCodeLine(app.ocr.OcrResult.OcrLine line) {
        return CODE_PATTERN.matcher(line.getText()).find();
    }

    private boolean isTitleLine(app.ocr.OcrResult.OcrLine line) {
        return TITLE_PATTERN.matcher(line.getText()).find();
    }

    /**
     * Groups the lines into text rows: the code row first, then the rows between code and title,
     * and the title row last.
     *
     * The title is the first line matching the title pattern.
     * The code is the first line above the title matching the code pattern.
     *
     * @param items recognized lines
     * @return rows of text, empty if no title or no code line was found
     */
    public ArrayList<String> groupTextLines(ArrayList<app.ocr.OcrResult.OcrLine> items) {
        final ArrayList<String> lines = new ArrayList<>();
        ArrayList<app.ocr.OcrResult.OcrLine> otherLines = new ArrayList<>();

        app.ocr.OcrResult.OcrLine titleLine = null;
        app.ocr.OcrResult.OcrLine codeLine = null;

        // Looks for title
        for (app.ocr.OcrResult.OcrLine line : items) {
            // Only the first title match is used; later title matches are treated as ordinary
            // lines.
            if ((titleLine == null) && isTitleLine(line)) {
                titleLine = line;
            }
            else otherLines.add(0, line); // So that otherLines are in reverse order.
        }

        // Without a title there is no valid grouping, so callers get an empty list.
        if (titleLine == null) return lines;

        // Looks for code
        final ArrayList<app.ocr.OcrResult.OcrLine> orderedOtherLines = new ArrayList<>();
        for (app.ocr.OcrResult.OcrLine line : otherLines) {
            // Because otherLines is reversed, the last line in input order that lies above the
            // title and matches becomes the code line.
            if ((codeLine == null)
                    && (line.getCornerPoints()[3].y < titleLine.getCornerPoints()[0].y)
                    && isCodeLine(line))
                codeLine = line;
            else {
                // Keep the lines sorted by their left edge, so that they can be read from left to right.
                boolean isAdded = false;
                // A line goes before the first one with a strictly greater left x, so lines with
                // equal left edges stay in arrival order.
                int index = 0;
                for (app.ocr.OcrResult.OcrLine l : orderedOtherLines) {
                    if (line.getCornerPoints()[0].x < l.getCornerPoints()[0].x) {
                        isAdded = true;
                        break;
                    }
                    ++index;
                }
                if (isAdded) orderedOtherLines.add(index, line);
                else orderedOtherLines.add(line);
            }
        }

        if (codeLine == null) return lines; // Meaning not valid.

        // Lines centered on the title or code row are prepended to it; lines outside the span
        // from the code line to the title line are dropped.
        String title = titleLine.getText();
        String code = codeLine.getText();
        ArrayList<app.ocr.OcrResult.OcrLine> toMove = new ArrayList<>();
        // Walks from the largest left edge down, so prepending to the title or code builds their
        // text from left to right.
        for (int i = orderedOtherLines.size(); i > 0; --i) {
            app.ocr.OcrResult.OcrLine line = orderedOtherLines.get(i-1);

            // Example: corners 1 and 2 at y 40 and 60 give center 50, which joins a title spanning
            // y 45 to 70.
            float lineVCenter = (line.getCornerPoints()[2].y + line.getCornerPoints()[1].y) / 2;
            if ((lineVCenter >= titleLine.getCornerPoints()[0].y) && (lineVCenter <= titleLine.getCornerPoints()[3].y))
                title = line.getText() + " " + title;
            else if ((lineVCenter >= codeLine.getCornerPoints()[0].y) && (lineVCenter <= codeLine.getCornerPoints()[3].y))
                code = line.getText() + " " + code;
            else if ((line.getCornerPoints()[3].y >= codeLine.getCornerPoints()[0].y) && (line.getCornerPoints()[0].y <= titleLine.getCornerPoints()[3].y))
                continue;
            // Lines merged into the title or code, and lines outside the code-to-title span, reach
            // this point and are removed.
            toMove.add(line);
        }
        // Removal waits until the scan ends so the indexes used by get(i-1) stay valid.
        for (app.ocr.OcrResult.OcrLine line : toMove) {
            orderedOtherLines.remove(line);
        }

        // Callers read index 0 as the code row and the last index as the title row.
        lines.add(code);

        // Merges the remaining lines into rows: a line joins the row of the first remaining line
        // when its vertical center lies within that line.
        while (orderedOtherLines.size() > 0) {
            // Each pass removes at least firstLine, so the loop always ends.
            ArrayList<app.ocr.OcrResult.OcrLine> line = new ArrayList<>();
            app.ocr.OcrResult.OcrLine firstLine = orderedOtherLines.get(0);
            line.add(firstLine);
            String lineStr = firstLine.getText();
            // The list is sorted by left edge, so row text starts at the leftmost remaining line.
            for (int c = 1; c < orderedOtherLines.size(); ++c) {
                app.ocr.OcrResult.OcrLine other = orderedOtherLines.get(c);
                float otherVCenter = (other.getCornerPoints()[3].y + other.getCornerPoints()[0].y) / 2;
                if ((otherVCenter >= firstLine.getCornerPoints()[1].y) && (otherVCenter <= firstLine.getCornerPoints()[2].y)) {
                    lineStr += " " + other.getText();
                    line.add(other);
                }
            }

            lines.add(lineStr);
            for (app.ocr.OcrResult.OcrLine l : line) {
                orderedOtherLines.remove(l);
            }
        }

        lines.add(title);

        return lines;
    }
}
