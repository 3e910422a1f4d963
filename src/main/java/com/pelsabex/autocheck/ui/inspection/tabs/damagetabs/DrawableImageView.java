/*
 * An ImageView that lets the user draw freehand strokes over its picture and later flattens them
 * into a copy of a base bitmap. While drawingEnabled is set, touches are gathered as lists of
 * view-coordinate points, one list per press. draw paints these as joined line segments over the
 * normal image, and getCompleteDrawing maps the same points into bitmap coordinates before drawing
 * them onto a copy of baseBitmap. The caller must set baseBitmap before getCompleteDrawing, which
 * replaces it with the flattened copy while keeping the strokes.
 */
package com.pelsabex.autocheck.ui.inspection.tabs.damagetabs;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

import java.util.ArrayList;

public class DrawableImageView extends android.widget.ImageView
{
    /**
     * False by default, so touches pass through to other handlers until a caller enables drawing.
     */
    public boolean drawingEnabled;
    public Bitmap baseBitmap;
    private boolean strokeInProgress;
    /**
     * One paint serves every stroke, so changing its colour recolours all strokes at the next
     * redraw.
     */
    private Paint strokePaint;
    /**
     * Each inner list is one press from down to up, in view coordinates.
     */
    public ArrayList<ArrayList<Point>> strokes;
    public ArrayList<Point> currentStroke;
    private Point scratchPoint1;
    private Point scratchPoint2;
    public int paintColor;

    /**
     * Both constructors set the same defaults: drawing off, no strokes, and a black two-pixel
     * outline paint.
     */
    public DrawableImageView(Context $context, AttributeSet $attrs, int $defStyle)
    {
        super($context, $attrs, $defStyle);

        drawingEnabled = false;
        strokeInProgress = false;

        paintColor = Color.BLACK;
        strokes = new ArrayList<ArrayList<Point>>();
        currentStroke = null;
        scratchPoint1 = new Point();
        scratchPoint2 = new Point();
        strokePaint = new Paint();
        strokePaint.setStrokeWidth(2);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setColor(paintColor);
    }

    public DrawableImageView(Context $context, AttributeSet $attrs)
    {
        super($context, $attrs);

        drawingEnabled = false;
        strokeInProgress = false;

        paintColor = Color.BLACK;
        strokes = new ArrayList<ArrayList<Point>>();
        currentStroke = null;
        scratchPoint1 = new Point();
        scratchPoint2 = new Point();
        strokePaint = new Paint();
        strokePaint.setStrokeWidth(2);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setColor(paintColor);
    }

    @Override
    public void draw(Canvas $canvas)
    {
        // The normal image is drawn first, so strokes appear on top of it.
        super.draw($canvas);

        if(strokes == null || strokes.size() == 0)
            return;

        for(int $strokeIndex=0;$strokeIndex<strokes.size();$strokeIndex++)
        {
            ArrayList<Point> $stroke = strokes.get($strokeIndex);

            // A single point has no segment, so a tap without movement draws nothing.
            if($stroke.size() <= 1)
                continue;

            Point $prevPoint = $stroke.get(0);

            // Consecutive points are joined, so a stroke of n points gives n-1 segments.
            for(int $pointIndex=1;$pointIndex<$stroke.size();$pointIndex++)
            {
                Point $thisPoint = $stroke.get($pointIndex);
                $canvas.drawLine($prevPoint.x,$prevPoint.y,$thisPoint.x,$thisPoint.y,strokePaint);
                $prevPoint = $thisPoint;
            }
        }
    }

    public Bitmap getCompleteDrawing()
    {
        // The copy is made mutable so a Canvas can draw on it; baseBitmap must be non-null here.
        Bitmap $baseImageCopy = baseBitmap.copy(baseBitmap.getConfig(),true);

        Canvas $drawingCanvas = new Canvas($baseImageCopy);

        // Strokes are in view coordinates; map them onto the bitmap as the image is shown.
        Matrix $viewToBitmap = new Matrix();
        // Inverting the image matrix undoes the view's scaling and offset of the drawable, turning
        // view points into drawable coordinates.
        getImageMatrix().invert($viewToBitmap);
        // preTranslate removes the padding first, since touch points include the view's padding
        // while the image matrix applies inside it.
        $viewToBitmap.preTranslate(-getPaddingLeft(), -getPaddingTop());
        Drawable $drawable = getDrawable();
        // Rescales from drawable bounds to bitmap pixels when they differ, e.g. bounds 500 wide
        // over a 1000-wide bitmap scale x by 2.
        if($drawable != null && $drawable.getBounds().width() > 0 && $drawable.getBounds().height() > 0)
            $viewToBitmap.postScale((float)$baseImageCopy.getWidth()/$drawable.getBounds().width(),
                    (float)$baseImageCopy.getHeight()/$drawable.getBounds().height());
        $drawingCanvas.concat($viewToBitmap);

        //now draw the lines
        if(strokes != null && strokes.size() > 0)
        {
            for(int $strokeIndex=0;$strokeIndex<strokes.size();$strokeIndex++)
            {
                ArrayList<Point> $stroke = strokes.get($strokeIndex);

                if($stroke.size() <= 1)
                    continue;

                Point $prevPoint = $stroke.get(0);

                for(int $pointIndex=1;$pointIndex<$stroke.size();$pointIndex++)
                {
                    Point $thisPoint = $stroke.get($pointIndex);
                    $drawingCanvas.drawLine($prevPoint.x,$prevPoint.y,$thisPoint.x,$thisPoint.y,strokePaint);
                    $prevPoint = $thisPoint;
                }
            }
        }

        // Later calls start from this flattened copy while strokes is kept, so the same strokes
        // are drawn onto it again.
        baseBitmap = $baseImageCopy;

        return($baseImageCopy);
    }

    @Override
    public boolean onTouchEvent(MotionEvent $event)
    {
        if(!drawingEnabled)
            return(false);

        // Touch positions are truncated to whole view pixels.
        int $x = (int)$event.getX();
        int $y = (int)$event.getY();

        Point $newPoint = new Point($x,$y);

        int $action = $event.getAction();

        switch($action)
        {
            // Each press starts a new stroke and adds it to strokes at once, so it is drawn while
            // still in progress.
            case MotionEvent.ACTION_DOWN:
                strokeInProgress = true;
                currentStroke = new ArrayList<Point>();
                strokes.add(currentStroke);
                currentStroke.add($newPoint);
                break;
            case MotionEvent.ACTION_MOVE:
                if(strokeInProgress)
                    currentStroke.add($newPoint);
                break;
            // The release point ends the stroke; later moves are ignored until the next press.
            case MotionEvent.ACTION_UP:
                if(strokeInProgress)
                    currentStroke.add($newPoint);
                strokeInProgress = false;
                break;
        }

        // Every handled event triggers a redraw, and returning true keeps this view receiving the
        // rest of the gesture.
        invalidate();

        return(true);
    }

    /**
     * Also updates the shared paint, so all existing strokes take the new colour.
     */
    public void setPaintColor(int $paintColor)
    {
        this.paintColor = $paintColor;
        strokePaint.setColor(paintColor);
    }
}
