package crop.handles;

import android.graphics.Rect;

import edge.Edge;
import edge.EdgePair;
import geometry.Geometry;

/**
 * Base for each crop handle's drag behaviour. It holds the two edges a handle moves. Either edge
 * may be null: side handles fill one slot and the center handle fills neither.
 */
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

        // Builds the box as it would be if the dragged edges sat at the touch point. firstEdge is
        // matched against TOP and BOTTOM, and secondEdge against LEFT and RIGHT, so the
        // constructor order matters.
        float x1 = (secondEdge == Edge.LEFT) ? x : Edge.LEFT.position();
        float y1 = (firstEdge == Edge.TOP) ? y : Edge.TOP.position();
        float x2 = (secondEdge == Edge.RIGHT) ? x : Edge.RIGHT.position();
        float y2 = (firstEdge == Edge.BOTTOM) ? y : Edge.BOTTOM.position();

        return Geometry.boundingSpan(x1, y1, x2, y2);
    }

    // ############## Package-private Methods

    EdgePair getEdgePair()
    {
        return edgePair;
    }

    /**
     * When the touch would make the span exceed the target, the pair is swapped so the other edge
     * leads. The same EdgePair instance is mutated and returned on every call.
     */
    EdgePair pickEdgePair(float x, float y, float span) {
        if (edgeSpan(x, y) > span) {
            edgePair.first = secondEdge;
            edgePair.second = firstEdge;
        } else {
            edgePair.first = firstEdge;
            edgePair.second = secondEdge;
        }
        return edgePair;
    }

    void constrainEdges(float x, float y, Rect screenRect, float handleScreenMargin)
    {

        EdgePair pair = getEdgePair();
        Edge e1 = pair.first;
        Edge e2 = pair.second;
        // Null slots are skipped. The span passed to each edge here is always 1.
        if (e1 != null) {
            e1.applyDrag(x, y, screenRect, handleScreenMargin, 1);
        }
        if (e2 != null) {
            e2.applyDrag(x, y, screenRect, handleScreenMargin, 1);
        }

    }

    // ############## Abstract Methods
    abstract void applyDrag(float dragX,
                            float dragY,
                            float visibleRectSpan,
                            Rect screenRect,
                            float handleScreenMargin);
}
