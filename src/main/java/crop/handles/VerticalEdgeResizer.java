package crop.handles;

import android.graphics.Rect;

import com.edmodo.cropper.cropwindow.edge.Edge;
import com.edmodo.cropper.util.AspectRatioUtil;

class VerticalEdgeResizer extends ResizeStrategy {

    private Edge edge;

    VerticalEdgeResizer(Edge edge)
    {
        // Handles a drag on the left or right edge: that edge follows the pointer, TOP and BOTTOM
        // then change by equal amounts so the height suits the new width at visibleRectSpan, and a
        // side that passes the screen margin is snapped back.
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

        edge.adjustCoordinate(dragX, dragY, screenRect, handleScreenMargin, visibleRectSpan);

        float spare = AspectRatioUtil.calculateHeight(
            Edge.LEFT.getCoordinate(),
            Edge.RIGHT.getCoordinate(),
            visibleRectSpan
        ) - (Edge.BOTTOM.getCoordinate() - Edge.TOP.getCoordinate());
        // Spare is split evenly; e.g. a required height of 400 against a current height of 300
        // moves TOP 50 up and BOTTOM 50 down, while a negative spare shrinks the window.
        float offset = (spare) / 2;

        Edge.TOP.setCoordinate(Edge.TOP.getCoordinate() - offset);
        Edge.BOTTOM.setCoordinate(Edge.BOTTOM.getCoordinate() + offset);

        if (Edge.TOP.isOutsideMargin(screenRect, handleScreenMargin)
            && !edge.isNewRectangleOutOfBounds(Edge.TOP, screenRect, visibleRectSpan))
        {
            Edge.BOTTOM.offset(-Edge.TOP.snapToRect(screenRect));
            edge.adjustCoordinate(visibleRectSpan);
        }

        // This check runs after the TOP check rather than as an alternative, so it sees any shift
        // made there.
        if (Edge.BOTTOM.isOutsideMargin(screenRect, handleScreenMargin) &&
            !edge.isNewRectangleOutOfBounds(Edge.BOTTOM, screenRect, visibleRectSpan))
        {
            Edge.TOP.offset(-Edge.BOTTOM.snapToRect(screenRect));
            edge.adjustCoordinate(visibleRectSpan);
        }

    }


}
