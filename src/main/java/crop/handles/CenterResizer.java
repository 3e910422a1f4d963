package crop.handles;

import android.graphics.Rect;

import edge.Edge;

/**
 * Moves the whole crop box. It is built with no edges, so it overrides constrainEdges instead of
 * using the edge pair.
 */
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

        // The offset is the touch point minus the current center. For example, LEFT 100, RIGHT 300
        // and x 250 give an offset of 50.
        float offsetX = x - (Edge.LEFT.position() + Edge.RIGHT.position()) / 2;
        float offsetY = y - (Edge.TOP.position() + Edge.BOTTOM.position()) / 2;

        Edge.LEFT.setPosition(offsetX);
        Edge.TOP.setPosition(offsetY);
        Edge.RIGHT.setPosition(offsetX);
        Edge.BOTTOM.setPosition(offsetY);
        // Only one side per axis is corrected. If LEFT is out of bounds, the RIGHT check is
        // skipped.
        if (Edge.LEFT.isOutOfBounds(screenRect, handleScreenMargin)) {
            Edge.RIGHT.setPosition(Edge.LEFT.boundsValue(screenRect));
        } else if (Edge.RIGHT.isOutOfBounds(screenRect, handleScreenMargin)) {
            Edge.LEFT.setPosition(Edge.RIGHT.boundsValue(screenRect));
        }
        if (Edge.TOP.isOutOfBounds(screenRect, handleScreenMargin)) {
            Edge.BOTTOM.setPosition(Edge.TOP.boundsValue(screenRect));
        } else if (Edge.BOTTOM.isOutOfBounds(screenRect, handleScreenMargin)) {
            Edge.TOP.setPosition(Edge.BOTTOM.boundsValue(screenRect));
        }
    }
}
