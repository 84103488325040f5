/*
 * Test data: writes bursts of small JPEGs of a plain grey scene, with a blue square at another
 * place in each photo when something moves.
 */
package com.arcsoft.demo.piclear;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.ExifInterface;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class BurstMaker {
    public static final int WIDTH = 160;
    public static final int HEIGHT = 120;
    public static final int SQUARE = 20;
    public static final int BACKGROUND = Color.rgb(128, 128, 128);

    /** The square's left edge in photo i; it stands at (squareLeft(0), 20) in the first photo. */
    public static int squareLeft(int i) {
        return 10 + 28 * i;
    }

    /**
     * Writes count photos into folder; with moving, photo i has the square at squareLeft(i); with
     * exifOrientation non-zero, each photo carries that EXIF orientation tag.
     */
    public static List<String> write(File folder, int count, boolean moving, int exifOrientation) throws IOException {
        List<String> paths = new ArrayList<>();
        Paint paint = new Paint();
        paint.setColor(Color.BLUE);
        for (int i = 0; i < count; i++) {
            Bitmap photo = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(photo);
            canvas.drawColor(BACKGROUND);
            if (moving) {
                canvas.drawRect(squareLeft(i), 20, squareLeft(i) + SQUARE, 20 + SQUARE, paint);
            }
            File file = new File(folder, "photo" + i + ".jpg");
            try (FileOutputStream out = new FileOutputStream(file)) {
                photo.compress(Bitmap.CompressFormat.JPEG, 95, out);
            }
            if (exifOrientation != 0) {
                ExifInterface exif = new ExifInterface(file.getAbsolutePath());
                exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(exifOrientation));
                exif.saveAttributes();
            }
            paths.add(file.getAbsolutePath());
        }
        return paths;
    }
}
