package app.ocr;

import android.graphics.Point;
import android.graphics.Rect;

import com.google.mlkit.vision.text.Text;

import java.util.ArrayList;

/**
 * The text ML Kit read from one image, as its lines in reading order (block by block).
 */
public class OcrResult {
    private final ArrayList<OcrLine> lines = new ArrayList<>();

    public OcrResult(Text text) {
        for (Text.TextBlock block : text.getTextBlocks()) {
            for (Text.Line line : block.getLines()) {
                lines.add(new OcrLine(line.getText(), line.getBoundingBox(), line.getCornerPoints()));
            }
        }
    }

    public ArrayList<OcrLine> getLines() {
        return lines;
    }

    /**
     * One recognised line: its text, bounding box and corner points (top-left, top-right,
     * bottom-right, bottom-left) in image pixels.
     */
    public static class OcrLine {
        private final String text;
        private final Rect boundingBox;
        private final Point[] cornerPoints;

        public OcrLine(String text, Rect boundingBox, Point[] cornerPoints) {
            this.text = text;
            this.boundingBox = boundingBox;
            this.cornerPoints = cornerPoints;
        }

        public String getText() {
            return text;
        }

        public Rect getBoundingBox() {
            return boundingBox;
        }

        public Point[] getCornerPoints() {
            return cornerPoints;
        }
    }
}
