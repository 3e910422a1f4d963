/*
 * Applies the same bounding-box and accessor mapping as BarcodeFieldsAdapter to a zzsm barcode,
 * read through its methods. X gives the corner points, U the format, W the string and V the int.
 */
package barcode2;

import android.graphics.Point;
import android.graphics.Rect;

import com.google.android.gms.internal.mlkit_vision_barcode.zzsm;

public final class MlkitBarcodeAdapter implements b6.a_2 {
    private final zzsm barcode;

    public MlkitBarcodeAdapter(zzsm barcode) {
        this.barcode = barcode;
    }

    @Override // b6.a_2
    public final Rect a() {
        // X() is read once, so the null check and the loop see the same array.
        Point[] points = this.barcode.X();
        if (points != null) {
            int minY = Integer.MAX_VALUE;
            int minX = Integer.MAX_VALUE;
            int maxX = Integer.MIN_VALUE;
            int maxY = Integer.MIN_VALUE;
            // For points (0,0) and (8,3) the loop gives Rect(0, 0, 8, 3). An empty array leaves
            // the sentinels, giving an inverted Rect.
            for (int index = 0; index < points.length; index++) {
                Point point = points[index];
                minX = Math.min(minX, point.x);
                maxX = Math.max(maxX, point.x);
                minY = Math.min(minY, point.y);
                maxY = Math.max(maxY, point.y);
            }
            return new Rect(minX, minY, maxX, maxY);
        }
        return null;
    }

    @Override // b6.a_2
    public final Point[] d() {
        // X() is called again on every use.
        return this.barcode.X();
    }

    @Override // b6.a_2
    public final int getFormat() {
        return this.barcode.U();
    }

    @Override // b6.a_2
    public final String b() {
        return this.barcode.W();
    }

    @Override // b6.a_2
    public final int c() {
        return this.barcode.V();
    }
}
