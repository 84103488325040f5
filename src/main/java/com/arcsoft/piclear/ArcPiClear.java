/*
 * Wraps a native engine behind Java methods: the setters pass photo size, photo count, mode and
 * mark image size to native code, and the process, image and result calls return what native code
 * produces. The private On* callbacks, which no Java method here calls, store the result code,
 * reference index, progress index and object rects that the getters return. A progress report also
 * posts HANDLER_PROGRESS_INDEX to the handler given to ArcPiClear_SetProgressHandler. Photo and
 * mark sizes must be set before rects arrive, because fromRealToMark scales by them.
 */
package com.arcsoft.piclear;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Handler;

public class ArcPiClear {
    private static final String TAG = "ARCJNI_PICLEAR";
    public static final int ARCPICLEAR_AUTO_MODE   = 0;
    public static final int ARCPICLEAR_MANUAL_MODE = 1;
    public static final int ARCPICLEAR_MANUAL_UNDO_MASK =0;
    public static final int ARCPICLEAR_MANUAL_REDO_MASK =1;

    public static final int MOR_NO_OBJECT	     = 0x7000;
    public static final int MOR_NO_OBJECTS       = 0x8000;

    public static final int MOR_REMOVE           = 0x7001;
    public static final int MOR_RECOVER          = 0x7002;
    /**
     * MOR_BLANK and MOR_NO_OBJECT share 0x7000, so a value of 0x7000 matches both.
     */
    public static final int MOR_BLANK            = 0x7000;

    public static final int MOR_OBJECTS_OFFFRAME = 0x8001;
    public static final int MOR_OBJECTS_REMOVE   = 0x8002;
    public static final int MOR_OBJECTS_REMAIN   = 0x8003;

    /**
     * Message what value posted by OnProgressIndex; the receiving handler reads the value through
     * ArcPiClear_GetProgressIndex.
     */
    public static final int HANDLER_PROGRESS_INDEX = 0x0006;

    private int mRealImageWidth;
    private int mRealImageHeight;
    private int mMarkImageWidth;
    private int mMarkImageHeight;
    private int    mArcPiclearEngine=0;
    /**
     * Holds a Rect[] in mark image coordinates once OnMarkRect runs; null before that.
     */
    private Object mMarkRects=null;
    private int    mResult=0;
    private int    mRefImageIndex=0;
    private int    mProgressIndex=0;
    private boolean [] mStatus=null;
    private Handler mProgressHandler=null;

    public int ArcPiClear_Init(){
        // Any nonzero native status is reported as 5, so callers see only 0 or 5.
        return native_Init() == 0 ? 0 : 5;
    }

    public void ArcPiClear_SetPhotoSize(int width,int height){
        this.mRealImageWidth=width;
        this.mRealImageHeight=height;
        // The stored size is the divisor that fromRealToMark scales by.
        native_SetPhotoSize(width,height);
    }

    public void ArcPiClear_SetPhotoCount(int count){
        native_SetPhotoCount(count);
    }

    public void ArcPiClear_SetMode(int iMode){
        native_SetMode(iMode);
    }

    public void ArcPiClear_SetProgressHandler(Handler iHandler){
        mProgressHandler=iHandler;
    }

    public int ArcPiClear_ImageProcess(String FileName){
        return native_ImageProcess(FileName);
    }

    public void ArcPiClear_SetMarkImageSize(int width,int height){
        mMarkImageWidth=width;
        mMarkImageHeight=height;
        native_SetMarkImageSize(width,height);
    }

    public Bitmap  ArcPiClear_GetMarkImage(){
        // The cast passes null through and throws ClassCastException if native code returns
        // another type.
        return (Bitmap) native_GetMarkImage();
    }

    public int     ArcPiClear_GetProcessResult( ){
        return mResult;
    }

    public int     ArcPiClear_GetRefImageIndex( ){
        return mRefImageIndex;
    }

    public int     ArcPiClear_GetProgressIndex( ){
        return mProgressIndex;
    }

    public byte[]  ArcPiClear_GetNoMaskImage(){
        return native_GetNoMaskImage();
    }

    public Object  ArcPiClear_GetObjectArea(){
        return mMarkRects;
    }

    public Bitmap  ArcPiClear_ProcessObjectInMarkImage(int iPointX,int iPointY){
        return (Bitmap) native_ProcessObjectInMarkImage(iPointX,iPointY);
    }

    public Bitmap  ArcPiClear_ProcessManualObjectInMarkImage(byte[] ArcjpegData,int DoFlag){
        return (Bitmap) native_ProcessManualObjectInMarkImage(ArcjpegData,DoFlag);
    }

    public byte[]  ArcPiClear_GetResult(){
        return native_GetResult();
    }

    public void    ArcPiClear_UnInit(){
        native_UnInit();
    }

    public MSize ArcPiClear_GetCropImageSize(){
        // Reads width and height through two separate native calls and packs them into a new
        // MSize.
        int width = native_GetCropImageWidth();
        int height = native_GetCropImageHeight();

        return new MSize(width, height);
    }

    // Called from native code with the object rects in real image coordinates
    private void   OnMarkRect(Object MarkRects){
        // Replaces any earlier rects and resets mStatus to one false entry per rect.
        mMarkRects=fromRealToMark((Rect[]) MarkRects);
        int Length=((Rect[]) mMarkRects).length;
        mStatus=new boolean[Length];
        for(int i=0;i<Length;i++){
            mStatus[i]=false;
        }
    }

    private void    OnMarkRresult(int Result){
        mResult=Result;
    }

    private void    OnRefImageIndex(int Index){
        mRefImageIndex=Index;
    }

    private void    OnProgressIndex(int Index){
        mProgressIndex=Index;
        // ArcPiClear_SetProgressHandler must have been called first, since mProgressHandler is
        // used directly here.
        mProgressHandler.sendEmptyMessage(HANDLER_PROGRESS_INDEX);
    }

    // Scales rects from the real photo size to the mark image size
    private Rect[] fromRealToMark(Rect[] realRects){
        Rect[] markRects=new Rect[realRects.length];
        for(int i=0;i<realRects.length;i++){
            markRects[i]=new Rect();
            // Multiplying before dividing keeps precision until the final truncation: a 4000x3000
            // photo and an 800x600 mark image map left 1000 to 1000*800/4000 = 200. A zero photo
            // size throws ArithmeticException.
            markRects[i].left   = (realRects[i].left) * mMarkImageWidth / mRealImageWidth;
            markRects[i].right  = (realRects[i].right) * mMarkImageWidth / mRealImageWidth;
            markRects[i].top    = (realRects[i].top) * mMarkImageHeight / mRealImageHeight;
            markRects[i].bottom = (realRects[i].bottom) * mMarkImageHeight / mRealImageHeight;
        }
        return markRects;
    }

    private native int native_Init();

    private native int native_GetCropImageWidth();

    private native int native_GetCropImageHeight();

    private native void native_SetPhotoSize(int width,int height);

    private native void native_SetPhotoCount(int count);

    private native void native_SetMode(int iMode);

    private native int native_ImageProcess(String FileName);

    private native void native_SetMarkImageSize(int width,int height);

    private native Object native_GetMarkImage();

    private native byte[] native_GetNoMaskImage();

    private native Object native_ProcessObjectInMarkImage(int iPointX, int iPointY);

    private native Object native_ProcessManualObjectInMarkImage(byte[] jpegData, int DoFlag);

    private native byte[] native_GetResult();

    private native void native_UnInit();
}
