/*
 * Holds the recognised lines in blocks; corner points are always the bounding box's corners,
 * unlike ML Kit, whose corners follow a tilted line.
 */
package com.google.mlkit.vision.text;

import android.graphics.Point;
import android.graphics.Rect;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for ML Kit's Text result: blocks of lines, each line with its text, bounding box and
 * corner points (top-left, top-right, bottom-right, bottom-left).
 */
public class Text {
    private final List<TextBlock> blocks;

    Text(List<TextBlock> blocks) {
        this.blocks = blocks;
    }

    public List<TextBlock> getTextBlocks() {
        return blocks;
    }

    public static class TextBlock {
        private final List<Line> lines = new ArrayList<>();

        public List<Line> getLines() {
            return lines;
        }
    }

    public static class Line {
        private final String text;
        private final Rect boundingBox;

        Line(String text, Rect boundingBox) {
            this.text = text;
            this.boundingBox = boundingBox;
        }

        public String getText() {
            return text;
        }

        public Rect getBoundingBox() {
            return boundingBox;
        }

        public Point[] getCornerPoints() {
            Rect r = boundingBox;
            return new Point[] {new Point(r.left, r.top), new Point(r.right, r.top),
                    new Point(r.right, r.bottom), new Point(r.left, r.bottom)};
        }
    }
}
