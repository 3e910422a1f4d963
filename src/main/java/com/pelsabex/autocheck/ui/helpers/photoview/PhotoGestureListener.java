/*
 * Handles double taps and confirmed single taps for a PhotoViewAttacher. A double tap steps the
 * zoom around the tap point: from below medium to medium, from there to maximum, and from maximum
 * back to minimum. A single tap goes to the photo-tap listener in coordinates relative to the
 * drawn image, or else to the view-tap listener. Both handlers return false and do nothing while
 * no attacher is set.
 */
package com.pelsabex.autocheck.ui.helpers.photoview;

import android.graphics.RectF;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ImageView;

import uk.co.senab.photoview.PhotoViewAttacher;

public class PhotoGestureListener implements GestureDetector.OnDoubleTapListener {

    /**
     * Replaceable through setAttacher; may be null, in which case taps are not consumed.
     */
    private PhotoViewAttacher attacher;

    public PhotoGestureListener(PhotoViewAttacher attacher) {
        setAttacher(attacher);
    }

    public void setAttacher(PhotoViewAttacher attacher) {
        this.attacher = attacher;
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {
        if (attacher == null) {
            return false;
        }

        try {
            float scale = attacher.getScale();
            float x = e.getX();
            float y = e.getY();

            // Example with minimum 1, medium 1.75 and maximum 3: at scale 1.2 a double tap zooms
            // to 1.75, at 2 it zooms to 3, and at 3 it returns to 1.
            if (scale < attacher.getMediumScale()) {
                attacher.setScale(attacher.getMediumScale(), x, y, true);
            } else if (scale >= attacher.getMediumScale() && scale < attacher.getMaximumScale()) {
                attacher.setScale(attacher.getMaximumScale(), x, y, true);
            } else {
                // Already at max zoom so just reset the scale
                attacher.setScale(attacher.getMinimumScale(), x, y, true);
            }
        } catch (ArrayIndexOutOfBoundsException e1) {
            // Ignored
        }
        return true;
    }

    @Override
    public boolean onDoubleTapEvent(MotionEvent e) {
        // Returning false leaves the down, move and up events inside a double tap to other
        // handlers.
        return false;
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        if (attacher == null) {
            return false;
        }

        // Looked up once and passed to whichever listener receives the tap.
        ImageView imageView = attacher.getImageView();

        if (attacher.getOnPhotoTapListener() != null) {
            RectF displayRect = attacher.getDisplayRect();
            if (null != displayRect) {
                float x = e.getX(), y = e.getY();

                // Check to see if the user tapped on the photo
                if (displayRect.contains(x, y)) {
                    // Tap position as a fraction of the drawn image, 0 to 1 on each axis; e.g. a
                    // tap at x 150 on a rect from 100 to 300 gives 0.25.
                    float xResult = (x - displayRect.left) / displayRect.width();
                    float yResult = (y - displayRect.top) / displayRect.height();
                    attacher.getOnPhotoTapListener().onPhotoTap(imageView, xResult, yResult);
                    return true;
                }
            }
        }
        // Taps outside the image, or with no photo-tap listener set, go to the view-tap listener
        // and are not consumed.
        if (attacher.getOnViewTapListener() != null) {
            attacher.getOnViewTapListener().onViewTap(imageView, e.getX(), e.getY());
        }
        return false;
    }

}
