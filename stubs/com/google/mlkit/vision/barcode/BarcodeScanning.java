package com.google.mlkit.vision.barcode;

/**
 * Stand-in for ML Kit's BarcodeScanning (com.google.mlkit:barcode-scanning, whose scanner runs
 * only on Android): clients that decode with ZXing.
 */
public class BarcodeScanning {
    public static BarcodeScanner getClient() {
        return new BarcodeScanner();
    }
}
