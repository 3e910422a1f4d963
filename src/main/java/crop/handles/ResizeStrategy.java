/*
 * Base for the drag handlers: it holds the one or two edges a handle drives in a single EdgePair
 * that pickEdgePair rewrites in place on each call and constrainEdges later reads. Subclasses
 * implement applyDrag and may override constrainEdges.
 */
package crop.handles;

import android.graphics.Rect;

import com.edmodo.cropper.cropwindow.edge.Edge;
import com.edmodo.cropper.cropwindow.edge.EdgePair;
import com.edmodo.cropper.util.AspectRatioUtil;

abstract class ResizeStrategy {
    private EdgePair edgePair;
    private Edge firstEdge;
    private Edge secondEdge;

    // ############# Constructor

    ResizeStrategy(Edge first, Edge second)
    {

        this.firstEdge = first;
        this.secondEdge = second;
        this.edgePair = new EdgePair(first, second);
    }

    // ############## Private Methods

    private float edgeSpan(float x, float y) {

        // The handle's own edges take the pointer position and the rest keep their current
        // coordinates; e.g. for TOP_LEFT with x 50 and y 100, the ratio is taken over 50, 100,
        // RIGHT and BOTTOM.
        float x1 = (secondEdge == Edge.LEFT) ? x : Edge.LEFT.getCoordinate();
        float y1 = (firstEdge == Edge.TOP) ? y : Edge.TOP.getCoordinate();
        float x2 = (secondEdge == Edge.RIGHT) ? x : Edge.RIGHT.getCoordinate();
        float y2 = (firstEdge == Edge.BOTTOM) ? y : Edge.BOTTOM.getCoordinate();

        return AspectRatioUtil.calculateAspectRatio(x1, y1, x2, y2);
    }

    // ############## Package-private Methods

    EdgePair getEdgePair()
    {
        return edgePair;
    }

    EdgePair pickEdgePair(float x, float y, float span) {
        // When the pointer-based ratio exceeds span, the second edge becomes primary, otherwise
        // the first; for a corner this decides whether its left/right or top/bottom edge follows
        // the pointer.
        if (edgeSpan(x, y) > span) {
            edgePair.primary = secondEdge;
            edgePair.secondary = firstEdge;
        } else {
            edgePair.primary = firstEdge;
            edgePair.secondary = secondEdge;
        }
        return edgePair;
    }

    void constrainEdges(float x, float y, Rect screenRect, float handleScreenMargin)
    {

        EdgePair pair = getEdgePair();
        Edge e1 = pair.primary;
        Edge e2 = pair.secondary;
        // These checks guard against null edges that edge and center handles may leave in the
        // pair; each present edge is adjusted with a ratio of 1.
        if (e1 != null) {
            e1.adjustCoordinate(x, y, screenRect, handleScreenMargin, 1);
        }
        if (e2 != null) {
            e2.adjustCoordinate(x, y, screenRect, handleScreenMargin, 1);
        }

    }

    // ############## Abstract Methods
    abstract void applyDrag(float dragX,
                            float dragY,
                            float visibleRectSpan,
                            Rect screenRect,
                            float handleScreenMargin);
}
