/*
 * Maps a ZoomState's pan and zoom onto a source rect of the bitmap and a destination rect in the
 * view, then draws that part of the bitmap in onDraw. updateDrawRect does the shared
 * computation: onDraw and setEdgeBound both call it and then use the mRectSrc and mRectDst it
 * fills. When the observed ZoomState changes, update passes the destination bounds to the
 * EdgeView, releases edges whose direction bit went off and pulls edges whose bit is on.
 * setEdgeView and setZoomState must be called before the state notifies, because update uses both
 * fields directly.
 */
package com.arcsoft.demo.zoom;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import java.util.Observable;
import java.util.Observer;

/**
 * Draws a bitmap according to a ZoomState and drives an EdgeView with the
 * pan direction reported by that state.
 */
public class ImageZoomView extends View implements Observer {
    private final Paint mPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Rect mRectSrc = new Rect();
    private final Rect mRectDst = new Rect();
    private final ArcAspectQuotient mAspectQuotient= new ArcAspectQuotient();
    private EdgeView mEdgeView=null;
    /**
     * Portrait and landscape destination rects, captured once on the first run of updateDrawRect
     * with the pan and zoom current then; null until that run.
     */
    private Rect mPortraitFitInBitmapRect=null;
    private Rect mLandscapeFitInBitmapRect=null;
    private boolean mIsFirstTime=true;
    private Bitmap mBitmap;
    private ZoomState mState;
    /**
     * Direction bit mask from the previous update, used to find which bits have turned off.
     */
    private int    mLastDirection=0;

    public ImageZoomView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setEdgeView(EdgeView edgeView) {
        mEdgeView = edgeView;
    }

    public void setImage(Bitmap bitmap) {
        mBitmap = bitmap;
        // getWidth and getHeight are zero before layout; onLayout recomputes the quotient with the
        // laid-out size.
        mAspectQuotient.updateAspectQuotient(getWidth(), getHeight(),
                mBitmap.getWidth(), mBitmap.getHeight());
        mAspectQuotient.notifyObservers();
        invalidate();
    }

    public void setZoomState(ZoomState state) {
        // Unregistering from the previous state stops it from still driving update on this view.
        if (mState != null) mState.deleteObserver(this);
        mState = state;
        mState.addObserver(this);
        invalidate();
    }

    public ArcAspectQuotient getAspectQuotient(){
        return mAspectQuotient;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mBitmap != null && mState != null) {
            updateDrawRect();
            canvas.drawBitmap(mBitmap, mRectSrc, mRectDst, mPaint);
        }
    }

    public void setEdgeBound(){
        updateDrawRect();
        // Refreshes the rects first so the EdgeView gets the bounds for the current pan and zoom.
        mEdgeView.setEdgeBound(mRectDst.left,mRectDst.top,mRectDst.right,mRectDst.bottom);
    }

    public Rect getPortraitFitInBitmapRect(){
        return mPortraitFitInBitmapRect;
    }

    public Rect getLandscapeFitInBitmapRect(){
        return mLandscapeFitInBitmapRect;
    }

    private void updateDrawRect() {
        if (mBitmap == null || mState == null) return;

        float quotient = mAspectQuotient.get();
        int vw = getWidth(), vh = getHeight();
        int bw = mBitmap.getWidth(), bh = mBitmap.getHeight();
        float panX = mState.getPanX();
        float panY = mState.getPanY();
        // zoomX and zoomY are screen pixels per bitmap pixel: view width 1000, bitmap width 2000
        // and state zoom 2 give 2*1000/2000 = 1.
        float zoomX = mState.getZoomX(quotient) * vw / bw;
        float zoomY = mState.getZoomY(quotient) * vh / bh;

        // The source rect is centred on (bw*panX, bh*panY) and spans vw/zoomX by vh/zoomY bitmap
        // pixels; with bw 2000, vw 1000, zoomX 1 and panX 0.5, left is 1000-500 = 500 and right
        // 1500.
        mRectSrc.left = (int) (bw * panX - vw / (zoomX * 2));
        mRectSrc.top = (int) (bh * panY - vh / (zoomY * 2));
        mRectSrc.right = (int) (mRectSrc.left + vw / zoomX);
        mRectSrc.bottom = (int) (mRectSrc.top + vh / zoomY);

        mRectDst.left = 0;
        mRectDst.top = 0;
        mRectDst.right = vw;
        mRectDst.bottom = vh;

        // Adjust the rects so they don't fall outside the bitmap boundaries
        if (mRectSrc.left < 0) {
            // Overflow is cut from the source, and overflow times zoom is cut from the
            // destination; with panX 0.2 above, left is 400-500 = -100, so the destination left
            // moves in by 100.
            mRectDst.left += -mRectSrc.left * zoomX;
            mRectSrc.left = 0;
        }
        if (mRectSrc.right > bw) {
            mRectDst.right -= (mRectSrc.right - bw) * zoomX;
            mRectSrc.right = bw;
        }
        if (mRectSrc.top < 0) {
            mRectDst.top += -mRectSrc.top * zoomY;
            mRectSrc.top = 0;
        }
        if (mRectSrc.bottom > bh) {
            mRectDst.bottom -= (mRectSrc.bottom - bh) * zoomY;
            mRectSrc.bottom = bh;
        }

        // Runs once: the rect for the current orientation is copied from mRectDst, and the other
        // is computed with view width and height swapped.
        if(mIsFirstTime) {
            if(vw<vh){
                mPortraitFitInBitmapRect = new Rect(mRectDst);
                mLandscapeFitInBitmapRect=getRotateScreenFitInBitmapRect(vh,vw,bw,bh);
            }else {
                mLandscapeFitInBitmapRect = new Rect(mRectDst);
                mPortraitFitInBitmapRect=getRotateScreenFitInBitmapRect(vh,vw,bw,bh);
            }
            mIsFirstTime=false;
        }
    }

    // Computes the destination rect the bitmap would fill after the screen is rotated
    private Rect getRotateScreenFitInBitmapRect(int vw , int vh , int bw , int bh){
        // Repeats the math of updateDrawRect with the rotated-screen quotient on the swapped
        // sizes.
        float rotateQuotient = mAspectQuotient.getRotateScreenAspectQuotient();
        float panX = mState.getPanX();
        float panY = mState.getPanY();
        float zoomX = mState.getZoomX(rotateQuotient) * vw / bw;
        float zoomY = mState.getZoomY(rotateQuotient) * vh / bh;
        Rect rectSrc = new Rect();
        Rect rectDst = new Rect();
        rectSrc.left = (int) (bw * panX - vw / (zoomX * 2));
        rectSrc.top = (int) (bh * panY - vh / (zoomY * 2));
        rectSrc.right = (int) (rectSrc.left + vw / zoomX);
        rectSrc.bottom = (int) (rectSrc.top + vh / zoomY);
        rectDst.left = 0;
        rectDst.top = 0;
        rectDst.right = vw;
        rectDst.bottom = vh;
        if (rectSrc.left < 0) {
            rectDst.left += -rectSrc.left * zoomX;
            rectSrc.left = 0;
        }
        if (rectSrc.right > bw) {
            rectDst.right -= (rectSrc.right - bw) * zoomX;
            rectSrc.right = bw;
        }
        if (rectSrc.top < 0) {
            rectDst.top += -rectSrc.top * zoomY;
            rectSrc.top = 0;
        }
        if (rectSrc.bottom > bh) {
            rectDst.bottom -= (rectSrc.bottom - bh) * zoomY;
            rectSrc.bottom = bh;
        }
        return new Rect(rectDst);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Recomputing after each layout keeps the quotient matched to the view size that
        // updateDrawRect reads later.
        mAspectQuotient.updateAspectQuotient(right - left, bottom - top,
                mBitmap.getWidth(), mBitmap.getHeight());
        mAspectQuotient.notifyObservers();
    }

    @Override
    public void update(Observable observable, Object data) {
        // Bounds are set before any pull, and mLastDirection is overwritten only after
        // releaseOldEdgeEffect and showBounceView have compared against it.
        int currentDirection=mState.getEffectDirection();
        setEdgeBound();
        releaseOldEdgeEffect(currentDirection);
        showBounceView(currentDirection);
        mLastDirection=currentDirection;
        invalidate();
    }

    // Releases the edge effects for directions that were active last time but are not any more
    private void releaseOldEdgeEffect(int currentDirection){
        // XOR keeps the changed bits, and AND with the old mask keeps those that were on: last 5
        // and current 4 give 5^4 = 1 and 1&5 = 1. The mask goes to onRelease even when it is 0.
        int tempDirection=(currentDirection ^ mLastDirection);
        int deleteDirection=tempDirection & mLastDirection;
        mEdgeView.onRelease(deleteDirection);
    }

    private void showBounceView(int currentDirection){
        // Each set bit pulls one edge by 0.02, with the left, right, top and bottom state bits
        // passed as EdgeView codes 2, 8, 1 and 4.
        if ((currentDirection & ZoomState.EDGE_LEFT) != 0) {
            mEdgeView.onPull(0.02F, 2);
        }
        else if((currentDirection & ZoomState.EDGE_LEFT)==0 && (mLastDirection & ZoomState.EDGE_LEFT)!=0) {
        }

        if ((currentDirection & ZoomState.EDGE_RIGHT) != 0) {
            mEdgeView.onPull(0.02F, 8);
        }
        else if((currentDirection & ZoomState.EDGE_RIGHT)==0 && (mLastDirection & ZoomState.EDGE_RIGHT)!=0) {
        }

        if ((currentDirection & ZoomState.EDGE_TOP) != 0) {
            mEdgeView.onPull(0.02F, 1);
        }
        else if((currentDirection & ZoomState.EDGE_TOP)==0 && (mLastDirection & ZoomState.EDGE_TOP)!=0) {
        }

        if ((currentDirection & ZoomState.EDGE_BOTTOM) != 0) {
            mEdgeView.onPull(0.02F, 4);
        }
        else if((currentDirection & ZoomState.EDGE_BOTTOM)==0 && (mLastDirection & ZoomState.EDGE_BOTTOM)!=0 ) {
        }
    }
}
