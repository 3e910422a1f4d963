/*
 * Wraps a b6.a_2 result and keeps its rectangle and point array for later reads; when both the
 * value and the matrix are non-null, each is passed with the matrix to e6.b_2 first. The getters
 * read from the wrapped object.
 */
package barcode;

import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;

import k2.i_2;

public class ScanResult
{
    private final b6.a_2 barcode;
    private final Rect bounds;
    private final Point[] points;

    public ScanResult(b6.a_2 barcode, Matrix matrix)
    {
        this.barcode = i_2.j(barcode);
        Rect r = barcode.a();
        if(r != null && matrix != null)
        {
            e6.b_2.c(r, matrix);
        }
        bounds = r;
        Point p[] = barcode.d();
        if(p != null && matrix != null)
        {
            e6.b_2.b(p, matrix);
        }
        points = p;
    }

    public int getFormat()
    {
        int j = barcode.getFormat();
        switch(j)
        {
        case 0:
            return -1;

        default:
            // Zero and any code above 4096 become -1, while other codes pass through unchanged,
            // including negative ones. Example: 4096 stays 4096, and 8192 gives -1.
            return j > 4096 ? -1 : j;
        }
    }

    public String getText()
    {
        return barcode.b();
    }

    public int getVersion()
    {
        return barcode.c();
    }
}
