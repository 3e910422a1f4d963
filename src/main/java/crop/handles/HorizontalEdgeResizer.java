package crop.handles;

import android.graphics.Rect;

import edge.Edge;
import geometry.Geometry;

/**
 * Drags TOP or BOTTOM, then widens or narrows LEFT and RIGHT by equal amounts around the box
 * center.
 */
class HorizontalEdgeResizer extends ResizeStrategy {

    private Edge edge;

    HorizontalEdgeResizer(Edge edge)
    {
        // The edge goes in the first slot, which is the one edgeSpan compares with TOP and BOTTOM.
        super(edge, null);
        this.edge = edge;
    }

    @Override
    void applyDrag(float dragX,
                   float dragY,
                   float visibleRectSpan,
                   Rect screenRect,
                   float handleScreenMargin)
    {

        edge.applyDrag(dragX, dragY, screenRect, handleScreenMargin, visibleRectSpan);

        // spare is the width required for the new height minus the current width, and half goes to
        // each side. For example, a required width of 400 against a current 300 gives an offset of
        // 50: LEFT moves by -50 and RIGHT by +50.
        float spare = Geometry.centeredSpan(
            Edge.TOP.position(),
            Edge.BOTTOM.position(),
            visibleRectSpan
        ) - (Edge.RIGHT.position() - Edge.LEFT.position());
        float offset = (spare) / 2;

        Edge.LEFT.adjustPosition(Edge.LEFT.position() - offset);
        Edge.RIGHT.adjustPosition(Edge.RIGHT.position() + offset);

        // A side is corrected only when the dragged edge is not blocked by it. After the
        // correction, the dragged edge is normalized to the span again.
        if (Edge.LEFT.isOutOfBounds(screenRect, handleScreenMargin)
            && !edge.isBlockedBy(Edge.LEFT, screenRect, visibleRectSpan))
        {
            Edge.RIGHT.setPosition(-Edge.LEFT.boundsValue(screenRect));
            edge.normalizeTo(visibleRectSpan);
        }

        if (Edge.RIGHT.isOutOfBounds(screenRect, handleScreenMargin)
            && !edge.isBlockedBy(Edge.RIGHT, screenRect, visibleRectSpan))
        {
            Edge.LEFT.setPosition(-Edge.RIGHT.boundsValue(screenRect));
            edge.normalizeTo(visibleRectSpan);
        }

    }

}
