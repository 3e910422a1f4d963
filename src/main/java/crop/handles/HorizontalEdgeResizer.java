/*
 * Handles a drag on the top or bottom edge: that edge follows the pointer, LEFT and RIGHT then
 * change by equal amounts so the width suits the new height at visibleRectSpan, and a side that
 * passes the screen margin is snapped back.
 */
package crop.handles;

import android.graphics.Rect;

import com.edmodo.cropper.cropwindow.edge.Edge;
import com.edmodo.cropper.util.AspectRatioUtil;

class HorizontalEdgeResizer extends ResizeStrategy {

    private Edge edge;

    HorizontalEdgeResizer(Edge edge)
    {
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

        edge.adjustCoordinate(dragX, dragY, screenRect, handleScreenMargin, visibleRectSpan);

        float spare = AspectRatioUtil.calculateWidth(
            Edge.TOP.getCoordinate(),
            Edge.BOTTOM.getCoordinate(),
            visibleRectSpan
        ) - (Edge.RIGHT.getCoordinate() - Edge.LEFT.getCoordinate());
        // Spare is split evenly; e.g. a required width of 400 against a current width of 300 moves
        // LEFT 50 left and RIGHT 50 right, while a negative spare narrows the window.
        float offset = (spare) / 2;

        Edge.LEFT.setCoordinate(Edge.LEFT.getCoordinate() - offset);
        Edge.RIGHT.setCoordinate(Edge.RIGHT.getCoordinate() + offset);

        if (Edge.LEFT.isOutsideMargin(screenRect, handleScreenMargin)
            && !edge.isNewRectangleOutOfBounds(Edge.LEFT, screenRect, visibleRectSpan))
        {
            Edge.RIGHT.offset(-Edge.LEFT.snapToRect(screenRect));
            edge.adjustCoordinate(visibleRectSpan);
        }

        // This check runs after the LEFT check rather than as an alternative, so it sees any shift
        // made there.
        if (Edge.RIGHT.isOutsideMargin(screenRect, handleScreenMargin)
            && !edge.isNewRectangleOutOfBounds(Edge.RIGHT, screenRect, visibleRectSpan))
        {
            Edge.LEFT.offset(-Edge.RIGHT.snapToRect(screenRect));
            edge.adjustCoordinate(visibleRectSpan);
        }

    }

}
