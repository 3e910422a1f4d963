/*
 * Singleton whose method a builds com.google.mlkit.vision.barcode.internal.e_2 from whatever the
 * container returns for i_2.class.
 */
package barcode2;

import h4.e_2;
import h4.h_2;

import w5.i_2;

public final class BarcodeScannerFactory implements h_2 {
    public static final BarcodeScannerFactory instance = new BarcodeScannerFactory();

    private BarcodeScannerFactory() {
    }

    @Override // h4.h_2
    public final Object a(e_2 container) {
        return new com.google.mlkit.vision.barcode.internal.e_2(container.a(i_2.class));
    }
}
