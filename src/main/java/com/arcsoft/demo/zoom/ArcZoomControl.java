/*
 * Zooms and pans a ZoomState within limits: the zoom stays between fit (1) and MAX_ZOOM, and the pan
 * leaves no more of the view empty than the fitted bitmap does. A pan stopped at a limit sets that
 * edge's bit in the state's effect direction; endPan clears the bits. Every change is notified to
 * the state's observers. The limits follow the ArcAspectQuotient that it observes.
 */
package com.arcsoft.demo.zoom;

import android.content.Context;

import java.util.Observable;
import java.util.Observer;

public class ArcZoomControl implements Observer {
    /**
     * The largest zoom, 2.5 times the fitted size; PiClearAppActivity.getMaxWidth and getMaxHeight
     * scale the fitted rect by it.
     */
    public static final float MAX_ZOOM = 2.5f;

    private final ZoomState mState = new ZoomState();
    private ArcAspectQuotient mAspectQuotient;

    public ArcZoomControl(Context context) {
    }

    public ZoomState getZoomState() {
        return mState;
    }

    public void setAspectQuotient(ArcAspectQuotient aspectQuotient) {
        if (mAspectQuotient != null) {
            mAspectQuotient.deleteObserver(this);
        }
        mAspectQuotient = aspectQuotient;
        mAspectQuotient.addObserver(this);
    }

    /**
     * Zooms by factor f about the view point (x, y), given as fractions of the view's size, so that
     * the bitmap point under it stays there as far as the limits allow.
     */
    public void zoom(float f, float x, float y) {
        final float aspectQuotient = mAspectQuotient.get();
        final float prevZoomX = mState.getZoomX(aspectQuotient);
        final float prevZoomY = mState.getZoomY(aspectQuotient);
        mState.setZoom(Math.max(1f, Math.min(MAX_ZOOM, mState.getZoom() * f)));
        final float newZoomX = mState.getZoomX(aspectQuotient);
        final float newZoomY = mState.getZoomY(aspectQuotient);
        mState.setPanX(mState.getPanX() + (x - 0.5f) * (1f / prevZoomX - 1f / newZoomX));
        mState.setPanY(mState.getPanY() + (y - 0.5f) * (1f / prevZoomY - 1f / newZoomY));
        limitPan();
        mState.notifyObservers();
    }

    /**
     * Pans by (dx, dy), fractions of the view's size.
     */
    public void pan(float dx, float dy) {
        final float aspectQuotient = mAspectQuotient.get();
        mState.setPanX(mState.getPanX() + dx / mState.getZoomX(aspectQuotient));
        mState.setPanY(mState.getPanY() + dy / mState.getZoomY(aspectQuotient));
        mState.setEffectDirection(limitPan());
        mState.notifyObservers();
    }

    public void endPan() {
        mState.setEffectDirection(0);
        mState.notifyObservers();
    }

    // How far the pan may move from the centre at a zoom: none while the bitmap fits in the view
    private static float getMaxPanDelta(float zoom) {
        return Math.max(0f, 0.5f * ((zoom - 1) / zoom));
    }

    // Brings the pan within its limits and returns the bits of the edges it was stopped at
    private int limitPan() {
        final float aspectQuotient = mAspectQuotient.get();
        final float deltaX = getMaxPanDelta(mState.getZoomX(aspectQuotient));
        final float deltaY = getMaxPanDelta(mState.getZoomY(aspectQuotient));
        int direction = 0;
        if (mState.getPanX() < 0.5f - deltaX) {
            mState.setPanX(0.5f - deltaX);
            direction |= ZoomState.EDGE_LEFT;
        } else if (mState.getPanX() > 0.5f + deltaX) {
            mState.setPanX(0.5f + deltaX);
            direction |= ZoomState.EDGE_RIGHT;
        }
        if (mState.getPanY() < 0.5f - deltaY) {
            mState.setPanY(0.5f - deltaY);
            direction |= ZoomState.EDGE_TOP;
        } else if (mState.getPanY() > 0.5f + deltaY) {
            mState.setPanY(0.5f + deltaY);
            direction |= ZoomState.EDGE_BOTTOM;
        }
        return direction;
    }

    @Override
    public void update(Observable observable, Object data) {
        limitPan();
        mState.notifyObservers();
    }
}
