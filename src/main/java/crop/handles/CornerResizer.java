/*
 * Resizes the crop window from a corner: one edge of the corner follows the pointer and the other
 * is recomputed from visibleRectSpan.
 */
package crop.handles;

import android.graphics.Rect;

import com.edmodo.cropper.cropwindow.edge.Edge;
import com.edmodo.cropper.cropwindow.edge.EdgePair;

class CornerResizer extends ResizeStrategy
{
    CornerResizer(Edge first, Edge second)
    {
        super(first, second);
    }

    @Override
    void applyDrag(float dragX,
                   float dragY,
                   float visibleRectSpan,
                   Rect screenRect,
                   float handleScreenMargin)
    {

        EdgePair pair = pickEdgePair(dragX, dragY, visibleRectSpan);
        Edge movingEdge = pair.primary;
        Edge masterEdge = pair.secondary;

        movingEdge.adjustCoordinate(dragX, dragY, screenRect, handleScreenMargin, visibleRectSpan);
        masterEdge.adjustCoordinate(visibleRectSpan);

        // If the recomputed edge crosses the margin, it is snapped to the screen and the
        // pointer-driven edge is recomputed from visibleRectSpan instead.
        if (masterEdge.isOutsideMargin(screenRect, handleScreenMargin)) {
           masterEdge.snapToRect(screenRect);
          movingEdge.adjustCoordinate(visibleRectSpan);
        }

    }
}
