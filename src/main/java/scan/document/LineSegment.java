/*
 * Models a 2D segment between OpenCV points and computes its midpoint, length, slope class and two
 * angles once, when it is built. fromArray, sortByX and sortByY order the endpoints so that start
 * is the left or top end, which mergeAlongX and mergeAlongY rely on. isSimilar tests whether two
 * segments lie close together at nearly the same angle. intersectWithinBounds turns an in-bounds
 * crossing into a SegmentPair with the horizontal segment first.
 */
package scan.document;

import org.opencv.core.Point;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class LineSegment {
    /**
     * The derived fields below are set only in the constructor, so reassigning start or end
     * afterwards leaves them stale.
     */
    Point start;
    Point end;
    Point middle;
    SlopeType slopeType;
    double length;
    double verticalAngle;
    double angle;

    public enum SlopeType {
        exactlyVertical,
        verticalish,
        exactlyHorizontal,
        horizontalish,
        other
    }

    LineSegment(Point start, Point end) {
        this.start = start;
        this.end = end;
        this.middle = new Point((start.x + end.x) / 2, (start.y + end.y) / 2);
        // slopeType must be set before getAngle and getVerticalAngle, which branch on it to avoid
        // dividing by a zero run or rise.
        this.slopeType = computeSlopeType();
        this.length = distance(start, end);
        this.angle = getAngle();
        this.verticalAngle = getVerticalAngle();
    }

    private SlopeType computeSlopeType() {
        // A zero-length segment matches here first and counts as exactly vertical.
        if (start.x == end.x) {
            return SlopeType.exactlyVertical;
        } else if (start.y == end.y) {
            return SlopeType.exactlyHorizontal;
        }
        double slope = Math.abs(end.y - start.y) / Math.abs(end.x - start.x);
        // tan(pi/8), about 0.414, splits at 22.5 degrees. dx=10 and dy=3 give a slope of 0.3, so
        // horizontalish. dx=3 and dy=10 give 1/slope of 0.3, so verticalish. dx=10 and dy=5 give
        // 0.5 and 2.0, so other.
        if (slope < Math.tan(Math.PI / 8.0)) {
            return SlopeType.horizontalish;
        } else if (1.0 / slope < Math.tan(Math.PI / 8.0)) {
            return SlopeType.verticalish;
        } else {
            return SlopeType.other;
        }
    }

    /**
     * Keeps the smaller-x start and larger-x end, assuming starts are left ends as fromArray and
     * sortByX make them; mergeAlongY does the same on y.
     */
    static LineSegment mergeAlongX(LineSegment s1, LineSegment s2) {
        Point minPoint = s1.start.x <= s2.start.x ? s1.start : s2.start;
        Point maxPoint = s1.end.x >= s2.end.x ? s1.end : s2.end;
        // Building through the constructor recomputes the middle, length, slope type and angles
        // for the merged ends.
        return new LineSegment(minPoint, maxPoint);
    }

    static LineSegment mergeAlongY(LineSegment s1, LineSegment s2) {
        Point minPoint = s1.start.y <= s2.start.y ? s1.start : s2.start;
        Point maxPoint = s1.end.y >= s2.end.y ? s1.end : s2.end;
        return new LineSegment(minPoint, maxPoint);
    }

    public static double distance(Point p1, Point p2) {
        // For (0,0) and (3,4) this gives 5.
        return Math.sqrt(Math.pow(Math.abs(p2.x - p1.x), 2.0) + Math.pow(Math.abs(p2.y - p1.y), 2.0));
    }

    private double distanceToPoint(Point point) {
        // Perpendicular distance from the point to the infinite line through start and end, as the
        // cross product divided by the length. For start (0,0), end (10,0) and point (5,3) it is
        // |10·(0−3) − (0−5)·0| / 10 = 3. A zero-length segment divides 0 by 0 and yields NaN.
        return Math.abs((end.x - start.x) * (start.y - point.y) - (start.x - point.x) * (end.y - start.y)) / Math.sqrt(Math.pow(end.x - start.x, 2.0) + Math.pow(end.y - start.y, 2.0));
    }

    public static ArrayList<LineSegment> sortByX(ArrayList<LineSegment> segments) {
        ArrayList<LineSegment> sortedSegments = new ArrayList<>();
        for (LineSegment segment : segments) {
            // Segments that already run left to right are reused as they are, and reversed ones
            // are replaced by a new flipped segment, so neither the input list nor its segments
            // change.
            LineSegment sorted = segment.start.x <= segment.end.x ? segment : new LineSegment(segment.end, segment.start);
            sortedSegments.add(sorted);
        }
        Collections.sort(sortedSegments, new Comparator<LineSegment>() {
            @Override
            public int compare(LineSegment o1, LineSegment o2) {
                // Casting the difference to int truncates it, so starts less than 1 apart compare
                // as equal and keep their input order, since Collections.sort is stable.
                return (int) (o1.start.x - o2.start.x);
            }
        });
        return sortedSegments;
    }

    public static ArrayList<LineSegment> sortByY(ArrayList<LineSegment> segments) {
        ArrayList<LineSegment> sortedSegments = new ArrayList<>();
        for (LineSegment segment : segments) {
            LineSegment sorted = segment.start.y <= segment.end.y ? segment : new LineSegment(segment.end, segment.start);
            sortedSegments.add(sorted);
        }
        Collections.sort(sortedSegments, new Comparator<LineSegment>() {
            @Override
            public int compare(LineSegment o1, LineSegment o2) {
                // The same truncation applies on y.
                return (int) (o1.start.y - o2.start.y);
            }
        });
        return sortedSegments;
    }

    static LineSegment fromArray(double[] arr) {
        Point start;
        Point end;
        // arr holds x1, y1, x2, y2, and the point with the smaller x becomes start, while equal x
        // keeps the given order. [50, 10, 5, 12] gives start (5,12) and end (50,10).
        if (arr[2] < arr[0]) {
            start = new Point(arr[2], arr[3]);
            end = new Point(arr[0], arr[1]);
        } else {
            start = new Point(arr[0], arr[1]);
            end = new Point(arr[2], arr[3]);
        }
        return new LineSegment(start, end);
    }

    double getAngle() {
        if (slopeType == SlopeType.exactlyHorizontal) {
            return 0.0;
        } else if (slopeType == SlopeType.exactlyVertical) {
            return Math.PI / 2.0;
        }
        // The exact-axis cases return above, so the run is never zero here. The result lies in
        // (−pi/2, pi/2): (0,0) to (10,2) gives atan(0.2) ≈ 0.197.
        return Math.atan(start.x <= end.x
                ? (end.y - start.y) / (end.x - start.x)
                : (start.y - end.y) / (start.x - end.x));
    }

    double getVerticalAngle() {
        if (slopeType == SlopeType.exactlyVertical) {
            return 0.0;
        } else if (slopeType == SlopeType.exactlyHorizontal) {
            return Math.PI / 2.0;
        }
        // Mirrors getAngle with x and y swapped, measuring from the vertical: (0,0) to (2,10)
        // gives atan(0.2) ≈ 0.197.
        return Math.atan(start.y <= end.y
                ? (end.x - start.x) / (end.y - start.y)
                : (start.x - end.x) / (start.y - end.y));
    }

    boolean isSimilar(LineSegment other) {
        try {
            // Only this segment's orientation chooses the angle test, with a limit of pi/16 (11.25
            // degrees), and a segment of type other skips both tests.
            if (isHorizontal() && angleDifference(other) > Math.PI / 16.0) {
                return false;
            } else if (isVertical() && verticalAngleDifference(other) > Math.PI / 16.0) {
                return false;
            }
            double dist1;
            double dist2;
            // When either segment is axis-aligned, the offset between matching ends is measured on
            // one axis: y when this one is horizontal, x otherwise.
            if (isExactAxis() || other.isExactAxis()) {
                if (isHorizontal()) {
                    dist1 = Math.abs(start.y - other.start.y);
                    dist2 = Math.abs(end.y - other.end.y);
                } else {
                    dist1 = Math.abs(start.x - other.start.x);
                    dist2 = Math.abs(end.x - other.end.x);
                }
            } else {
                dist1 = distanceToPoint(other.start);
                dist2 = distanceToPoint(other.end);
            }
            // One end within 50 units is enough. This (0,100)-(200,100) and other
            // (0,130)-(200,140) differ by atan(0.05) ≈ 0.05 rad with end offsets of 30 and 40, so
            // they count as similar.
            return Math.min(dist1, dist2) < 50;
        } catch (Exception e) {
            return false;
        }
    }

    Point intersect(LineSegment other) {
        double x1 = start.x;
        double x2 = end.x;
        double y1 = start.y;
        double y2 = end.y;
        double x3 = other.start.x;
        double x4 = other.end.x;
        double y3 = other.start.y;
        double y4 = other.end.y;

        // Intersection of the two infinite lines through the segments
        double d = (x1 - x2) * (y3 - y4) - (y1 - y2) * (x3 - x4);
        Point point = new Point();
        // For (0,10)-(100,10) and (50,0)-(50,100), d = 10000 and the point is (50,10). Parallel
        // lines make d zero, and the division then gives infinite or NaN coordinates rather than
        // an exception.
        point.x = ((x1 * y2 - y1 * x2) * (x3 - x4) - (x1 - x2) * (x3 * y4 - y3 * x4)) / d;
        point.y = ((x1 * y2 - y1 * x2) * (y3 - y4) - (y1 - y2) * (x3 * y4 - y3 * x4)) / d;
        return point;
    }

    double angleDifference(LineSegment other) {
        return Math.abs(this.angle - other.angle);
    }

    double verticalAngleDifference(LineSegment other) {
        return Math.abs(this.verticalAngle - other.verticalAngle);
    }

    SegmentPair intersectWithinBounds(LineSegment other, int maxX, int maxY) {
        Point intersection = this.intersect(other);
        // Infinite coordinates from parallel segments fall outside these bounds, so null is
        // returned.
        if (intersection.x < 0 || intersection.y < 0 || intersection.x > maxX || intersection.y > maxY) {
            return null;
        }
        // The horizontal segment goes first; when this one is not horizontal, other is placed
        // first whatever its slope.
        return isHorizontal() ? new SegmentPair(this, other, intersection) : new SegmentPair(other, this, intersection);
    }

    boolean isExactAxis() {
        return slopeType == SlopeType.exactlyHorizontal || slopeType == SlopeType.exactlyVertical;
    }

    boolean isHorizontal() {
        return slopeType == SlopeType.exactlyHorizontal || slopeType == SlopeType.horizontalish;
    }

    boolean isVertical() {
        return slopeType == SlopeType.exactlyVertical || slopeType == SlopeType.verticalish;
    }
}
