/*
 * One test for each thing the screen does, each started as a camera app starts it
 * (PiClearLaunch.start) on a burst that BurstMaker writes: five photos with a blue square at
 * another place in each.
 */
package com.arcsoft.demo.piclear;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.arcsoft.demo.zoom.ArcZoomControl;
import com.arcsoft.demo.zoom.EdgeView;
import com.arcsoft.demo.zoom.ImageZoomView;
import com.arcsoft.demo.zoom.ZoomState;
import com.arcsoft.piclear.ArcPiClear;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.List;

/**
 * Each test gets a fresh temporary folder from the rule, so photos that one test deletes or writes
 * never reach another.
 */
@RunWith(RobolectricTestRunner.class)
public class PiClearAppActivityTest {
    // The first photo's square, whose centre the tests look at and tap
    private static final int SQUARE_X = BurstMaker.squareLeft(0) + BurstMaker.SQUARE / 2;
    /**
     * The centre of the first photo's square is at column 10 + 10 = 20, row 20 + 10 = 30.
     */
    private static final int SQUARE_Y = 20 + BurstMaker.SQUARE / 2;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private List<String> mPhotos;
    /**
     * Set by open to a file in an out folder under the temporary root; assertSaved decodes it.
     */
    private String mResult;

    /**
     * Writes the burst, then launches the screen on it; tests call get() for the activity or drive
     * its lifecycle through the controller.
     */
    private ActivityController<PiClearAppActivity> open(int count, boolean moving, int exifOrientation) throws Exception {
        mPhotos = BurstMaker.write(folder.getRoot(), count, moving, exifOrientation);
        mResult = folder.getRoot() + "/out/result.jpg";
        return PiClearLaunch.start(mPhotos, mResult);
    }

    /**
     * A pixel counts as background when each channel is within 20 of grey 128, which allows for
     * JPEG error; the blue square (0, 0, 255) fails on red and blue.
     */
    private static boolean isBackground(int pixel) {
        return Math.abs(Color.red(pixel) - 128) < 20 && Math.abs(Color.green(pixel) - 128) < 20
                && Math.abs(Color.blue(pixel) - 128) < 20;
    }

    /**
     * Reads the image view's private mBitmap field by reflection.
     */
    private static Bitmap shown(PiClearAppActivity activity) {
        return ReflectionHelpers.getField(activity.findViewById(R.id.imageview), "mBitmap");
    }

    // The shown bitmap's pixel at a point of the photo, for a photo turned by degrees (0 or 90)
    private static int shownPixel(PiClearAppActivity activity, int x, int y, int degrees) {
        Bitmap bitmap = shown(activity);
        // Shown pixels per photo pixel: the photo's 160-px width lies along the shown width
        // unturned, and along the shown height when turned.
        int scale = degrees == 0 ? bitmap.getWidth() / BurstMaker.WIDTH : bitmap.getHeight() / BurstMaker.WIDTH;
        // Turned a quarter, photo point (x, y) sits at column width - y*scale, row x*scale. For
        // the 960×1280 bitmap, the square centre (20, 30) reads column 720, row 160.
        return degrees == 0 ? bitmap.getPixel(x * scale, y * scale) : bitmap.getPixel(bitmap.getWidth() - y * scale, x * scale);
    }

    /**
     * Builds one event with a pointer per (x, y) pair, with ids 0, 1 and so on, and dispatches it
     * through the view so its touch listener sees it. A shared downTime ties the events into one
     * gesture.
     */
    private static void touch(View view, long downTime, int action, float... xy) {
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        view.dispatchTouchEvent(MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, count,
                properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    /**
     * Touches down and up at one point, then lets thenWait ms pass; 500 ms outlasts the platform's
     * default 300 ms double-tap timeout, so a single tap is confirmed.
     */
    private static void tapAt(View view, float x, float y, long thenWait) {
        long downTime = SystemClock.uptimeMillis();
        touch(view, downTime, MotionEvent.ACTION_DOWN, x, y);
        touch(view, downTime, MotionEvent.ACTION_UP, x, y);
        PiClearLaunch.runFor(thenWait);
    }

    // Taps the image view where a point of the photo is shown, the bitmap fitted and centred
    private static void tapPhoto(PiClearAppActivity activity, int x, int y, int degrees) {
        View view = activity.findViewById(R.id.imageview);
        Bitmap bitmap = shown(activity);
        // The fit scale keeps the bitmap's aspect; the bitmap is centred, so each axis is offset
        // by half its leftover space.
        float scale = Math.min((float) view.getWidth() / bitmap.getWidth(), (float) view.getHeight() / bitmap.getHeight());
        // Bitmap pixels per photo pixel, taken along the long side so that it holds for either
        // turn.
        float markScale = (float) Math.max(bitmap.getWidth(), bitmap.getHeight()) / BurstMaker.WIDTH;
        float shownX = degrees == 0 ? x * markScale : bitmap.getWidth() - y * markScale;
        float shownY = degrees == 0 ? y * markScale : x * markScale;
        // For example, a 1280×960 bitmap in a 320×480 view gives scale 0.25 and offsets 0 and 120,
        // so photo point (20, 30), at bitmap (160, 240), is tapped at (40, 180).
        tapAt(view, (view.getWidth() - bitmap.getWidth() * scale) / 2 + shownX * scale,
                (view.getHeight() - bitmap.getHeight() * scale) / 2 + shownY * scale, 500);
    }

    /**
     * True for an empty list.
     */
    private static boolean allExist(List<String> paths) {
        for (String path : paths) {
            if (!new File(path).exists()) {
                return false;
            }
        }
        return true;
    }

    @Test
    public void openBurstShowsTheErasedPhoto() throws Exception {
        // With five photos and a moving square, one object is found and erased at start, so the
        // square's spot is grey.
        PiClearAppActivity activity = open(5, true, 0).get();

        assertEquals(1, activity.getMaskNum());
        assertTrue(isBackground(shownPixel(activity, SQUARE_X, SQUARE_Y, 0)));
        // Loading ran to the end and its dialog is closed.
        assertEquals(100, ((ProgressBar) ReflectionHelpers.getField(activity, "mProgressBar")).getProgress());
        assertTrue(activity.findViewById(R.id.actionbar_layout).isShown());
        assertFalse(((Dialog) ReflectionHelpers.getField(activity, "mProgressingDialog")).isShowing());

        // Moved down by a margin, the view still draws the photo fitted from its own top
        View view = activity.findViewById(R.id.imageview);
        ((ViewGroup.MarginLayoutParams) view.getLayoutParams()).topMargin = 100;
        view.requestLayout();
        PiClearLaunch.runFor(100);
        Bitmap drawn = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(drawn));
        // The fitted photo's top within the view, with the photo taking the full width at 120/160
        // of it. The pixel five rows below is grey only if drawing starts at the view's own top,
        // not shifted by the margin.
        int photoTop = (view.getHeight() - view.getWidth() * BurstMaker.HEIGHT / BurstMaker.WIDTH) / 2;
        assertTrue(isBackground(drawn.getPixel(view.getWidth() / 2, photoTop + 5)));
    }

    @Test
    public void aShortOrBrokenBurstClosesTheScreenAndKeepsItsFiles() throws Exception {
        // Four photos are too few: the screen closes at once and leaves the photos on disk.
        assertTrue(open(4, true, 0).get().isFinishing());
        assertTrue(allExist(mPhotos));

        List<String> photos = BurstMaker.write(folder.newFolder(), 5, true, 0);
        // A missing third photo also closes the screen; it is taken off the list before the others
        // are checked.
        new File(photos.get(2)).delete();
        assertTrue(PiClearLaunch.start(photos, mResult).get().isFinishing());
        photos.remove(2);
        assertTrue(allExist(photos));
    }

    @Test
    public void aStillBurstSaysNoMovingObjects() throws Exception {
        // Without movement nothing is found: there is no object, the fail-to-detect notice shows,
        // and the show-objects button is gone.
        PiClearAppActivity activity = open(5, false, 0).get();

        assertEquals(0, activity.getMaskNum());
        assertTrue(activity.findViewById(R.id.description_piclear).isShown());
        assertEquals(activity.getString(R.string.modified_pop_up_fail_to_detection),
                ((TextView) activity.findViewById(R.id.text_view_description_piclear)).getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.show_object_layout).getVisibility());
    }

    @Test
    public void showMovingObjectsAndBack() throws Exception {
        PiClearAppActivity activity = open(5, true, 0).get();
        View button = activity.findViewById(R.id.show_object_layout);
        TextView text = activity.findViewById(R.id.show_Object_Button_text);

        // The first click shows the original with the square and the notice; the second goes back
        // to the erased photo.
        button.performClick();
        assertFalse(isBackground(shownPixel(activity, SQUARE_X, SQUARE_Y, 0)));
        assertEquals(activity.getString(R.string.toggle_icon_for_moving_objects), text.getText().toString());
        assertTrue(activity.findViewById(R.id.manual_fail_text_layout).isShown());

        button.performClick();
        assertTrue(isBackground(shownPixel(activity, SQUARE_X, SQUARE_Y, 0)));
        assertEquals(activity.getString(R.string.icon_for_moving_objects), text.getText().toString());
        assertFalse(activity.findViewById(R.id.manual_fail_text_layout).isShown());
    }

    @Test
    public void tapKeepsOrErasesAnObjectOrTogglesTheActionBar() throws Exception {
        PiClearAppActivity activity = open(5, true, 0).get();
        activity.findViewById(R.id.show_object_layout).performClick();

        // With objects shown, a tap on the square keeps it: the mask count drops to 0, a notice
        // appears and the button text dims.
        tapPhoto(activity, SQUARE_X, SQUARE_Y, 0);
        assertEquals(0, activity.getMaskNum());
        assertEquals(activity.getString(R.string.new_fail_erase),
                ((TextView) activity.findViewById(R.id.text_view_description_piclear)).getText().toString());
        assertEquals(activity.getColor(R.color.show_Object_Button_color_dim),
                ((TextView) activity.findViewById(R.id.show_Object_Button_text)).getCurrentTextColor());

        // Tapping it again erases it once more and hides the notice.
        tapPhoto(activity, SQUARE_X, SQUARE_Y, 0);
        assertEquals(1, activity.getMaskNum());
        assertFalse(activity.findViewById(R.id.description_piclear).isShown());
        assertTrue(activity.findViewById(R.id.actionbar_layout).isShown());

        // At (120, 100), away from the square, each tap toggles the action bar and leaves the mask
        // count as it was.
        tapPhoto(activity, 120, 100, 0);
        assertFalse(activity.findViewById(R.id.actionbar_layout).isShown());
        tapPhoto(activity, 120, 100, 0);
        assertTrue(activity.findViewById(R.id.actionbar_layout).isShown());
        assertEquals(1, activity.getMaskNum());
    }

    private static void doubleTap(View view) {
        // The first tap waits only 100 ms, inside the double-tap timeout, so the second tap
        // completes a double tap.
        tapAt(view, 160, 235, 100);
        tapAt(view, 160, 235, 500);
    }

    @Test
    public void pinchDragAndDoubleTapZoomAndPan() throws Exception {
        PiClearAppActivity activity = open(5, true, 0).get();
        View view = activity.findViewById(R.id.imageview);
        ZoomState state = ((ArcZoomControl) ReflectionHelpers.getField(activity, "mZoomControl")).getZoomState();
        final int[] pulled = {0};
        ((ImageZoomView) view).setEdgeView(new EdgeView(activity, null) {
            @Override
            public void onPull(float deltaDistance, int edge) {
                pulled[0] |= edge;
            }
        });
        long downTime = SystemClock.uptimeMillis();

        touch(view, downTime, MotionEvent.ACTION_DOWN, 140, 230);
        // The second finger goes down, with pointer index 1 in the action's index bits, 40 px
        // right of the first.
        touch(view, downTime, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 140, 230, 180, 230);
        // The spread goes from 40 to 80, so the zoom is 2.
        touch(view, downTime, MotionEvent.ACTION_MOVE, 120, 230, 200, 230);
        assertEquals(2f, state.getZoom(), 0.01f);
        // A spread from 80 to 320 would give 8; it is clamped to MAX_ZOOM.
        touch(view, downTime, MotionEvent.ACTION_MOVE, 0, 230, 320, 230);
        assertEquals(ArcZoomControl.MAX_ZOOM, state.getZoom(), 0.01f);
        // Finger 1 lifts, so panning goes on with finger 0 at x 0.
        touch(view, downTime, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 0, 230, 320, 230);

        // Moving 160 px from the down point at 140 starts the pan; the two moves drag right by 600
        // px in all, far past the left limit.
        touch(view, downTime, MotionEvent.ACTION_MOVE, 300, 230);
        touch(view, downTime, MotionEvent.ACTION_MOVE, 600, 230);
        // The left limit at zoom 2.5 is 0.5 - 0.5 × 1.5 / 2.5 = 0.2.
        assertEquals(0.5f - 0.5f * (ArcZoomControl.MAX_ZOOM - 1) / ArcZoomControl.MAX_ZOOM, state.getPanX(), 0.001f);
        assertEquals(ZoomState.EDGE_LEFT, state.getEffectDirection());
        // 2 is EdgeView's pull code for the left side, which matches the EDGE_LEFT bit.
        assertEquals(2, pulled[0]);
        touch(view, downTime, MotionEvent.ACTION_UP, 600, 230);
        // Lifting the finger clears the edge bits through endPan.
        assertEquals(0, state.getEffectDirection());
        PiClearLaunch.runFor(500);

        // From 2.5 the first double tap returns to fit, centred; from fit the next zooms to 2.
        doubleTap(view);
        assertEquals(1f, state.getZoom(), 0.001f);
        assertEquals(0.5f, state.getPanX(), 0.001f);
        doubleTap(view);
        assertEquals(2f, state.getZoom(), 0.001f);
    }

    /**
     * After a second of looper time, the screen has finished with OK and the result path as its
     * path extra. The saved JPEG is the photo's 160×120 with the square erased, and every burst
     * photo is deleted.
     */
    private void assertSaved(PiClearAppActivity activity) {
        PiClearLaunch.runFor(1000);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(mResult, shadowOf(activity).getResultIntent().getStringExtra("path"));
        Bitmap saved = BitmapFactory.decodeFile(mResult);
        assertEquals(BurstMaker.WIDTH, saved.getWidth());
        assertEquals(BurstMaker.HEIGHT, saved.getHeight());
        assertTrue(isBackground(saved.getPixel(SQUARE_X, SQUARE_Y)));
        for (String photo : mPhotos) {
            assertFalse(new File(photo).exists());
        }
    }

    @Test
    public void saveByButtonBackOrLeavingWritesTheErasedPhoto() throws Exception {
        PiClearAppActivity activity = open(5, true, 0).get();
        activity.findViewById(R.id.save_layout).performClick();
        assertSaved(activity);

        activity = open(5, true, 0).get();
        activity.onBackPressed();
        assertSaved(activity);

        ActivityController<PiClearAppActivity> controller = open(5, true, 0);
        // Leaving the screen: pause, then the user-leave hint.
        controller.pause().userLeaving();
        assertSaved(controller.get());

        // Started without a result path, the engine has nothing to save: Back closes as Cancel
        activity = PiClearLaunch.start(BurstMaker.write(folder.newFolder(), 5, true, 0), null).get();
        activity.onBackPressed();
        PiClearLaunch.runFor(1000);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }

    @Test
    public void cancelWritesNothingAndDeletesThePhotosOnClose() throws Exception {
        ActivityController<PiClearAppActivity> controller = open(5, true, 0);
        // Cancel closes the screen with RESULT_CANCELED but keeps the photos until it is
        // destroyed.
        controller.get().findViewById(R.id.cancel_layout).performClick();

        assertTrue(controller.get().isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(controller.get()).getResultCode());
        assertTrue(allExist(mPhotos));
        controller.pause().stop().destroy();
        // After destroy, no result was written and the photos are gone.
        assertFalse(new File(mResult).exists());
        assertFalse(new File(mPhotos.get(0)).exists());
    }

    @Test
    public void rotationSwitchesTheActionBarBetweenWordsAndIcons() throws Exception {
        ActivityController<PiClearAppActivity> controller = open(5, true, 0);
        PiClearAppActivity activity = controller.get();
        View save = activity.findViewById(R.id.save_layout);
        Configuration config = new Configuration(activity.getResources().getConfiguration());

        config.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // Landscape shows text labels, and a long press shows no toast.
        controller.configurationChange(config);
        assertTrue(activity.findViewById(R.id.save_Button_TEXT_LAYOUT).isShown());
        assertTrue(activity.findViewById(R.id.show_Object_Button_TEXT_LAYOUT).isShown());
        save.performLongClick();
        assertNull(ShadowToast.getLatestToast());

        config.orientation = Configuration.ORIENTATION_PORTRAIT;
        // Portrait shows only icons, and a long press toasts the button's name.
        controller.configurationChange(config);
        assertFalse(activity.findViewById(R.id.save_Button_TEXT_LAYOUT).isShown());
        assertTrue(activity.findViewById(R.id.save_imageview).isShown());
        save.performLongClick();
        assertEquals(activity.getString(R.string.save_btn),
                ((TextView) ShadowToast.getLatestToast().getView()).getText().toString());
    }

    private static void ejectCard() {
        // Broadcasts a media eject for a card path, then lets a second pass.
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent(Intent.ACTION_MEDIA_EJECT, Uri.parse("file:///storage/sdcard1")));
        PiClearLaunch.runFor(1000);
    }

    @Test
    public void ejectingTheCardClosesTheScreenOnlyWhenTheResultFolderIsGone() throws Exception {
        PiClearAppActivity activity = open(5, true, 0).get();
        ejectCard();
        // The result folder is in the temporary folder, which is still there, so the screen stays
        // and can still save.
        assertFalse(activity.isFinishing());
        activity.findViewById(R.id.save_layout).performClick();
        assertSaved(activity);

        List<String> photos = BurstMaker.write(folder.newFolder(), 5, true, 0);
        // newFile() makes a plain file, so no folder can exist under it, and the eject closes the
        // screen.
        activity = PiClearLaunch.start(photos, folder.newFile() + "/out/result.jpg").get();
        ejectCard();
        assertTrue(activity.isFinishing());

        // With no result path, the eject leaves the screen open.
        activity = PiClearLaunch.start(BurstMaker.write(folder.newFolder(), 5, true, 0), null).get();
        ejectCard();
        assertFalse(activity.isFinishing());
    }

    @Test
    public void anExifTurnedBurstIsShownUprightAndTapsStillLand() throws Exception {
        // EXIF orientation 6 asks for a 90-degree turn.
        PiClearAppActivity activity = open(5, true, 6).get();
        // The photo is shown upright: 960 wide and 1280 high, 8 times the photo's turned size.
        assertEquals(BurstMaker.HEIGHT * 8, shown(activity).getWidth());
        assertEquals(BurstMaker.WIDTH * 8, shown(activity).getHeight());

        activity.findViewById(R.id.show_object_layout).performClick();
        assertFalse(isBackground(shownPixel(activity, SQUARE_X, SQUARE_Y, 90)));
        // Tapping where the turned square shows still keeps it.
        tapPhoto(activity, SQUARE_X, SQUARE_Y, 90);
        assertEquals(0, activity.getMaskNum());
    }

    private static byte[] maskOverSquare() {
        // The mask is at the shown 8-times size, white except for black over the first square:
        // columns 80 to 240 and rows 160 to 320, which are photo rows 20 to 40.
        Bitmap mask = Bitmap.createBitmap(BurstMaker.WIDTH * 8, BurstMaker.HEIGHT * 8, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(mask);
        canvas.drawColor(Color.WHITE);
        Paint paint = new Paint();
        paint.setColor(Color.BLACK);
        canvas.drawRect(BurstMaker.squareLeft(0) * 8, 160, (BurstMaker.squareLeft(0) + BurstMaker.SQUARE) * 8, 320, paint);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        mask.compress(Bitmap.CompressFormat.JPEG, 95, out);
        return out.toByteArray();
    }

    private static int resultPixel(PicClearEngine engine) {
        byte[] result = engine.getResult();
        // Decodes the engine's current result and reads the square's centre, which assumes the
        // result is at photo size.
        return BitmapFactory.decodeByteArray(result, 0, result.length).getPixel(SQUARE_X, SQUARE_Y);
    }

    @Test
    public void aDrawnMaskErasesItsAreaAndUndoTakesItBack() throws Exception {
        PicClearEngine engine = ReflectionHelpers.getField(open(5, true, 0).get(), "mPicClearEngine");
        // A mark at the square's centre keeps the object, so the result shows blue there.
        engine.getProcessObjectInMarkImage(SQUARE_X, SQUARE_Y);
        assertFalse(isBackground(resultPixel(engine)));

        // The drawn mask erases its area and reports MOR_REMOVE.
        engine.ProcessManualObjectInMarkImage(maskOverSquare(), ArcGlobalDef.ARCPICLEAR_MUAUL_MASK_DO);
        assertEquals(ArcPiClear.MOR_REMOVE, engine.getProcessResult());
        assertTrue(isBackground(resultPixel(engine)));

        // Undo brings the square back with MOR_RECOVER; a second undo reports MOR_BLANK.
        engine.ProcessManualObjectInMarkImage(null, ArcGlobalDef.ARCPICLEAR_MUAUL_MASK_UNDO);
        assertEquals(ArcPiClear.MOR_RECOVER, engine.getProcessResult());
        assertFalse(isBackground(resultPixel(engine)));
        engine.ProcessManualObjectInMarkImage(null, ArcGlobalDef.ARCPICLEAR_MUAUL_MASK_UNDO);
        assertEquals(ArcPiClear.MOR_BLANK, engine.getProcessResult());
    }
}
