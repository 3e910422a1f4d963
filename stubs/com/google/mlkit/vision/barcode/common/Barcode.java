package com.google.mlkit.vision.barcode.common;

/**
 * Stand-in for ML Kit's Barcode (com.google.mlkit:barcode-scanning, Android only): one decoded
 * barcode.
 */
public class Barcode {
    private final String rawValue;

    public Barcode(String rawValue) {
        this.rawValue = rawValue;
    }

    public String getRawValue() {
        return rawValue;
    }
}
