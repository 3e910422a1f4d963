package com.yanzhenjie.zbar;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.multi.GenericMultipleBarcodeReader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for ZBar's ImageScanner (com.yanzhenjie.zbar:zbar, whose scanner is native Android
 * code): finds the barcodes in a grey (Y800) image with ZXing. ZXing picks its own scan lines, so
 * the scan density settings (configs 256 and 257) are taken and not applied.
 */
public class ImageScanner {
    private SymbolSet results = new SymbolSet(new ArrayList<>());

    public void setConfig(int symbol, int config, int value) {
    }

    /** Returns the number of symbols found; getResults then gives them. */
    public int scanImage(Image image) {
        List<Symbol> symbols = new ArrayList<>();
        try {
            PlanarYUVLuminanceSource grey = new PlanarYUVLuminanceSource(image.data, image.width, image.height, 0, 0, image.width, image.height, false);
            Result[] found = new GenericMultipleBarcodeReader(new MultiFormatReader()).decodeMultiple(
                    new BinaryBitmap(new HybridBinarizer(grey)), Collections.singletonMap(DecodeHintType.TRY_HARDER, Boolean.TRUE));
            for (Result result : found) symbols.add(new Symbol(result.getText()));
        } catch (NotFoundException e) {
            // no barcode in the image
        }
        results = new SymbolSet(symbols);
        return symbols.size();
    }

    public SymbolSet getResults() {
        return results;
    }
}
