/*
 * The pan and zoom that ImageZoomView draws with. panX and panY are the bitmap point at the view's
 * centre, as fractions of the bitmap's width and height (0.5 is centred); zoom 1 fits the whole
 * bitmap in the view. The effect direction is the bit mask of the bitmap edges at which the last
 * pan was stopped. Each setter marks the state changed, so that notifyObservers reaches the
 * observers.
 */
package com.arcsoft.demo.zoom;

import java.util.Observable;

public class ZoomState extends Observable {
    public static final int EDGE_LEFT = 1;
    public static final int EDGE_TOP = 2;
    public static final int EDGE_RIGHT = 4;
    public static final int EDGE_BOTTOM = 8;

    private float mZoom = 1f;
    private float mPanX = 0.5f;
    private float mPanY = 0.5f;
    private int mEffectDirection = 0;

    public float getPanX() {
        return mPanX;
    }

    public float getPanY() {
        return mPanY;
    }

    public float getZoom() {
        return mZoom;
    }

    /**
     * The zoom across, for a bitmap whose aspect is aspectQuotient times the view's.
     */
    public float getZoomX(float aspectQuotient) {
        return Math.min(mZoom, mZoom * aspectQuotient);
    }

    public float getZoomY(float aspectQuotient) {
        return Math.min(mZoom, mZoom / aspectQuotient);
    }

    public int getEffectDirection() {
        return mEffectDirection;
    }

    public void setPanX(float panX) {
        mPanX = panX;
        setChanged();
    }

    public void setPanY(float panY) {
        mPanY = panY;
        setChanged();
    }

    public void setZoom(float zoom) {
        mZoom = zoom;
        setChanged();
    }

    public void setEffectDirection(int effectDirection) {
        mEffectDirection = effectDirection;
        setChanged();
    }
}
