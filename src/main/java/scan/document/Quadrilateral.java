/*
 * Holds four named corner points and measures them. The area is the sum of two Heron triangles
 * split on the topLeft–bottomRight diagonal, and the perimeter is the four side lengths.
 * sortedCorners reorders the points by their positions alone, not by their field names.
 */
package scan.document;

import org.opencv.core.Point;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class Quadrilateral {
    Point topLeft;
    Point topRight;
    Point bottomRight;
    Point bottomLeft;

    Quadrilateral(Point topLeft, Point topRight, Point bottomRight, Point bottomLeft) {
        this.topLeft = topLeft;
        this.topRight = topRight;
        this.bottomRight = bottomRight;
        this.bottomLeft = bottomLeft;
    }

    // Area as the sum of the two triangles on either side of the topLeft-bottomRight diagonal
    double area() {
        // The split matches the true area when that diagonal lies inside the shape, as in a convex
        // quadrilateral. Corners (0,0), (10,0), (10,5), (0,5) give two triangles with sides 10, 5
        // and ≈11.18 of area 25 each, so 50.
        double diagonal = LineSegment.distance(topLeft, bottomRight);
        double side1 = LineSegment.distance(topLeft, topRight);
        double side2 = LineSegment.distance(topRight, bottomRight);
        double side3 = LineSegment.distance(bottomRight, bottomLeft);
        double side4 = LineSegment.distance(bottomLeft, topLeft);
        return triangleArea(side1, side2, diagonal) + triangleArea(side3, side4, diagonal);
    }

    // Sum of the four side lengths
    double perimeter() {
        return LineSegment.distance(topLeft, topRight) + LineSegment.distance(topRight, bottomRight)
                + LineSegment.distance(bottomRight, bottomLeft) + LineSegment.distance(bottomLeft, topLeft);
    }

    // Heron's formula
    double triangleArea(double d1, double d2, double d3) {
        double s = (d1 + d2 + d3) / 2.0;
        return Math.sqrt((s - d1) * s * (s - d2) * (s - d3));
    }

    /**
     * The result order is top-left, top-right, bottom-left, bottom-right, unlike the field order,
     * which ends with bottomRight and then bottomLeft.
     */
    public List<Point> sortedCorners() {
        List<Point> corners = new ArrayList<>();
        corners.add(topLeft);
        corners.add(topRight);
        corners.add(bottomRight);
        corners.add(bottomLeft);

        // The two smallest y values form the top pair and the rest the bottom pair, each then
        // ordered left to right. (100,10), (5,20), (110,200), (0,190) give (5,20), (100,10),
        // (0,190), (110,200).
        Collections.sort(corners, new Comparator<Point>() {
            @Override
            public int compare(Point o1, Point o2) {
                return Double.compare(o1.y, o2.y);
            }
        });
        List<Point> resultingCorners = new ArrayList<>();
        if (corners.get(0).x > corners.get(1).x) {
            resultingCorners.add(corners.get(1));
            resultingCorners.add(corners.get(0));
        } else {
            resultingCorners.add(corners.get(0));
            resultingCorners.add(corners.get(1));
        }
        if (corners.get(2).x > corners.get(3).x) {
            resultingCorners.add(corners.get(3));
            resultingCorners.add(corners.get(2));
        } else {
            resultingCorners.add(corners.get(2));
            resultingCorners.add(corners.get(3));
        }
        return resultingCorners;
    }
}
