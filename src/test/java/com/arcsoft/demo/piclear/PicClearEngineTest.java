/*
 * Checks two size conversions around the PiClear engine: the mark image height taken from the
 * photo's aspect, and object rects reported at photo size scaled down to the mark image.
 */
package com.arcsoft.demo.piclear;

import static org.junit.Assert.assertEquals;

import android.graphics.Rect;

import com.arcsoft.piclear.ArcPiClear;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class PicClearEngineTest {

    @Test
    public void markImageHeightFollowsThePhotosAspect() {
        MSize markImageSize = new MSize(640, 0);
        new PicClearEngine().initPiclearEngine(5, ArcGlobalDef.ARCPICLEAR_MUAUL_MODE, new MSize(2592, 1944), markImageSize);
        // 640 × 1944 / 2592 = 480, so a 4:3 photo gives a 640×480 mark image.
        assertEquals(480, markImageSize.height);
    }

    @Test
    public void objectRectsAreScaledToTheMarkImage() {
        ArcPiClear piClear = new ArcPiClear();
        piClear.ArcPiClear_SetPhotoSize(4000, 3000);
        piClear.ArcPiClear_SetMarkImageSize(800, 600);
        ReflectionHelpers.callInstanceMethod(piClear, "OnMarkRect",
                ClassParameter.from(Object.class, new Rect[]{new Rect(1000, 600, 2001, 1500)}));

        // Both axes scale by 800/4000 = 1/5; the right edge 2001 gives 400.2, and 400 is expected.
        assertEquals(new Rect(200, 120, 400, 300), ((Rect[]) piClear.ArcPiClear_GetObjectArea())[0]);
    }
}
