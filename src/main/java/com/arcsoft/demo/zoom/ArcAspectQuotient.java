/*
 * The bitmap's aspect ratio divided by the view's: above 1 the bitmap is wider than the view.
 * Observers hear of a change when notifyObservers follows an update that changed it.
 */
package com.arcsoft.demo.zoom;

import java.util.Observable;

public class ArcAspectQuotient extends Observable {
    private float mAspectQuotient;
    private float mRotateScreenAspectQuotient;

    public float get() {
        return mAspectQuotient;
    }

    /**
     * The quotient for the same view turned a quarter, its width and height swapped.
     */
    public float getRotateScreenAspectQuotient() {
        return mRotateScreenAspectQuotient;
    }

    public void updateAspectQuotient(float viewWidth, float viewHeight, float bitmapWidth, float bitmapHeight) {
        float aspectQuotient = (bitmapWidth / bitmapHeight) / (viewWidth / viewHeight);
        if (aspectQuotient != mAspectQuotient) {
            mAspectQuotient = aspectQuotient;
            mRotateScreenAspectQuotient = (bitmapWidth / bitmapHeight) / (viewHeight / viewWidth);
            setChanged();
        }
    }
}
