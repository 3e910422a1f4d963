package app.textparse;

import java.util.ArrayList;

/**
 * Keeps the n-th (1-based) of the last three lines sorted by top, e.g. address line n of an
 * address block; empty when there are fewer lines.
 */
public class NthLineFilter extends BottomLinesFilter {
    private final int line;

    public NthLineFilter(int line) {
        this.line = line;
    }

    @Override
    public ArrayList<app.ocr.OcrResult.OcrLine> filter(ArrayList<app.ocr.OcrResult.OcrLine> items) {
        ArrayList<app.ocr.OcrResult.OcrLine> filtered = new ArrayList<>();
        ArrayList<app.ocr.OcrResult.OcrLine> filteredItems = super.filter(items);
        if (line >= 1 && filteredItems.size() >= line)
            filtered.add(filteredItems.get(line - 1));
        return filtered;
    }
}
