/*
 * Stand-in for libArcPiClear, the maker's closed native engine, which can't be had here: a
 * Robolectric shadow of ArcPiClear whose methods replace its native_* methods and do the work in
 * Java with android.graphics. It reports back as the native code does, through ArcPiClear's private
 * callbacks on the real object.
 *
 * Each photo is decoded at the photo size. After the last one the background is the per-pixel
 * median of the photos, the reference is the first photo, and the moving objects are the connected
 * regions where the reference differs from the background, specks left out. Every object starts
 * erased; a tap toggles the object under it. A drawn mask erases its dark area too, and undo takes
 * back the last one. The results show the reference with the erased parts taken from the
 * background; until the photos are processed there is no result, and GetResult answers null.
 */
package com.arcsoft.stubs;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;

import com.arcsoft.piclear.ArcPiClear;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;

@Implements(ArcPiClear.class)
public class ShadowArcPiClear {
    // A pixel has moved when a channel differs from the background by more than this
    private static final int MOVE_THRESHOLD = 40;
    private static final int ERASED_COLOR = Color.RED;
    private static final int KEPT_COLOR = Color.GREEN;

    @RealObject
    private ArcPiClear mArcPiClear;

    private int mPhotoCount;
    private int mWidth;
    private int mHeight;
    private int mMarkWidth;
    private int mMarkHeight;
    private int mMode;
    private int mProcessed;
    private final ArrayList<int[]> mPhotos = new ArrayList<>();
    private int[] mBackground;
    // Per pixel: the index of its object, or -1
    private int[] mObjectOf;
    private boolean[] mErased;
    private final ArrayList<boolean[]> mManualAreas = new ArrayList<>();

    @Implementation
    protected int native_Init() {
        native_UnInit();
        return 0;
    }

    @Implementation
    protected void native_SetPhotoCount(int count) {
        mPhotoCount = count;
    }

    @Implementation
    protected void native_SetPhotoSize(int width, int height) {
        mWidth = width;
        mHeight = height;
    }

    @Implementation
    protected void native_SetMarkImageSize(int width, int height) {
        mMarkWidth = width;
        mMarkHeight = height;
    }

    @Implementation
    protected void native_SetMode(int mode) {
        mMode = mode;
    }

    @Implementation
    protected int native_GetCropImageWidth() {
        return mWidth;
    }

    @Implementation
    protected int native_GetCropImageHeight() {
        return mHeight;
    }

    @Implementation
    protected int native_ImageProcess(String fileName) {
        Bitmap photo = BitmapFactory.decodeFile(fileName);
        if (photo != null) {
            mPhotos.add(pixelsAtPhotoSize(photo));
        }
        mProcessed++;
        report("OnProgressIndex", mProcessed * 100 / mPhotoCount);
        if (mProcessed == mPhotoCount && !mPhotos.isEmpty()) {
            findMovingObjects();
        }
        return photo == null ? 1 : 0;
    }

    @Implementation
    protected Object native_GetMarkImage() {
        return markImage();
    }

    @Implementation
    protected Object native_ProcessObjectInMarkImage(int x, int y) {
        int result = ArcPiClear.MOR_BLANK;
        if (x >= 0 && y >= 0 && x < mWidth && y < mHeight && mObjectOf[y * mWidth + x] >= 0) {
            int object = mObjectOf[y * mWidth + x];
            mErased[object] = !mErased[object];
            result = mErased[object] ? ArcPiClear.MOR_REMOVE : ArcPiClear.MOR_RECOVER;
        }
        report("OnMarkRresult", result);
        return markImage();
    }

    @Implementation
    protected Object native_ProcessManualObjectInMarkImage(byte[] jpegData, int doFlag) {
        int result = ArcPiClear.MOR_BLANK;
        if (doFlag == ArcPiClear.ARCPICLEAR_MANUAL_REDO_MASK) {
            int[] mask = pixelsAtPhotoSize(BitmapFactory.decodeByteArray(jpegData, 0, jpegData.length));
            boolean[] area = new boolean[mask.length];
            for (int i = 0; i < mask.length; i++) {
                // Dark marks the area; white is clear
                area[i] = Color.red(mask[i]) + Color.green(mask[i]) + Color.blue(mask[i]) < 3 * 128;
            }
            mManualAreas.add(area);
            result = ArcPiClear.MOR_REMOVE;
        } else if (!mManualAreas.isEmpty()) {
            mManualAreas.remove(mManualAreas.size() - 1);
            result = ArcPiClear.MOR_RECOVER;
        }
        report("OnMarkRresult", result);
        return markImage();
    }

    @Implementation
    protected byte[] native_GetNoMaskImage() {
        return jpeg(resultImage(mMarkWidth, mMarkHeight));
    }

    @Implementation
    protected byte[] native_GetResult() {
        return mBackground == null ? null : jpeg(resultImage(mWidth, mHeight));
    }

    @Implementation
    protected void native_UnInit() {
        mProcessed = 0;
        mPhotos.clear();
        mBackground = null;
        mObjectOf = null;
        mErased = null;
        mManualAreas.clear();
    }

    private void report(String callback, int value) {
        ReflectionHelpers.callInstanceMethod(mArcPiClear, callback, ClassParameter.from(int.class, value));
    }

    private int[] pixelsAtPhotoSize(Bitmap bitmap) {
        if (bitmap.getWidth() != mWidth || bitmap.getHeight() != mHeight) {
            bitmap = Bitmap.createScaledBitmap(bitmap, mWidth, mHeight, true);
        }
        int[] pixels = new int[mWidth * mHeight];
        bitmap.getPixels(pixels, 0, mWidth, 0, 0, mWidth, mHeight);
        return pixels;
    }

    private void findMovingObjects() {
        int size = mWidth * mHeight;
        int count = mPhotos.size();
        int[][] channels = new int[3][count];
        mBackground = new int[size];
        for (int i = 0; i < size; i++) {
            for (int k = 0; k < count; k++) {
                int pixel = mPhotos.get(k)[i];
                channels[0][k] = Color.red(pixel);
                channels[1][k] = Color.green(pixel);
                channels[2][k] = Color.blue(pixel);
            }
            for (int[] channel : channels) {
                Arrays.sort(channel);
            }
            mBackground[i] = Color.rgb(channels[0][count / 2], channels[1][count / 2], channels[2][count / 2]);
        }

        int[] reference = mPhotos.get(0);
        int minArea = Math.max(4, size / 1000);
        ArrayList<Rect> rects = new ArrayList<>();
        mObjectOf = new int[size];
        Arrays.fill(mObjectOf, -1);
        boolean[] seen = new boolean[size];
        int[] queue = new int[size];
        for (int start = 0; start < size; start++) {
            if (seen[start] || !moved(reference, start)) {
                continue;
            }
            // Flood-fills the region from start, four neighbours a pixel
            int head = 0;
            int tail = 0;
            queue[tail++] = start;
            seen[start] = true;
            Rect bound = new Rect(start % mWidth, start / mWidth, start % mWidth + 1, start / mWidth + 1);
            while (head < tail) {
                int pixel = queue[head++];
                int x = pixel % mWidth;
                int y = pixel / mWidth;
                bound.union(x, y, x + 1, y + 1);
                int[] neighbours = {x > 0 ? pixel - 1 : -1, x < mWidth - 1 ? pixel + 1 : -1,
                        y > 0 ? pixel - mWidth : -1, y < mHeight - 1 ? pixel + mWidth : -1};
                for (int next : neighbours) {
                    if (next >= 0 && !seen[next] && moved(reference, next)) {
                        seen[next] = true;
                        queue[tail++] = next;
                    }
                }
            }
            if (tail >= minArea) {
                for (int i = 0; i < tail; i++) {
                    mObjectOf[queue[i]] = rects.size();
                }
                rects.add(bound);
            }
        }
        mErased = new boolean[rects.size()];
        Arrays.fill(mErased, true);

        report("OnRefImageIndex", 0);
        ReflectionHelpers.callInstanceMethod(mArcPiClear, "OnMarkRect",
                ClassParameter.from(Object.class, rects.toArray(new Rect[0])));
        report("OnMarkRresult", rects.size());
    }

    private boolean moved(int[] reference, int i) {
        int a = reference[i];
        int b = mBackground[i];
        return Math.abs(Color.red(a) - Color.red(b)) > MOVE_THRESHOLD
                || Math.abs(Color.green(a) - Color.green(b)) > MOVE_THRESHOLD
                || Math.abs(Color.blue(a) - Color.blue(b)) > MOVE_THRESHOLD;
    }

    private boolean isErased(int i) {
        if (mObjectOf[i] >= 0 && mErased[mObjectOf[i]]) {
            return true;
        }
        for (boolean[] area : mManualAreas) {
            if (area[i]) {
                return true;
            }
        }
        return false;
    }

    // The reference with each object marked, erased ones in one colour and kept ones in another
    private Bitmap markImage() {
        int[] pixels = mPhotos.get(0).clone();
        for (int i = 0; i < pixels.length; i++) {
            if (isErased(i)) {
                pixels[i] = blend(pixels[i], ERASED_COLOR);
            } else if (mObjectOf[i] >= 0) {
                pixels[i] = blend(pixels[i], KEPT_COLOR);
            }
        }
        return scaled(pixels, mMarkWidth, mMarkHeight);
    }

    // The reference with its erased parts taken from the background
    private Bitmap resultImage(int width, int height) {
        int[] pixels = mPhotos.get(0).clone();
        for (int i = 0; i < pixels.length; i++) {
            if (isErased(i)) {
                pixels[i] = mBackground[i];
            }
        }
        return scaled(pixels, width, height);
    }

    private static int blend(int pixel, int color) {
        return Color.rgb((Color.red(pixel) + Color.red(color)) / 2, (Color.green(pixel) + Color.green(color)) / 2,
                (Color.blue(pixel) + Color.blue(color)) / 2);
    }

    private Bitmap scaled(int[] pixels, int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(pixels, mWidth, mHeight, Bitmap.Config.ARGB_8888);
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    private static byte[] jpeg(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        return out.toByteArray();
    }
}
