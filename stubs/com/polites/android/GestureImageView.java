/*
 * Stand-in for the GestureImageView library, written for this app. It has only the members the
 * app calls: the XML constructor, setMaxScale, setMinScale and isZoomed.
 */
package com.polites.android;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * ImageView that shows its image fitted inside the view and centred, zooms it with a pinch and
 * pans it with the finger while zoomed. The scale limits are relative to the fitted scale.
 * <p>
 * The app sets its own touch listener, which may consume the events; the pinch and pan run in
 * dispatchTouchEvent, before the listener, so they work whatever it returns. A pinch keeps the
 * parent from intercepting the gesture.
 */
public class GestureImageView extends ImageView {

    private ScaleGestureDetector scaleDetector;

    private Matrix matrix;

    /**
     * Scale at which the whole image fits the view, and the current scale.
     */
    private float fitScale = 1f;

    private float scale = 1f;

    private float minScale = 1f;

    private float maxScale = 5f;

    /**
     * Last focus point of the fingers, for panning.
     */
    private float lastX;

    private float lastY;

    /**
     * True while an event is being handled: the app's listener may pass the event to the pager,
     * which hands it back to this view, and it must not be applied twice.
     */
    private boolean handling;

    public GestureImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        matrix = new Matrix();
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float target = Math.max(fitScale * minScale,
                        Math.min(scale * detector.getScaleFactor(), fitScale * maxScale));
                float factor = target / scale;
                scale = target;
                matrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                keepInView();
                return true;
            }
        });
        fit();
    }

    /**
     * Largest zoom, as a multiple of the fitted scale.
     */
    public void setMaxScale(float max) {
        maxScale = max;
    }

    /**
     * Smallest zoom, as a multiple of the fitted scale.
     */
    public void setMinScale(float min) {
        minScale = min;
    }

    /**
     * True while the image is shown larger than its fitted size.
     */
    public boolean isZoomed() {
        return scale > fitScale;
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        fit();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fit();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (handling) {
            return super.dispatchTouchEvent(event);
        }
        handling = true;
        if (event.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN && getParent() != null) {
            // A second finger starts a pinch: the parent (the app's pager) must not take it as a
            // swipe.
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        scaleDetector.onTouchEvent(event);
        pan(event);
        super.dispatchTouchEvent(event);
        handling = false;
        // The whole gesture is asked for, so a pinch gets its later events.
        return true;
    }

    /**
     * Moves the image with the fingers' focus point while zoomed.
     */
    private void pan(MotionEvent event) {
        int action = event.getActionMasked();
        // The pointer going up is left out of the focus point.
        int skip = action == MotionEvent.ACTION_POINTER_UP ? event.getActionIndex() : -1;
        float x = 0;
        float y = 0;
        int count = 0;
        for (int i = 0; i < event.getPointerCount(); i++) {
            if (i != skip) {
                x += event.getX(i);
                y += event.getY(i);
                count++;
            }
        }
        x /= count;
        y /= count;
        if (action == MotionEvent.ACTION_MOVE && isZoomed()) {
            matrix.postTranslate(x - lastX, y - lastY);
            keepInView();
        }
        lastX = x;
        lastY = y;
    }

    /**
     * Shows the image at the scale that fits it inside the view, centred. Until the view has a
     * size and the image a known size, the last fitted scale is kept.
     */
    private void fit() {
        if (matrix == null) {
            // Called from ImageView's constructor, before this view is set up.
            return;
        }
        Drawable d = getDrawable();
        if (d != null && getWidth() > 0 && getHeight() > 0
                && d.getIntrinsicWidth() > 0 && d.getIntrinsicHeight() > 0) {
            fitScale = Math.min((float) getWidth() / d.getIntrinsicWidth(),
                    (float) getHeight() / d.getIntrinsicHeight());
        }
        scale = fitScale;
        matrix.setScale(scale, scale);
        keepInView();
    }

    /**
     * Centres the image along a side where it is smaller than the view, and otherwise keeps the
     * view covered, then shows the matrix.
     */
    private void keepInView() {
        Drawable d = getDrawable();
        if (d != null) {
            RectF r = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
            matrix.mapRect(r);
            matrix.postTranslate(shift(r.left, r.right, getWidth()), shift(r.top, r.bottom, getHeight()));
        }
        setImageMatrix(matrix);
    }

    /**
     * Distance to move an image side spanning start..end so it is centred in, or covers, size.
     */
    private static float shift(float start, float end, int size) {
        if (end - start <= size) {
            return (size - start - end) / 2;
        }
        if (start > 0) {
            return -start;
        }
        return end < size ? size - end : 0;
    }
}
