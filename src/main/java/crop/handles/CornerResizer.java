package crop.handles;

import android.graphics.Rect;

import edge.Edge;
import edge.EdgePair;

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

        // pickEdgePair decides which edge follows the touch and which is derived from the span.
        EdgePair pair = pickEdgePair(dragX, dragY, visibleRectSpan);
        Edge movingEdge = pair.first;
        Edge masterEdge = pair.second;

        movingEdge.applyDrag(dragX, dragY, screenRect, handleScreenMargin, visibleRectSpan);
        // The master edge is normalized only after the moving edge is placed. Swapping these calls
        // changes which edge wins.
        masterEdge.normalizeTo(visibleRectSpan);

        if (masterEdge.isOutOfBounds(screenRect, handleScreenMargin)) {
           masterEdge.boundsValue(screenRect);
          movingEdge.normalizeTo(visibleRectSpan);
        }

    }
}
