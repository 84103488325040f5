/*
 * Draws the overscroll glows over the image, one EdgeEffect a side, within the bounds of the drawn
 * bitmap. ImageZoomView pulls a side by its code (1 top, 2 left, 4 bottom, 8 right) and releases
 * sides by ZoomState's edge bits (1 left, 2 top, 4 right, 8 bottom); each code and its bit name the
 * same side, so a side that is pulled is the side that is later released.
 */
package com.arcsoft.demo.zoom;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EdgeEffect;

public class EdgeView extends View {
    // Sides in the order of ZoomState's edge bits: left, top, right, bottom
    private static final int[] PULL_CODES = {2, 1, 8, 4};
    private static final int[] ROTATIONS = {270, 0, 90, 180};

    private final EdgeEffect[] mEdgeEffects = new EdgeEffect[4];
    private final Rect mBound = new Rect();

    public EdgeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        for (int side = 0; side < mEdgeEffects.length; side++) {
            mEdgeEffects[side] = new EdgeEffect(context);
        }
    }

    public void setEdgeBound(int left, int top, int right, int bottom) {
        mBound.set(left, top, right, bottom);
    }

    public void onPull(float deltaDistance, int edge) {
        for (int side = 0; side < PULL_CODES.length; side++) {
            if (PULL_CODES[side] == edge) {
                mEdgeEffects[side].onPull(deltaDistance);
            }
        }
        invalidate();
    }

    public void onRelease(int mask) {
        for (int side = 0; side < mEdgeEffects.length; side++) {
            if ((mask & (1 << side)) != 0) {
                mEdgeEffects[side].onRelease();
            }
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        boolean needsInvalidate = false;
        for (int side = 0; side < mEdgeEffects.length; side++) {
            if (mEdgeEffects[side].isFinished()) {
                continue;
            }
            // Each glow is drawn as the top one, turned to its side about the bound's corner
            int restoreCount = canvas.save();
            boolean across = side % 2 == 1;
            canvas.translate(side == 2 || side == 3 ? mBound.right : mBound.left,
                    side == 0 || side == 3 ? mBound.bottom : mBound.top);
            canvas.rotate(ROTATIONS[side]);
            mEdgeEffects[side].setSize(across ? mBound.width() : mBound.height(),
                    across ? mBound.height() : mBound.width());
            needsInvalidate |= mEdgeEffects[side].draw(canvas);
            canvas.restoreToCount(restoreCount);
        }
        if (needsInvalidate) {
            invalidate();
        }
    }
}
