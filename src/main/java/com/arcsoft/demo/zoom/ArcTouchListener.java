/*
 * The image view's touch listener: one finger moved past ArcGlobalDef.TOUCH_TOLERANCE pans, two
 * fingers pinch-zoom about their midpoint, a single tap is handed to the callback with its view
 * coordinates, and a double tap is handed on and zooms in, or back to fit when zoomed in. Touches
 * are ignored while the activity has its operations disabled.
 */
package com.arcsoft.demo.zoom;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.arcsoft.demo.piclear.ArcGlobalDef;
import com.arcsoft.demo.piclear.PiClearAppActivity;
import com.arcsoft.demo.utils.Utils;

/**
 * Keeps one gesture's state between events. setZoomControl must come before any touch, since
 * moves, ups and double taps use the zoom control with no null check.
 */
public class ArcTouchListener implements View.OnTouchListener {

    /**
     * singleTapUp comes only once the detector rules out a double tap; doubleTapUp comes before
     * the zoom changes.
     */
    public interface MySingleTapUpCallback {
        void singleTapUp(int posX, int posY);

        void doubleTapUp(MotionEvent e);
    }

    private static final float DOUBLE_TAP_ZOOM = 2f;

    private final PiClearAppActivity mActivity;
    private final GestureDetector mGestureDetector;
    private ArcZoomControl mZoomControl;
    private MySingleTapUpCallback mMySingleTapUpCallback;
    private View mView;

    private float mDownX;
    private float mDownY;
    private float mLastX;
    private float mLastY;
    private float mLastDistance;
    private boolean mIsPanning = false;

    public ArcTouchListener(Context context) {
        // The context must be a PiClearAppActivity or the cast throws; it supplies
        // getOperateEnable.
        mActivity = (PiClearAppActivity) context;
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                if (mMySingleTapUpCallback != null) {
                    mMySingleTapUpCallback.singleTapUp((int) e.getX(), (int) e.getY());
                }
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                if (mMySingleTapUpCallback != null) {
                    mMySingleTapUpCallback.doubleTapUp(e);
                }
                float zoom = mZoomControl.getZoomState().getZoom();
                // When zoomed in, the factor 1/zoom lands exactly on fit about the centre: at 2.5
                // the factor is 0.4.
                if (zoom > 1f) {
                    mZoomControl.zoom(1f / zoom, 0.5f, 0.5f);
                } else {
                    // At fit, it zooms to 2 about the tap, given as fractions of the view: x 80 in
                    // a 320-wide view gives 0.25.
                    mZoomControl.zoom(DOUBLE_TAP_ZOOM, e.getX() / mView.getWidth(), e.getY() / mView.getHeight());
                }
                return true;
            }
        });
    }

    public void setZoomControl(ArcZoomControl zoomControl) {
        mZoomControl = zoomControl;
    }

    public void setMySingleTapUpCallback(MySingleTapUpCallback callback) {
        mMySingleTapUpCallback = callback;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // While disabled, events are consumed, but neither the detector nor the gesture state sees
        // them.
        if (!mActivity.getOperateEnable()) {
            return true;
        }
        // Kept for the double-tap handler, which needs the view's size.
        mView = v;
        mGestureDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = mLastX = event.getX();
                mDownY = mLastY = event.getY();
                mIsPanning = false;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                // Only pointers 0 and 1 are measured, so a third finger doesn't change the spread.
                mLastDistance = Utils.getDistance(event.getX(0), event.getY(0), event.getX(1), event.getY(1));
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // Panning goes on with the finger that stays
                int stay = event.getActionIndex() == 0 ? 1 : 0;
                // The pinch never moved mLastX, so without this the next one-finger move would pan
                // by the whole jump. Lifting any index but 0 keeps index 0.
                mLastX = event.getX(stay);
                mLastY = event.getY(stay);
                break;
            case MotionEvent.ACTION_MOVE:
                if (event.getPointerCount() >= 2) {
                    float distance = Utils.getDistance(event.getX(0), event.getY(0), event.getX(1), event.getY(1));
                    // The spread is zero before any pointer-down or when both fingers are on one
                    // spot; skipping then avoids dividing by zero.
                    if (mLastDistance > 0) {
                        // Fingers going from 40 to 80 px apart zoom by 2 about their midpoint.
                        mZoomControl.zoom(distance / mLastDistance,
                                (event.getX(0) + event.getX(1)) / 2 / v.getWidth(),
                                (event.getY(0) + event.getY(1)) / 2 / v.getHeight());
                    }
                    mLastDistance = distance;
                } else {
                    float x = event.getX();
                    float y = event.getY();
                    // The tolerance keeps a tap from nudging the image; once past it, the gesture
                    // keeps panning until the next down.
                    if (!mIsPanning && Utils.getDistance(x, y, mDownX, mDownY) > ArcGlobalDef.TOUCH_TOLERANCE) {
                        mIsPanning = true;
                    }
                    if (mIsPanning) {
                        // A finger moving left gives a positive step, which raises the pan so the
                        // image follows the finger.
                        mZoomControl.pan((mLastX - x) / v.getWidth(), (mLastY - y) / v.getHeight());
                        mLastX = x;
                        mLastY = y;
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Clears the edge bits that a stopped pan set; this runs after taps too.
                mZoomControl.endPan();
                break;
            default:
                break;
        }
        return true;
    }
}
