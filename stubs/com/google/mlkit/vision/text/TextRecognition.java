package com.google.mlkit.vision.text;

import com.google.mlkit.vision.text.latin.TextRecognizerOptions;

/**
 * Stand-in for ML Kit's TextRecognition (its recogniser runs only on Android): clients that read
 * with Tesseract.
 */
public class TextRecognition {
    public static TextRecognizer getClient(TextRecognizerOptions options) {
        return new TextRecognizer();
    }
}
