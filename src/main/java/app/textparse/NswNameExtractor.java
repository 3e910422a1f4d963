package app.textparse;

import java.util.ArrayList;

/**
 * The holder's name on a NSW licence, printed as given names above the family name: the lines
 * are read top to bottom, the last one is the last name and those above it the first names. A
 * single line is split at its last word.
 */
public class NswNameExtractor extends TextPatterns {
    private final boolean firstNames;

    public NswNameExtractor(boolean firstNames) {
        this.firstNames = firstNames;
    }

    @Override
    public String extract(ArrayList<app.ocr.OcrResult.OcrLine> items) {
        ArrayList<app.ocr.OcrResult.OcrLine> sorted = new ArrayList<>(items);
        sorted.sort((a, b) -> Integer.compare(a.getBoundingBox().top, b.getBoundingBox().top));
        ArrayList<String> words = new ArrayList<>();
        for (app.ocr.OcrResult.OcrLine line : sorted) {
            String text = line.getText().trim();
            if (text.length() > 0) words.add(text);
        }
        if (words.size() == 1) {
            String[] split = words.get(0).split("\\s+");
            words.clear();
            for (String word : split) words.add(word);
        }
        if (words.size() < 2) return null;
        return firstNames ? String.join(" ", words.subList(0, words.size() - 1)) : words.get(words.size() - 1);
    }
}
