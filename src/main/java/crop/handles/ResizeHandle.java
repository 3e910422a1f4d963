/*
 * Maps each crop-window handle to the strategy that applies a drag to the shared Edge coordinates,
 * and forwards both drag and constraint calls to it.
 */
package crop.handles;

import android.graphics.Rect;

import com.edmodo.cropper.cropwindow.edge.Edge;

public enum ResizeHandle {
    /**
     * Corners pass the top or bottom edge first and the left or right edge second, which is the
     * order edgeSpan expects when it substitutes pointer y and x.
     */
    TOP_LEFT(new CornerResizer(Edge.TOP, Edge.LEFT)),
    TOP_RIGHT(new CornerResizer(Edge.TOP, Edge.RIGHT)),
    BOTTOM_LEFT(new CornerResizer(Edge.BOTTOM, Edge.LEFT)),
    BOTTOM_RIGHT(new CornerResizer(Edge.BOTTOM, Edge.RIGHT)),
    LEFT(new VerticalEdgeResizer(Edge.LEFT)),
    TOP(new HorizontalEdgeResizer(Edge.TOP)),
    RIGHT(new VerticalEdgeResizer(Edge.RIGHT)),
    BOTTOM(new HorizontalEdgeResizer(Edge.BOTTOM)),
    CENTER(new CenterResizer());
    /**
     * Each constant keeps one instance for the life of the enum, so a corner's edge pair carries
     * over between drags.
     */
    private ResizeStrategy strategy;

    private ResizeHandle(ResizeStrategy strategy) {
        this.strategy = strategy;
    }

    public void applyDrag(float dragX,
                          float dragY,
                          float visibleRectSpan,
                          Rect screenRect,
                          float handleScreenMargin) {
        strategy.applyDrag(dragX, dragY, visibleRectSpan, screenRect, handleScreenMargin);
    }

    public void constrainEdges(float x, float y, Rect screenRect, float handleScreenMargin) {
        strategy.constrainEdges(x, y, screenRect, handleScreenMargin);
    }

}
