/*
 * Static helpers for an image demo: they read image files into bytes, decode them downsampled,
 * recolour a mask, rotate points and bitmaps, save bitmaps or JPEG bytes to disk, and keep the
 * Android media store in step when files are deleted or rewritten. The methods share no state
 * beyond the log tag, and each can be called on its own. rotateBitmap recycles its source whenever
 * it returns a new bitmap, so callers must drop the old reference. deleteSourceFile and
 * refreshDBRecords use the given Context only to reach its ContentResolver.
 */
package com.arcsoft.demo.utils;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.arcsoft.demo.piclear.MSize;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class Utils {
    private final static String TAG = "ArcUtils";

    /**
     * Returns true only when the entry at index fileNum-1 is an existing file and every non-null
     * entry before it is also an existing file. Null entries are skipped and do not stop the scan.
     * fileNum of 0 or beyond the list size yields false. Example: ["a" exists, "b" missing, "c"
     * exists] with fileNum 3 stops at "b" and returns false.
     */
    public static boolean isFileListExist(ArrayList<String> filelist, int fileNum) {

        boolean bIsExist = false;

        if (filelist != null && !filelist.isEmpty()) {
            for (int i = 0; i < filelist.size(); i++) {
                if (filelist.get(i) != null) {
                    File f = new File(filelist.get(i));
                    if (f != null && f.isFile() && f.exists()) {
                        if (fileNum == (i + 1))
                            bIsExist = true;
                    } else {
                        // Stopping here means any later entry can no longer set the result, so a
                        // gap earlier in the list fails the whole check.
                        break;
                    }
                }
            }
        }

        return bIsExist;
    }

    /*
     *input full path
     * return the byte array of image
     */
    public static byte[] ReadImage(String fullpath) {
        // Stays null when the path is null, the file is absent or a read throws, so callers must
        // null-check the result.
        byte[] bytesImage = null;

        if (fullpath != null) {
            File file = new File(fullpath);
            if (file.exists()) {

                InputStream fin = null;
                ByteArrayOutputStream bout = null;
                try {
                    fin = new FileInputStream(file);
                    bout = new ByteArrayOutputStream(1024);

                    byte[] buffer = new byte[1024];
                    int len;

                    while ((len = fin.read(buffer)) != -1) {
                        bout.write(buffer, 0, len);
                    }
                    // Closing a ByteArrayOutputStream leaves its buffer readable, so toByteArray
                    // still returns the full contents. The second close in finally does nothing
                    // further.
                    fin.close();
                    bout.close();
                    bytesImage = bout.toByteArray();

                } catch (IOException e) {
                    e.printStackTrace();

                } finally {
                    if (fin != null) {
                        try {
                            fin.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    if (bout != null) {
                        try {
                            bout.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

        }
        return bytesImage;

    }


    /**
     * Decodes in two passes. The first reads only the dimensions. The second decodes with a sample
     * size equal to the truncated smaller of the two width/height ratios, and only when both
     * ratios exceed 1. Example: 4000x3000 with a request of 1000x1000 gives ratios 4 and 3, so
     * inSampleSize is 3. BitmapFactory rounds that down to a power of two, 2, giving 2000x1500. A
     * null array fails at data.length.
     */
    public static Bitmap decodeBitmapFromArray(byte[] data, int reqWidth, int reqHeight) {
        // First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, options);

        float scaleWidth = options.outWidth / (float) reqWidth;
        float scaleHeight = options.outHeight / (float) reqHeight;

        // When either side is already at or below the requested size, the image is decoded at full
        // size so that dimension never drops below the request.
        if (!(scaleWidth <= 1) && !(scaleHeight <= 1)) {
            if (scaleWidth > scaleHeight) {
                options.inSampleSize = (int) scaleHeight;
            } else {
                options.inSampleSize = (int) scaleWidth;
            }
        } else {
            options.inSampleSize = 1;
        }

        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;

        return BitmapFactory.decodeByteArray(data, 0, data.length, options);
    }


    /**
     * Pixels that are exactly opaque white become transparent, and every other pixel, the
     * 0xff010101 case included, ends up opaque black. The mask must be mutable because setPixel
     * changes it in place. Each pixel costs one getPixel and one setPixel call.
     */
    public static void transformGrayMask(Bitmap mask) {
        int width = mask.getWidth();
        int height = mask.getHeight();
        int color = Color.BLACK;
        for (int i = 0; i < width; i++) {
            for (int j = 0; j < height; j++) {
                int pix = mask.getPixel(i, j);
                if (pix == 0xff010101) {
                    mask.setPixel(i, j, Color.BLACK);
                } else if (pix == 0xffffffff) {
                    mask.setPixel(i, j, Color.TRANSPARENT);
                } else
                    mask.setPixel(i, j, color);
            }
        }
    }

    /**
     * Always returns a new Point and leaves p untouched. 90 maps (x,y) to (y, height-x), 180 to
     * (width-x, height-y) and 270 to (width-y, x), using imageSize exactly as passed. Example:
     * size 100x50, p (10,20), 90 gives (20,40). Any other degree, including negatives and 360,
     * returns an unchanged copy.
     */
    public static Point rotatePoint(Point p, int rotateDegree, MSize imageSize) {

        Point point = new Point();

        if (90 == rotateDegree) {
            //reverse coordinates
            point.y = imageSize.height - p.x;
            point.x = p.y;
        } else if (180 == rotateDegree) {
            //reverse coordinates
            point.x = imageSize.width - p.x;
            point.y = imageSize.height - p.y;
        } else if (270 == rotateDegree) {
            //reverse coordinates
            point.x = imageSize.width - p.y;
            point.y = p.x;
        } else {
            point.x = p.x;
            point.y = p.y;
        }
        return point;
    }

    /**
     * Compresses at quality 100. Returns false for a null or recycled bitmap, an empty name, or a
     * file that cannot be opened; otherwise it returns what compress reports. A failed close does
     * not change the result.
     */
    public static boolean saveBitmap(Bitmap bitmap, Bitmap.CompressFormat format, String fileName) {
        boolean successfulSaved = false;
        if (bitmap != null && !bitmap.isRecycled() && !TextUtils.isEmpty(fileName)) {
            FileOutputStream outstream = null;
            try {
                outstream = new FileOutputStream(fileName);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
            if (outstream != null) {
                // The quality argument has no effect for lossless formats such as PNG.
                successfulSaved = bitmap.compress(format, 100, outstream);
                try {
                    outstream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return successfulSaved;
    }

    /**
     * For each existing path, deletes the file and then removes the matching MediaStore image row.
     * Missing files and null entries are skipped without touching the store.
     */
    public static void deleteSourceFile(Context context, ArrayList<String> fileList) {

        if (fileList == null)
            return;

        ArcLog.e(TAG, "delete deleteSourceFile(),delete start");

        for (int i = 0; i < fileList.size(); i++) {
            if (fileList.get(i) == null)
                continue;
            File file = new File(fileList.get(i));

            if (file != null && file.exists()) {
                file.delete();
                ArcLog.e(TAG, "delete deleteSourceFile(),delete file : " + fileList.get(i));

                Cursor imagesor = null;
                int imageid = -1;
                try {
                    // The row is looked up by its DATA path after the file is gone, which works
                    // because the media store row is not removed by deleting the file itself.
                    imagesor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                            new String[]{"_id"},
                            MediaStore.Images.Media.DATA + " = ?",
                            new String[]{fileList.get(i)}, null);
                    // Only an exact single match is used; zero or several rows leave imageid at
                    // -1, so nothing is deleted from the store.
                    if (imagesor != null && imagesor.getCount() == 1) {
                        imagesor.moveToFirst();
                        imageid = imagesor.getInt(0);
                    }
                } finally {
                    if (imagesor != null) {
                        try {
                            imagesor.close();
                            imagesor = null;
                        } catch (Exception e) {
                            ArcLog.e(TAG, e.getMessage());
                        }
                    }
                }

                if (imageid != -1) {
                    context.getContentResolver().delete(
                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                            MediaStore.Images.Media._ID + " = " + imageid, null);

                }
            }
        }
    }


    /**
     * Euclidean distance; for example, (0,0) to (3,4) gives sqrt(9+16) = 5.
     */
    public static float getDistance(float x1, float y1, float x2,
                                    float y2) {
        double x = Math.pow(x1 - x2, 2);
        double result;
        double y = Math.pow(y1 - y2, 2);
        result = (x + y);
        return (float) Math.pow(result, 0.5);
    }

    /**
     * save the jpeg data to the given path, creating the folder if needed
     *
     * @param fullpath absolute path
     * @param jpegData jpg byte data info
     */
    public static void saveImage(String fullpath, byte[] jpegData) {
        if (fullpath == null) {
            ArcLog.e(TAG, "saveImage fullpath is null");
            return;
        } else if (jpegData == null) {
            ArcLog.e(TAG, "saveImage jpegData is null");
            return;
        }

        // The directory is everything up to and including the last '/', so "/sdcard/out/a.jpg"
        // gives "/sdcard/out/".
        String resultDir = null;
        if (fullpath != null) {
            resultDir = fullpath.substring(0, fullpath.lastIndexOf("/") + 1);
        }

        File resultFolder = new File(resultDir);
        if (!resultFolder.exists()) {
            ArcLog.e(TAG, "resultDir = " + resultDir + "is not exist");
            // The mkdirs result is not checked; if creation fails, the FileOutputStream below
            // throws and the method logs and returns.
            resultFolder.mkdirs();
            ArcLog.e(TAG, "resultDir = " + resultDir + ", mkdirs the path, now it is ok");
        } else {
            ArcLog.e(TAG, "resultDir = " + resultDir + "is exist");
        }

        BufferedOutputStream bos = null;
        try {
            bos = new BufferedOutputStream(new FileOutputStream(fullpath));
        } catch (IOException e) {
            ArcLog.e(TAG, "BufferedOutputStream have something wrong.");
            e.printStackTrace();
            return;
        }

        // Errors are only logged. The method has no return value, so callers cannot tell whether
        // the write succeeded.
        try {
            if (bos != null) {
                bos.write(jpegData);
            }
            if (bos != null) {
                bos.flush();
                bos.close();
            }
        } catch (IOException e) {
            ArcLog.e(TAG, "BufferedOutputStream have something wrong.");
            e.printStackTrace();
            return;
        } finally {
            try {
                bos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return;
    }


    /**
     * Returns null for a null or recycled source. Degree 0 returns the same object untouched.
     */
    public static Bitmap rotateBitmap(Bitmap src, int degree, Bitmap.Config config) {
        if (src == null || src.isRecycled()) {
            return null;
        }
        Bitmap bitmap;
        if (degree != 0) {   // 需要旋转
            Matrix matrix = new Matrix();
            matrix.reset();
            // Holds the four corners as x,y pairs. After rotation about the centre, their bounding
            // box gives the output size: 400x300 at 90 degrees gives 300x400. Other angles give a
            // larger box with empty corners.
            float[] srctmp = new float[]{0, 0,
                    src.getWidth(), src.getHeight(),
                    0, src.getHeight(),
                    src.getWidth(), 0,};

            matrix.postRotate(degree, src.getWidth() / 2, src.getHeight() / 2);
            matrix.mapPoints(srctmp);

            float max = Math.max(srctmp[0], Math.max(srctmp[2], Math.max(srctmp[4], srctmp[6])));
            float min = Math.min(srctmp[0], Math.min(srctmp[2], Math.min(srctmp[4], srctmp[6])));
            int width = (int) (max - min);

            max = Math.max(srctmp[1], Math.max(srctmp[3], Math.max(srctmp[5], srctmp[7])));
            min = Math.min(srctmp[1], Math.min(srctmp[3], Math.min(srctmp[5], srctmp[7])));
            int height = (int) (max - min);

            matrix.reset();
            // Shifts the source so its centre lands on the new canvas centre, then rotates about
            // that centre. For 400x300 to 300x400 the shift is (-50, 50), putting the centre at
            // (150, 200). Integer division can lose half a pixel on odd sizes.
            matrix.setTranslate(-(src.getWidth() - width) / 2,
                    -(src.getHeight() - height) / 2);
            matrix.postRotate(degree, width / 2, height / 2);


            bitmap = Bitmap.createBitmap(width, height, config);
            Canvas canvas = new Canvas(bitmap);
            canvas.drawBitmap(src, matrix, new Paint());

            // The caller's source is recycled here, so only the returned bitmap may be used
            // afterwards.
            recycleBitmap(src);

        } else {
            bitmap = src;
        }
        return bitmap;
    }

    public static void recycleBitmap(Bitmap bitmap) {
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }

    /**
     * Refresh the media store record of the given picture
     *
     * @param context context whose content resolver and broadcasts are used
     * @param jpegPath path of the JPEG
     */
    public static final boolean refreshDBRecords(final Context context, String jpegPath) {
        // Drops the existing media store row for the path, then re-inserts it with the current
        // size and modification time and asks the media scanner to rescan. Returns false, with the
        // old row already removed, when the file no longer exists.
        Uri uri;
        Cursor cursor = null;

        // Newest rows come first, so when several rows share the path, the first one is the one
        // removed.
        String strOrderClause = MediaStore.Images.Media.DATE_TAKEN + " DESC, " + MediaStore.Images.Media._ID + " DESC";
        int id = 0;
        try {
            /* search for the file in media store */
            cursor = context.getContentResolver()
                    .query(
                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                            new String[]{MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA},
                            MediaStore.Images.Media.DATA + "=?",
                            new String[]{jpegPath},
                            strOrderClause);

            if (cursor != null && cursor.moveToFirst()) {
                do {
                    id = cursor.getInt(0);
                    String fileName = cursor.getString(1);
                    if (fileName.equalsIgnoreCase(jpegPath)) {
                        break;
                    }
                }
                while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null) cursor.close();
        }

        // An id of 0 means no row was found; only one row is ever deleted per call.
        if (id != 0) {
            // delete entry in media store
            uri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
            context.getContentResolver().delete(uri, null, null);
        }

        File file = new File(jpegPath);
        boolean dbUpdated;
        if (file.exists() == false) {
            dbUpdated = false;
        } else {
            /*
             * insert into database
			 */

            String fileName = file.getName();
            String filePath = file.getAbsolutePath();
            String mimeType = "image/jpeg";

            ContentValues newValues = new ContentValues(6);
            newValues.put(MediaStore.Images.Media.TITLE, fileName);
            newValues.put(MediaStore.Images.Media.DISPLAY_NAME, fileName);
            newValues.put(MediaStore.Images.Media.DATA, filePath);
            newValues.put(MediaStore.Images.Media.DATE_MODIFIED, file.lastModified() / 1000);
            newValues.put(MediaStore.Images.Media.SIZE, file.length());
            newValues.put(MediaStore.Images.Media.MIME_TYPE, mimeType);

            uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            ContentResolver cr = context.getContentResolver();
            cr.insert(uri, newValues);

            Uri data = Uri.parse("file://" + jpegPath);
            // The broadcast lets the system scanner fill in metadata the manual insert does not
            // supply.
            context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, data));
            dbUpdated = true;
        }
        return dbUpdated;
    }

    /**
     * 判断两个float是否相等
     */
    public static boolean equals(float a, float b) {
        // Uses a fixed absolute tolerance of 1e-6 with strict bounds; for example, 1.0f and
        // 1.0000005f compare equal.
        return (a < b + 0.000001f && a > b - 0.000001f);
    }

    /**
     * 判断所选内存卡是否为扩展卡（目录无法创建时返回true）
     */
    public static boolean isExSDCard(String savePath) {
        // Null returns true. An existing directory returns false. A missing one is created, and
        // the result is true only if creation fails or throws.
        boolean result = true;
        if (null != savePath) {
            try {
                File file = new File(savePath);
                if (!file.exists()) {
                    result = file.mkdirs();
                } else {
                    result = true;
                }
                // Flips "directory usable" into the method's meaning, where true marks a location
                // that could not be created.
                result = !result;
            } catch (Exception e) {
                result = true;
            }
        }
        return result;
    }

}
