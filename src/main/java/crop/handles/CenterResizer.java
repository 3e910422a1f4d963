/*
 * Moves the whole crop window without resizing it: all four shared Edge coordinates shift so the
 * window's center lands on the drag point, then each axis is pulled back toward the screen
 * rectangle. It is built with no edges and never uses the span.
 */
package crop.handles;

import android.graphics.Rect;

import com.edmodo.cropper.cropwindow.edge.Edge;

class CenterResizer extends ResizeStrategy
{
    CenterResizer() {
        super(null, null);
    }

    @Override
    void applyDrag(float dragX,
                   float dragY,
                   float visibleRectSpan,
                   Rect screenRect,
                   float handleScreenMargin)
    {
        constrainEdges(dragX, dragY, screenRect, handleScreenMargin);
    }

    @Override
    void constrainEdges(float x, float y, Rect screenRect, float handleScreenMargin) {

        // This is the offset from the current center to the pointer; e.g. LEFT 100, RIGHT 300 and
        // x 250 give a center of 200 and offsetX 50, so both sides move right by 50.
        float offsetX = x - (Edge.LEFT.getCoordinate() + Edge.RIGHT.getCoordinate()) / 2;
        float offsetY = y - (Edge.TOP.getCoordinate() + Edge.BOTTOM.getCoordinate()) / 2;

        Edge.LEFT.offset(offsetX);
        Edge.TOP.offset(offsetY);
        Edge.RIGHT.offset(offsetX);
        Edge.BOTTOM.offset(offsetY);
        // The else-if means only one side per axis is corrected, and the opposite edge is moved by
        // the value snapToRect returns.
        if (Edge.LEFT.isOutsideMargin(screenRect, handleScreenMargin)) {
            Edge.RIGHT.offset(Edge.LEFT.snapToRect(screenRect));
        } else if (Edge.RIGHT.isOutsideMargin(screenRect, handleScreenMargin)) {
            Edge.LEFT.offset(Edge.RIGHT.snapToRect(screenRect));
        }
        if (Edge.TOP.isOutsideMargin(screenRect, handleScreenMargin)) {
            Edge.BOTTOM.offset(Edge.TOP.snapToRect(screenRect));
        } else if (Edge.BOTTOM.isOutsideMargin(screenRect, handleScreenMargin)) {
            Edge.TOP.offset(Edge.BOTTOM.snapToRect(screenRect));
        }
    }
}
