/*
 * Stand-in written for this project: Fresco's zoomable sample view is not published in any
 * registry. Only what the app's callers use: a drawee view that XML can name, takes an outside
 * hierarchy and controller, and lets the user zoom (pinch, double tap) and pan when zoomed.
 */
package com.facebook.samples.zoomable;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.view.DraweeView;

public class ZoomableDraweeView extends DraweeView<GenericDraweeHierarchy> {
    /**
     * The scale is held between 1× and 4× here; Fresco's sample view takes its limits from a
     * replaceable zoomable controller.
     */
    private static final float MAX_SCALE = 4f;
    private static final float DOUBLE_TAP_SCALE = 2f;

    private final Matrix mZoom = new Matrix();
    private final float[] mValues = new float[9];
    private float mScale = 1f;
    private ScaleGestureDetector mScaleDetector;
    private GestureDetector mGestureDetector;

    public ZoomableDraweeView(Context context) {
        super(context);
        init(context);
    }

    public ZoomableDraweeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                zoomBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                if (mScale <= 1f) {
                    return false;
                }
                mZoom.postTranslate(-dx, -dy);
                keepInside();
                invalidate();
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // A double tap here toggles between the unzoomed view and 2×; Fresco's sample view
                // does nothing on a double tap unless a tap listener is set on it.
                if (mScale > 1f) {
                    mZoom.reset();
                    mScale = 1f;
                    invalidate();
                } else {
                    zoomBy(DOUBLE_TAP_SCALE, e.getX(), e.getY());
                }
                return true;
            }
        });
    }

    private void zoomBy(float factor, float focusX, float focusY) {
        float scale = Math.max(1f, Math.min(MAX_SCALE, mScale * factor));
        float applied = scale / mScale;
        mScale = scale;
        mZoom.postScale(applied, applied, focusX, focusY);
        keepInside();
        invalidate();
    }

    /** Keeps the zoomed content covering the view, so no empty edge can be dragged in. */
    private void keepInside() {
        mZoom.getValues(mValues);
        float minX = getWidth() - getWidth() * mScale;
        float minY = getHeight() - getHeight() * mScale;
        mValues[Matrix.MTRANS_X] = Math.max(minX, Math.min(0f, mValues[Matrix.MTRANS_X]));
        mValues[Matrix.MTRANS_Y] = Math.max(minY, Math.min(0f, mValues[Matrix.MTRANS_Y]));
        mZoom.setValues(mValues);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        mScaleDetector.onTouchEvent(event);
        mGestureDetector.onTouchEvent(event);
        // While zoomed (or pinching), a pager around this view must not take the drag as a swipe.
        if (getParent() != null && (mScale > 1f || event.getPointerCount() > 1)) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        // The drawee handles tap-to-retry; the gestures above need the rest of the stream.
        super.onTouchEvent(event);
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int saved = canvas.save();
        canvas.concat(mZoom);
        super.onDraw(canvas);
        canvas.restoreToCount(saved);
    }
}
