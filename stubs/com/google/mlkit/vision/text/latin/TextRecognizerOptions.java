package com.google.mlkit.vision.text.latin;

/**
 * Stand-in for ML Kit's Latin-script text recognizer options: Tesseract's English model reads
 * Latin script.
 */
public class TextRecognizerOptions {
    public static final TextRecognizerOptions DEFAULT_OPTIONS = new TextRecognizerOptions();

    private TextRecognizerOptions() {
    }
}
