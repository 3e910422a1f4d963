/*
 * Records a crossing of two segments, as built by LineSegment.intersectWithinBounds with the
 * horizontal one first, and scores how close the pair is to a right angle. Equality and hashing
 * use only the crossing point, so a hash set keeps one pair per point.
 */
package scan.document;

import org.opencv.core.Point;

public class SegmentPair {
    Point point;
    LineSegment first;
    LineSegment second;
    double angleSum;
    double angleDiff;

    SegmentPair(LineSegment first, LineSegment second, Point point) {
        this.first = first;
        this.second = second;
        this.point = point;
        // verticalAngle is about pi/2 for a horizontal line and 0 for a vertical one, so a perfect
        // corner sums to pi/2 with angleDiff 0. Vertical angles of 1.40 and 0.05 sum to 1.45,
        // giving angleDiff ≈ 0.12.
        this.angleSum = Math.abs(first.verticalAngle) + Math.abs(second.verticalAngle);
        double idealSum = Math.PI / 2.0;
        this.angleDiff = Math.abs(idealSum - this.angleSum);
    }

    boolean isMidSegment(double maxDistance) {
        boolean isNearFirstX = Math.abs(first.start.x - point.x) < maxDistance || Math.abs(first.end.x - point.x) < maxDistance;
        boolean withinFirstX = (first.start.x < first.end.x) ? first.start.x < point.x && point.x < first.end.x : first.end.x < point.x && point.x < first.start.x;
        boolean isNearSecondY = Math.abs(second.start.y - point.y) < maxDistance || Math.abs(second.end.y - point.y) < maxDistance;
        boolean withinSecondY = (second.start.y < second.end.y) ? second.start.y < point.y && point.y < second.end.y : second.end.y < point.y && point.y < second.start.y;
        // True when the crossing is strictly inside first's x-span yet at least maxDistance from
        // both its ends, or the same holds for second on y, which marks a T-junction rather than a
        // corner. First spanning x 0 to 200, with point.x 100 and maxDistance 20, gives true.
        return (withinFirstX && !isNearFirstX) || (withinSecondY && !isNearSecondY);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        SegmentPair that = (SegmentPair) o;

        return point.x == that.point.x && point.y == that.point.y;
    }

    @Override
    public int hashCode() {
        // Adding 0.0 turns -0.0 into 0.0, so the hash agrees with the == comparison in equals.
        long x = Double.doubleToLongBits(point.x + 0.0);
        long y = Double.doubleToLongBits(point.y + 0.0);
        return 31 * (int) (x ^ (x >>> 32)) + (int) (y ^ (y >>> 32));
    }
}
