package app.barcode.scanner;

import component.ComponentContainer;

/**
 * Provider-implementation that is responsible for returning a constructed barcode-scanner instance.
 */
public class ScannerProvider {
   /**
    * Each call looks the scanner up through the shared ComponentContainer instance.
    */
   public static BarcodeScanner getScanner() {
      return ComponentContainer.getInstance().get(com.google.mlkit.vision.barcode.internal.d_2.class).a();
   }
}
