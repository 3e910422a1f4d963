/*
 * Shows a dialog holding a fixed 200 by 200 view that draws a sweep-gradient ring around a circle
 * filled with the current color. Dragging on the ring sets the circle's color from the touch
 * angle. A gesture that starts in the circle and is released inside it reports that color to the
 * caller's listener, and the dialog then closes. A gesture that starts in the circle but is
 * released outside it reports nothing.
 */
package dialogs;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;

public class ColorPickerDialog extends Dialog {
    public interface OnColorSelectedListener {
        void onColorSelected(int color);
    }

    private OnColorSelectedListener listener;
    private int initialColor;

    public ColorPickerDialog(Context context, OnColorSelectedListener listener, int initialColor) {
        super(context);
        this.listener = listener;
        this.initialColor = initialColor;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The view only knows this wrapper, so one picked color both reaches the caller and
        // dismisses the dialog.
        OnColorSelectedListener myListener = new OnColorSelectedListener() {
            @Override
            public void onColorSelected(int c) {
                listener.onColorSelected(c);
                dismiss();
            }
        };

        setContentView(new ColorWheelView(getContext(), myListener, initialColor));
        setTitle("Pick a Color");
    }


    /**
     * All geometry assumes the 200-pixel square from onMeasure, with its center at (100,100), the
     * ring drawn around it and a center circle of radius 32.
     */
    private static class ColorWheelView extends View {
        private OnColorSelectedListener colorListener;
        private Paint wheelPaint;
        private Paint centerPaint;
        private boolean touching;
        private boolean centerPressed;
        /**
         * Seven stops give six equal segments, and the first and last stops are both red, so the
         * sweep closes without a seam where ratio 0 meets ratio 1.
         */
        private final int[] wheelColors = new int[]{0xFFFF0000, 0xFFFF00FF, 0xFF0000FF, 0xFF00FFFF, 0xFF00FF00, 0xFFFFFF00, 0xFFFF0000};

        ColorWheelView(Context context, OnColorSelectedListener colorListener, int initialColor) {
            super(context);
            this.colorListener = colorListener;

            // The gradient is centered at (0,0) because onDraw moves the canvas origin to the
            // view's center before drawing the ring.
            SweepGradient s = new SweepGradient(0, 0, wheelColors, null);

            wheelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            wheelPaint.setShader(s);
            wheelPaint.setStyle(Paint.Style.STROKE);
            wheelPaint.setStrokeWidth(32);

            centerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            centerPaint.setColor(initialColor);
            centerPaint.setStrokeWidth(5);
        }

        /**
         * Returns the value interpolated between a and b
         * where r is the ratio from a to b
         */
        private int interpolate(int a, int b, float r) {
            // Rounds the scaled difference, so interpolate(0, 255, 0.5f) gives 0 + round(127.5) =
            // 128.
            return a + Math.round(r * (b - a));
        }

        /**
         * Returns the color of the gradient at the ratio given in the colors array
         */
        private int colorAt(int[] colors, float ratio) {
            if (ratio <= 0) {
                return colors[0];
            }

            // These bounds keep scaledR below colors.length - 1, so colors[i + 1] below always
            // stays inside the array.
            if (ratio >= 1) {
                return colors[colors.length - 1];
            }

            // Example with the seven wheel colors and ratio 0.25: scaledR is 1.5, so i is 1 and r
            // is 0.5. That blends 0xFFFF00FF with 0xFF0000FF, and red comes out as 255 +
            // round(-127.5) = 128, giving ARGB (255, 128, 0, 255).
            float scaledR = ratio * (colors.length - 1);
            int i = (int) scaledR;
            float r = scaledR - i;

            int min = colors[i];
            int max = colors[i + 1];
            return Color.argb(interpolate(Color.alpha(min), Color.alpha(max), r),
                    interpolate(Color.red(min), Color.red(max), r),
                    interpolate(Color.green(min), Color.green(max), r),
                    interpolate(Color.blue(min), Color.blue(max), r));
        }


        @Override
        protected void onDraw(Canvas canvas) {
            // Radius of the wheel, inset by half the stroke width
            float r = 100 - (wheelPaint.getStrokeWidth() * 0.5f);
            // With a stroke of 32, r is 84, so the ring covers radii 68 to 100 and reaches the
            // edges of the 200-pixel view.
            canvas.translate(100, 100);

            RectF oval = new RectF(-r, -r, r, r);
            canvas.drawOval(oval, wheelPaint);

            canvas.drawCircle(0, 0, 32, centerPaint);
            // While a center gesture is active, an outline of radius 37 (32 plus the stroke width
            // 5) is drawn, fully opaque when the finger is inside and half transparent when it has
            // slid out. The style is then set back to FILL and the saved color restored, because
            // setAlpha changed the color's alpha.
            if (touching) {
                int c = centerPaint.getColor();
                centerPaint.setStyle(Paint.Style.STROKE);
                centerPaint.setAlpha(centerPressed ? 255 : 128);
                canvas.drawCircle(0, 0, 32 + centerPaint.getStrokeWidth(), centerPaint);
                centerPaint.setStyle(Paint.Style.FILL);
                centerPaint.setColor(c);
            }
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // The size specs are ignored; the drawing and touch code both use the hard-coded
            // center and radii.
            setMeasuredDimension(200, 200);
        }


        @Override
        public boolean onTouchEvent(MotionEvent event) {
            boolean inCenter;
            // The distance from the view center decides whether the touch is inside the center
            // circle of radius 32.
            float dX = event.getX() - 100;
            float dY = event.getY() - 100;
            double d = Math.sqrt(dX * dX + dY * dY);
            inCenter = d <= 32;

            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // touching is set only when the gesture starts in the center, so later moves
                    // and the release are handled in center-button mode.
                    touching = inCenter;
                    if (inCenter) {
                        centerPressed = true;
                        invalidate();
                        break;
                    }
                    // A touch outside the center picks a color right away
                case MotionEvent.ACTION_MOVE:
                    // In center mode, moving only redraws when the finger crosses the circle's
                    // edge, and the color stays as it is.
                    if (touching) {
                        if (centerPressed != inCenter) {
                            centerPressed = inCenter;
                            invalidate();
                        }
                    } else {
                        // Compute the ratio
                        float angle = (float) Math.atan2(dY, dX);
                        // atan2 gives -π to π, so dividing by 2π gives -0.5 to 0.5, and adding 1
                        // to negative values maps this onto 0 to 1. Example: a touch straight
                        // below the center gives angle π/2, ratio 0.25, and the magenta-blue blend
                        // traced in colorAt.
                        float ratio = angle / 6.283185F;
                        if (ratio < 0) {
                            ratio += 1;
                        }
                        centerPaint.setColor(colorAt(wheelColors, ratio));

                        invalidate();
                    }
                    break;
                // Only a gesture that began in the center can commit, and only if the release is
                // inside it. Ring gestures never set touching, so their release does nothing.
                case MotionEvent.ACTION_UP:
                    if (touching) {
                        if (inCenter) {
                            colorListener.onColorSelected(centerPaint.getColor());
                        }
                        touching = false;
                        invalidate();
                    }
                    break;
            }
            // Returning true for every event keeps the MOVE and UP events of the gesture coming to
            // this view.
            return true;
        }
    }
}
