/*
 * Finds a four-sided outline in a bitmap and returns it perspective-corrected. detectDocument
 * blurs a grey copy, finds Canny edges, dilates them and draws the outer contours white on black.
 * cropDocument runs probabilistic Hough on that drawing and splits the segments into horizontal
 * and vertical groups. It merges near-duplicates, drops segments near the border, and pairs each
 * long horizontal with the long verticals it crosses. Two horizontals crossing the same two
 * verticals form a quad. The largest-perimeter quad is warped to a fixed aspect ratio; otherwise
 * null is returned.
 */
package scan.document;

import android.graphics.Bitmap;
import android.util.Log;
import android.util.Pair;

import java.util.ArrayList;
import java.util.List;

import auth.CardConfig;
import org.opencv.android.OpenCVLoader;
import org.opencv.android.Utils;
import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.MatOfPoint2f;
import org.opencv.core.Point;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

public class DocumentDetector {

    // OpenCV Initialisation
    static {
        // Runs once when the class loads. A failure is only logged, so the class still loads and
        // its OpenCV calls are still made.
        if(!OpenCVLoader.initDebug()) {
            Log.e("OpenCv", "Unable to load OpenCV");
        } else {
            Log.d("OpenCv", "OpenCV loaded");
        }
    }

    /**
     * Output height is output width divided by this: 1000 px wide gives 630 px high.
     */
    double aspectRatio = 1.586;
    CardConfig cardConfig;

    public DocumentDetector(CardConfig cardConfig) {
        this.cardConfig = cardConfig;
    }

    /**
     * Converts the passed Mat to grey in place, overwriting the caller's Mat. Returns the warped
     * crop, or null when no quad is found or any step throws.
     */
    private Bitmap cropDocument(Bitmap original, Mat greyscaleWithBorders, int HTresh, int HminLineLen, int HmaxLineGap, DetectorConfig detectorConfig) {
        try {

            Mat lines = new Mat();
            Imgproc.cvtColor(greyscaleWithBorders, greyscaleWithBorders, Imgproc.COLOR_RGB2GRAY);
            // Resolution is 1 pixel and 1 degree. HTresh is the vote count, HminLineLen the
            // shortest segment kept and HmaxLineGap the widest gap bridged; each result row holds
            // x1, y1, x2, y2.
            Imgproc.HoughLinesP(greyscaleWithBorders, lines, 1.0f, Math.PI/180, HTresh, HminLineLen, HmaxLineGap);
            ArrayList<LineSegment> horizont = new ArrayList();
            ArrayList<LineSegment> verticals = new ArrayList();

            for (int i = 0; i < lines.rows(); i++) {
                double[] coords = lines.get(i, 0);
                LineSegment line = LineSegment.fromArray(coords);
                // Segments of any slope type other than these four are dropped.
                switch (line.slopeType) {
                    case verticalish:
                    case exactlyVertical:
                        verticals.add(line);
                        break;
                    case horizontalish:
                    case exactlyHorizontal:
                        horizont.add(line);
                        break;
                }
            }

            // Merging runs before the margin filter, so the margin test applies to the merged
            // endpoints.
            verticals = mergeVertical(verticals);
            horizont = mergeHorizontal(horizont);

            verticals = keepInsideMargins(verticals, original.getWidth(), original.getHeight(), detectorConfig);
            horizont = keepInsideMargins(horizont, original.getWidth(), original.getHeight(), detectorConfig);
            
            // Only long horizontals that cross at least two usable verticals appear here.
            ArrayList<Pair<LineSegment, ArrayList<Pair<SegmentPair, SegmentPair>>>> pairs = buildLinePairs(horizont, verticals, original.getWidth(), original.getHeight(), detectorConfig);
            ArrayList<Quadrilateral> quads = findQuads(pairs);
            lines.release();
            
            Mat debugMat = new Mat();
            Utils.bitmapToMat(original, debugMat);
            debugMat.setTo(new Scalar(0.0d, 0.0d, 0.0d, 255.0d));
            debugMat.release();

            Quadrilateral largest = null;
            double size = 0.0;

            // Keeps the quad with the greatest perimeter; on a tie the earlier one stays because
            // the test is strictly greater.
            for (Quadrilateral quad : quads) {
                if (largest == null) {
                    largest = quad;
                    size = quad.perimeter();
                } else {
                    double newSize = quad.perimeter();
                    if (newSize > size) {
                        largest = quad;
                        size = newSize;
                    }
                }
            }

            if (largest != null) {
                // The warp samples the original colour image, not the edge drawing.
                Mat imageMat = new Mat();
                Utils.bitmapToMat(original, imageMat);
                Bitmap result = warpQuad(imageMat, largest);
                imageMat.release();
                return result;
            } else {
                return null;
            }

        } catch (Exception e) {
            Log.w("ANALYSE", String.format("HOUGH Exception:%s", e.getLocalizedMessage()));
        }

        return null;
    }

    /**
     * Rejects a segment when either endpoint lies closer than margin to any edge. The tests are
     * strict, so with margin 25 and maxX 975, x = 24.9 is dropped while x = 25 and x = 975 are
     * kept.
     */
    ArrayList<LineSegment> keepInsideMargins(ArrayList<LineSegment> lines, int width, int height, DetectorConfig config) {
        ArrayList<LineSegment> inside = new ArrayList();

        for (LineSegment line : lines) {
            if( line.start.x < config.margin || line.end.x < config.margin ) {
                continue;
            }

            if( line.start.y < config.margin || line.end.y < config.margin ) {
                continue;
            }

            if( line.start.x > config.maxX || line.end.x > config.maxX ) {
                continue;
            }

            if( line.start.y > config.maxY || line.end.y > config.maxY ) {
                continue;
            }

            inside.add(line);
        }

        return inside;
    }

    /**
     * Width is the longer of the top and bottom edges, truncated and capped at 1000, and height
     * follows from aspectRatio. Top 820.7 and bottom 790 give 820×517; a 1400-long edge gives
     * 1000×630.
     */
    Bitmap warpQuad(Mat original, Quadrilateral quad) {
        double topLength = LineSegment.distance(quad.topLeft, quad.topRight);
        double bottomLength = LineSegment.distance(quad.bottomRight, quad.bottomLeft);
        double length = topLength > bottomLength ? topLength : bottomLength;
        //compute height from fixed aspect ratio
        length = (int)length > 1000 ? 1000 : (int)length;
        int outWidth = (int)length;
        int outHeight = (int)((length) / aspectRatio);

        MatOfPoint2f inputQuadMat = new MatOfPoint2f();
        // sortedCorners must list corners in the same order as outputPoints below (top-left,
        // top-right, bottom-left, bottom-right), or the warp twists the image.
        inputQuadMat.fromList(quad.sortedCorners());

        MatOfPoint2f outputQuadMat = new MatOfPoint2f();
        List<Point> outputPoints = new ArrayList<>();
        outputPoints.add(new Point(0, 0));
        outputPoints.add(new Point(outWidth, 0));
        outputPoints.add(new Point(0, outHeight));
        outputPoints.add(new Point(outWidth, outHeight));
        outputQuadMat.fromList(outputPoints);

        Mat warpMatrix = Imgproc.getPerspectiveTransform(inputQuadMat,outputQuadMat);

        Mat warped = new Mat();
        Imgproc.warpPerspective(original, warped, warpMatrix,new Size(outWidth, outHeight));
        Mat output = warped.submat(new Rect(0,0,outWidth, outHeight));

        // Utils.matToBitmap needs a bitmap of exactly the Mat's size, which outWidth and outHeight
        // match.
        Bitmap result = Bitmap.createBitmap(outWidth, outHeight, Bitmap.Config.ARGB_8888, false);
        Utils.matToBitmap(output, result);
        // Mats hold native memory and are released here; the returned bitmap is separate and
        // survives.
        inputQuadMat.release();
        outputQuadMat.release();
        warpMatrix.release();
        output.release();
        warped.release();

        return result;
    }

    /**
     * For each horizontal longer than minLength, collects the long verticals it crosses, then
     * lists every unordered pair of them. Three crossings a, b, c yield (a,b), (a,c) and (b,c).
     */
    ArrayList<Pair<LineSegment, ArrayList<Pair<SegmentPair, SegmentPair>>>> buildLinePairs(ArrayList<LineSegment> horizont, ArrayList<LineSegment> verticals, int width, int height, DetectorConfig config) {
        ArrayList<Pair<LineSegment, ArrayList<Pair<SegmentPair, SegmentPair>>>> ret = new ArrayList();
        for (LineSegment h : horizont) {
            if (h.length > config.minLength) {
                //now find all the segment pairs for this segment
                ArrayList<SegmentPair> pairs = new ArrayList();
                for (LineSegment v : verticals) {
                    if( v.length > config.minLength ) {
                        SegmentPair found = h.intersectWithinBounds(v, width, height);
                        // A crossing counts only if one was found within bounds, the angle
                        // difference is under π/10 (18 degrees) and isMidSegment is false at
                        // config.tolerance.
                        if (found != null && found.angleDiff < Math.PI/10 && !found.isMidSegment(config.tolerance)) {
                            pairs.add(found);
                        }
                    }
                }
                ArrayList<Pair<SegmentPair, SegmentPair>> linepairs = new ArrayList();
                if (pairs.size() > 1) {
                    for (int start = 0; start < pairs.size() - 1; start++) {
                        for (int inside = start + 1; inside < pairs.size(); inside++) {
                            Pair<SegmentPair, SegmentPair> pair = new Pair(pairs.get(start), pairs.get(inside));
                            linepairs.add(pair);
                        }
                    }
                    ret.add(new Pair(h, linepairs));
                }
            }
        }
        return ret;
    }

    /**
     * Works on a mutable copy and returns null if Bitmap.copy fails. The pipeline is grey, a 5×5
     * Gaussian blur with sigma 1, Canny 32/200 with a 3×3 aperture and L1 gradient, dilation, and
     * outer contours.
     */
    public Bitmap detectDocument(Bitmap original, DetectorConfig detectorConfig) {
        Bitmap mutableBitmap = original.copy(original.getConfig(), true);

        if (mutableBitmap != null) {
            int lowThreshold = 32;
            int highThreshold = 200;
            int kernel_size = 3;

            Mat imageMat = new Mat();
            Utils.bitmapToMat(mutableBitmap, imageMat);

            Mat greyscale = new Mat();
            Mat noise = new Mat();

            Imgproc.cvtColor(imageMat, greyscale, Imgproc.COLOR_RGB2GRAY);
            Imgproc.GaussianBlur(greyscale, noise, new Size(5,5), 1.0d);

            Mat edgeDetection = new Mat();
            boolean useL2gradient = false;

            Imgproc.Canny(noise, edgeDetection, lowThreshold, highThreshold, kernel_size, useL2gradient);

            // An empty kernel Mat makes OpenCV use a 3×3 rectangle; two iterations thicken the
            // edges so small breaks join.
            Imgproc.dilate(edgeDetection, edgeDetection, new Mat(), new Point(-1, 1), 2);

            ArrayList<MatOfPoint> contours = new ArrayList();
            Mat hierarchy = new Mat();
            // RETR_EXTERNAL drops contours nested inside another contour; CHAIN_APPROX_SIMPLE
            // keeps only the end points of straight runs.
            Imgproc.findContours(edgeDetection, contours, hierarchy, Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE);

            Mat mask = new Mat();
            Utils.bitmapToMat(original, mask);
            //draw them green
            Imgproc.drawContours(mask, contours, -1, new Scalar(0.0, 255.0, 0.0, 255.0), 3);

            Mat contourMaskBlackBG = new Mat();
            Utils.bitmapToMat(original, contourMaskBlackBG);
            // The Hough step sees only these 3-pixel white outlines, not the raw edges.
            contourMaskBlackBG.setTo(new Scalar(0.0d, 0.0d, 0.0d, 255.0d));
            //draw them white on black background
            Imgproc.drawContours(contourMaskBlackBG, contours, -1, new Scalar(255.0, 255.0, 255.0, 255.0), 3);

            int HTresh = 50;
            int HminLineLen = 50;
            int HmaxLineGap = 10;
         
            // cropDocument overwrites contourMaskBlackBG with a grey version, and it is released
            // right after.
            Bitmap cropped = cropDocument(original, contourMaskBlackBG, HTresh, HminLineLen, HmaxLineGap, detectorConfig);

            imageMat.release();
            greyscale.release();
            noise.release();
            edgeDetection.release();
            hierarchy.release();
            mask.release();
            contourMaskBlackBG.release();
            for (MatOfPoint contour : contours) {
                contour.release();
            }
            // Only the copy is recycled; original stays with the caller.
            mutableBitmap.recycle();

            return cropped;
        }

        return null;
    }

    /**
     * Two horizontals form a quad when a vertical pair of each refers to the same two vertical
     * segments, compared by reference in either order. For example, H0 meets V1 and V2, and a
     * later H1 meets V2 and V1: the swapped test matches. With fewer than two horizontals the
     * result is empty.
     */
    ArrayList<Quadrilateral> findQuads(ArrayList<Pair<LineSegment, ArrayList<Pair<SegmentPair, SegmentPair>>>> linePairs) {
        //some rules:
        //linepairs belong together in a quad IF they share the same two verticals
        ArrayList<Quadrilateral> ret = new ArrayList();
        ArrayList<ArrayList<Pair<SegmentPair, SegmentPair>>> containings = new ArrayList<ArrayList<Pair<SegmentPair, SegmentPair>>>();
        if (linePairs.size() > 1) {
            for (int pair1 = 0; pair1 < linePairs.size() - 1; pair1++) {
                Pair<LineSegment, ArrayList<Pair<SegmentPair, SegmentPair>>> pair = linePairs.get(pair1);
                for( Pair<SegmentPair, SegmentPair> secondPair : pair.second ) {
                    //find all in higher indices
                    for (int inside = pair1 + 1; inside < linePairs.size(); inside++) {
                        Pair<LineSegment, ArrayList<Pair<SegmentPair, SegmentPair>>> pair2 = linePairs.get(inside);
                        for( Pair<SegmentPair, SegmentPair> secondPair2 : pair2.second ) {
                            if ((secondPair.first.second == secondPair2.first.second && secondPair.second.second == secondPair2.second.second) ||
                                (secondPair.first.second == secondPair2.second.second && secondPair.second.second == secondPair2.first.second ))
                            {
                                //quad found!
                                Quadrilateral quad = new Quadrilateral(secondPair.first.point, secondPair.second.point, secondPair2.second.point, secondPair2.first.point);
                                ret.add(quad);
                                // break ends only the scan of this later horizontal's pairs; the
                                // search goes on with the next later horizontal.
                                break;
                            }
                        }
                    }
                }   
            }
        }

        return ret;
    }

    /**
     * Greedy grouping after sorting by x. Each round merges every later line similar to the
     * growing first line and defers the rest. Sorted A, B, C with B similar to A: round one emits
     * AB, round two emits C. Deferred lines are never compared with emitted ones, so similar
     * outputs can remain.
     */
    ArrayList<LineSegment> mergeHorizontal(ArrayList<LineSegment> horizont) {
        horizont = LineSegment.sortByX(horizont);
        ArrayList<LineSegment> ret = new ArrayList<>();
        
        while(horizont.size() > 0) {
            ArrayList<LineSegment> rest = new ArrayList<LineSegment>();
            LineSegment line = horizont.get(0);

            if (horizont.size() > 1) {
                //yes, I take the FIRST line
                for (LineSegment second : horizont.subList(1, horizont.size())) {
                    if (line.isSimilar(second)) {
                        line = LineSegment.mergeAlongX(line, second);
                    } else {
                        rest.add(second);
                    }
                }
                ret.add(line);
            } else {
                ret.add(line);
                break;
            }

            horizont = rest;
        }

        return ret;
    }

    /**
     * Same procedure as mergeHorizontal, but in y order and joining with mergeAlongY.
     */
    ArrayList<LineSegment> mergeVertical(ArrayList<LineSegment> verticals) {
        verticals = LineSegment.sortByY(verticals);
        ArrayList<LineSegment> ret = new ArrayList();
        while(verticals.size() > 0) {
            ArrayList<LineSegment> rest = new ArrayList();
            LineSegment line = verticals.get(0);
            // A single remaining line is emitted without comparison and ends the loop.
            if( verticals.size() > 1 ) {
                for (LineSegment second : verticals.subList(1, verticals.size())) {
                    if (line.isSimilar(second)) {
                        line = LineSegment.mergeAlongY(line, second);
                    } else {
                        rest.add(second);
                    }
                }
                ret.add(line);
            } else {
                ret.add(line);
                break;
            }
            verticals = rest;
        }

        return ret;
    }

}
