/*
 * Reads the rotation that a photo's EXIF orientation tag asks for.
 */
package com.arcsoft.demo.utils;

import android.media.ExifInterface;

import java.io.IOException;

public class ImageExif {
    private final static String TAG = "ArcImageExif";

    /**
     * Returns 0, 90, 180 or 270; 0 when the tag is missing or the file can't be read.
     */
    public static int getExifOrientation(String path) {
        int degree = 0;
        try {
            ExifInterface exif = new ExifInterface(path);
            switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    degree = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    degree = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    degree = 270;
                    break;
                default:
                    break;
            }
        } catch (IOException e) {
            ArcLog.e(TAG, "cannot read exif of " + path);
        }
        return degree;
    }
}
