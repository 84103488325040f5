/*
 * Checks the Utils and ImageExif helpers on real files in a temporary folder and on bitmaps made
 * in memory: file-list checks, sampled decoding, quarter turns of points and bitmaps, saving into
 * new folders, isExSDCard's folder test and EXIF orientation as degrees.
 */
package com.arcsoft.demo.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.media.ExifInterface;

import com.arcsoft.demo.piclear.MSize;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void aGapInTheFileListFailsTheCheck() throws Exception {
        String a = folder.newFile("a").getPath();
        String c = folder.newFile("c").getPath();
        ArrayList<String> list = new ArrayList<>(Arrays.asList(a, folder.getRoot() + "/b", c));

        // A count of 3 reaches the missing second entry, 1 checks only the first file, and 4 asks
        // for more entries than the list holds.
        assertFalse(Utils.isFileListExist(list, 3));
        assertTrue(Utils.isFileListExist(list, 1));
        assertFalse(Utils.isFileListExist(list, 4));
    }

    @Test
    public void decodeSamplesByTheSmallerRatioOnlyWhenBothSidesAreLarger() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        byte[] jpeg = out.toByteArray();

        // For 100×150 the ratios are 400/100 = 4 and 300/150 = 2, the smaller one wins and the
        // width halves to 200; for 500×100 the width 400 is below 500, so nothing is sampled.
        assertEquals(200, Utils.decodeBitmapFromArray(jpeg, 100, 150).getWidth());
        assertEquals(400, Utils.decodeBitmapFromArray(jpeg, 500, 100).getWidth());
    }

    @Test
    public void rotatePointTurnsBackEachQuarter() {
        MSize size = new MSize(100, 50);
        Point p = new Point(10, 20);
        // In a 100×50 size, 90° maps (x, y) to (y, 50 − x), 180° to (100 − x, 50 − y) and 270° to
        // (100 − y, x); at 45° the point comes back as it was.
        assertEquals(new Point(20, 40), Utils.rotatePoint(p, 90, size));
        assertEquals(new Point(90, 30), Utils.rotatePoint(p, 180, size));
        assertEquals(new Point(80, 10), Utils.rotatePoint(p, 270, size));
        assertEquals(p, Utils.rotatePoint(p, 45, size));
    }

    @Test
    public void rotateBitmapSwapsTheSidesOfAQuarterTurn() {
        Bitmap src = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        // A zero angle hands back the source object itself.
        assertSame(src, Utils.rotateBitmap(src, 0, Bitmap.Config.RGB_565));

        Bitmap turned = Utils.rotateBitmap(src, 90, Bitmap.Config.RGB_565);
        assertEquals(300, turned.getWidth());
        assertEquals(400, turned.getHeight());
        // A quarter turn recycles the source, so a caller must not use it after the call.
        assertTrue(src.isRecycled());
    }

    @Test
    public void saveImageMakesItsFolder() throws Exception {
        File file = new File(folder.getRoot(), "new/dir/result.jpg");
        Utils.saveImage(file.getPath(), new byte[]{1, 2, 3});
        assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void isExSDCardOnlyForAFolderThatCannotBeMade() throws Exception {
        // null gives true; an existing folder gives false, as does a missing one that can be
        // created, which is left created; a path under a plain file can't become a folder and
        // gives true.
        assertTrue(Utils.isExSDCard(null));
        assertFalse(Utils.isExSDCard(folder.getRoot().getPath()));
        assertFalse(Utils.isExSDCard(folder.getRoot() + "/made"));
        assertTrue(new File(folder.getRoot(), "made").isDirectory());
        assertTrue(Utils.isExSDCard(folder.newFile() + "/under"));
    }

    @Test
    public void exifOrientationMapsToDegrees() throws Exception {
        File photo = folder.newFile("photo.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        assertEquals(0, ImageExif.getExifOrientation(photo.getPath()));
        int[][] cases = {{ExifInterface.ORIENTATION_ROTATE_90, 90}, {ExifInterface.ORIENTATION_ROTATE_180, 180},
                {ExifInterface.ORIENTATION_ROTATE_270, 270}, {ExifInterface.ORIENTATION_FLIP_HORIZONTAL, 0}};
        for (int[] c : cases) {
            ExifInterface exif = new ExifInterface(photo.getPath());
            exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(c[0]));
            exif.saveAttributes();
            // Each pass rewrites the tag in the same file; a horizontal flip maps to 0, as does a
            // missing file.
            assertEquals(c[1], ImageExif.getExifOrientation(photo.getPath()));
        }
        assertEquals(0, ImageExif.getExifOrientation(folder.getRoot() + "/missing.jpg"));
    }
}
