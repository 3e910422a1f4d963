package app.textparse;

import android.graphics.Rect;
import android.util.Log;

import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.text.TextRecognition;
import com.google.mlkit.vision.text.TextRecognizer;
import com.google.mlkit.vision.text.latin.TextRecognizerOptions;

import java.util.ArrayList;

import app.ocr.OcrResult;
import app.ocr.OcrResult.OcrLine;
import auth.DocumentRules;
import auth.FieldAction;
import auth.FindRule;
import auth.RuleStep;
import scan.document.DocumentResultTracker;

/**
 * Reads one image with ML Kit text recognition, identifies the document by the rules' find rules
 * and votes the values of its field actions into the tracker.
 */
public class TextParser {

    /**
     * Called once per parse, also when recognition fails, so the caller can take the next frame.
     */
    public interface ParseCallback {
        void onComplete(TextParser parser);
    }

    private final DocumentRules rules;
    private final DocumentResultTracker tracker;

    public TextParser(DocumentRules rules, DocumentResultTracker tracker) {
        this.rules = rules;
        this.tracker = tracker;
    }

    public void parse(InputImage image, ParseCallback callback) {
        TextRecognizer recognizer = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS);
        // Regions are fractions of the upright image.
        boolean turned = image.getRotationDegrees() % 180 != 0;
        int width = turned ? image.getHeight() : image.getWidth();
        int height = turned ? image.getWidth() : image.getHeight();
        recognizer.process(image)
                .addOnSuccessListener(text -> {
                    try {
                        read(new OcrResult(text).getLines(), width, height);
                    } catch (Exception e) {
                        Log.w("TextParser", e);
                    }
                    recognizer.close();
                    callback.onComplete(this);
                })
                .addOnFailureListener(e -> {
                    Log.w("TextParser", e);
                    recognizer.close();
                    callback.onComplete(this);
                });
    }

    /**
     * The first document (in config order) one of whose find rules matches becomes the tracker's
     * document, unless it is already; a frame that matches none keeps the current one. Then each
     * action of the document votes the value it reads; the page count is the number of values read
     * from this image.
     */
    void read(ArrayList<OcrLine> lines, int width, int height) {
        rules.scaleRegions(width, height);
        for (RuleStep step : rules.getDocuments()) {
            if (identifies(step, lines)) {
                if (tracker.getDocument() != step) {
                    tracker.setDocument(step);
                }
                break;
            }
        }
        if (!tracker.hasDocument()) {
            return;
        }
        int found = 0;
        for (FieldAction action : tracker.getDocument().getActions()) {
            ArrayList<OcrLine> regionLines = select(lines, action.getRegionRect(), action.getMatchMode());
            // A filter that returns null leaves the choice of lines to the extractor.
            ArrayList<OcrLine> filtered = action.applyFilter(regionLines);
            String value = action.applyMatch(filtered != null ? filtered : regionLines);
            if (value != null) {
                value = action.applyPostprocess(value);
                if (value.length() > 0) {
                    tracker.addValue(value, action);
                    found++;
                }
            }
        }
        tracker.setPageCount(found);
    }

    /** A step without find rules is always this document. */
    private static boolean identifies(RuleStep step, ArrayList<OcrLine> lines) {
        if (!step.hasFindRules()) {
            return true;
        }
        for (FindRule rule : step.getFindRules()) {
            if (rule.matches(select(lines, rule.getRegionRect(), rule.getMatchMode()))) {
                return true;
            }
        }
        return false;
    }

    /** Center: the line's centre lies in the region; Overlap: the line's box meets the region. */
    private static ArrayList<OcrLine> select(ArrayList<OcrLine> lines, Rect region, DocumentRules.MatchMode mode) {
        ArrayList<OcrLine> selected = new ArrayList<>();
        for (OcrLine line : lines) {
            Rect box = line.getBoundingBox();
            boolean inside = mode == DocumentRules.MatchMode.Center
                    ? region.contains(box.centerX(), box.centerY())
                    : Rect.intersects(region, box);
            if (inside) {
                selected.add(line);
            }
        }
        return selected;
    }
}
