/*
 * Presents a zzq barcode through the b6.a_2 methods by reading its fields directly: corner points
 * from i, format from e, the string from f and the int from h. Method a derives an axis-aligned
 * bounding Rect from those corner points.
 */
package barcode2;

import android.graphics.Point;
import android.graphics.Rect;

import com.google.android.gms.internal.mlkit_vision_barcode.zzq;

public final class BarcodeFieldsAdapter implements b6.a_2 {
    private final zzq barcode;

    public BarcodeFieldsAdapter(zzq barcode) {
        this.barcode = barcode;
    }

    @Override // b6.a_2
    public final Rect a() {
        zzq source = this.barcode;
        // Without corner points there is no box, so null is returned instead of a Rect.
        if (source.i != null) {
            int minY = Integer.MAX_VALUE;
            int minX = Integer.MAX_VALUE;
            int maxX = Integer.MIN_VALUE;
            int maxY = Integer.MIN_VALUE;
            int index = 0;
            // Each point widens the running minimum and maximum: for (10,20), (50,5) and (30,40)
            // the result is Rect(10, 5, 50, 40) as left, top, right, bottom. An empty array leaves
            // the sentinels in place, giving Rect(MAX_VALUE, MAX_VALUE, MIN_VALUE, MIN_VALUE).
            while (true) {
                Point[] points = source.i;
                if (index >= points.length) {
                    break;
                }
                Point point = points[index];
                minX = Math.min(minX, point.x);
                maxX = Math.max(maxX, point.x);
                minY = Math.min(minY, point.y);
                maxY = Math.max(maxY, point.y);
                index++;
            }
            return new Rect(minX, minY, maxX, maxY);
        }
        return null;
    }

    @Override // b6.a_2
    public final Point[] d() {
        // Returns the barcode's own array, not a copy.
        return this.barcode.i;
    }

    @Override // b6.a_2
    public final int getFormat() {
        return this.barcode.e;
    }

    @Override // b6.a_2
    public final String b() {
        return this.barcode.f;
    }

    @Override // b6.a_2
    public final int c() {
        return this.barcode.h;
    }
}
