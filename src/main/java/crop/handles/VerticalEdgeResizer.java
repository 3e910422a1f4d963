package crop.handles;

import android.graphics.Rect;

import edge.Edge;
import geometry.Geometry;

/**
 * Drags LEFT or RIGHT, then grows or shrinks TOP and BOTTOM by equal amounts around the box
 * center.
 */
class VerticalEdgeResizer extends ResizeStrategy {

    private Edge edge;

    VerticalEdgeResizer(Edge edge)
    {
        // The edge goes in the second slot, which is the one edgeSpan compares with LEFT and
        // RIGHT.
        super(null, edge);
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

        // spare is the height required for the new width minus the current height, and half goes
        // to each side. For example, a required height of 200 against a current 260 gives an
        // offset of -30: TOP moves down by 30 and BOTTOM up by 30.
        float spare = Geometry.centeredCrossSpan(
            Edge.LEFT.position(),
            Edge.RIGHT.position(),
            visibleRectSpan
        ) - (Edge.BOTTOM.position() - Edge.TOP.position());
        float offset = (spare) / 2;

        Edge.TOP.adjustPosition(Edge.TOP.position() - offset);
        Edge.BOTTOM.adjustPosition(Edge.BOTTOM.position() + offset);

        // A side is corrected only when the dragged edge is not blocked by it. After the
        // correction, the dragged edge is normalized to the span again.
        if (Edge.TOP.isOutOfBounds(screenRect, handleScreenMargin)
            && !edge.isBlockedBy(Edge.TOP, screenRect, visibleRectSpan))
        {
            Edge.BOTTOM.setPosition(-Edge.TOP.boundsValue(screenRect));
            edge.normalizeTo(visibleRectSpan);
        }

        if (Edge.BOTTOM.isOutOfBounds(screenRect, handleScreenMargin) &&
            !edge.isBlockedBy(Edge.BOTTOM, screenRect, visibleRectSpan))
        {
            Edge.TOP.setPosition(-Edge.BOTTOM.boundsValue(screenRect));
            edge.normalizeTo(visibleRectSpan);
        }

    }


}
