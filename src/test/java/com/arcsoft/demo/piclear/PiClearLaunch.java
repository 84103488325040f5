/*
 * The start: runs the screen in its host as a camera app would. Given -Dphotos (a folder of five or
 * more JPEGs of one scene) and -Dresult (the JPEG to write), it sends the Intent that
 * PiClearAppActivity reads, runs it until processing has finished, writes a PNG of the screen to
 * target/piclear-screen.png and prints what the screen shows; then it presses Back, as a user
 * leaving the screen does, and prints the result. A screen that closed at once (too few photos, or
 * one that isn't a file) is only reported. Its name keeps it out of `mvn test`.
 */
package com.arcsoft.demo.piclear;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PiClearLaunch {

    /**
     * Starts the screen with the Intent that a camera app sends and runs it until processing has
     * finished.
     */
    public static ActivityController<PiClearAppActivity> start(List<String> photos, String result)
            throws InterruptedException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        if (!photos.isEmpty()) {
            BitmapFactory.decodeFile(photos.get(0), options);
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PiClearAppActivity.class)
                .putStringArrayListExtra(ArcGlobalDef.ARCSOFT_PICLEAR_FILE_LIST_KEY, new ArrayList<>(photos))
                .putExtra(ArcGlobalDef.ARCSOFT_PICLEAR_PICTURE_SIZE_KEY, new int[]{options.outWidth, options.outHeight})
                .putExtra(ArcGlobalDef.ARCSOFT_PICLEAR_RESULTFILEPATH_KEY, result);
        ActivityController<PiClearAppActivity> controller =
                Robolectric.buildActivity(PiClearAppActivity.class, intent).setup();
        Thread engine = ReflectionHelpers.getField(controller.get(), "mInitEngineThread");
        if (engine != null) {
            engine.join();
        }
        runFor(1000);
        return controller;
    }

    /** Runs the main looper for the given time, as the screen's delayed messages need. */
    public static void runFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void launch() throws Exception {
        File[] files = new File(System.getProperty("photos")).listFiles(
                (dir, name) -> name.toLowerCase().endsWith(".jpg") || name.toLowerCase().endsWith(".jpeg"));
        Arrays.sort(files);
        List<String> photos = new ArrayList<>();
        for (File file : files) {
            photos.add(file.getAbsolutePath());
        }
        String result = new File(System.getProperty("result")).getAbsolutePath();
        PiClearAppActivity activity = start(photos, result).get();
        if (activity.isFinishing()) {
            System.out.println("the screen closed at once: photos " + photos
                    + ", result code " + shadowOf(activity).getResultCode());
            return;
        }

        View screen = activity.getWindow().getDecorView();
        Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(shot));
        try (FileOutputStream out = new FileOutputStream("target/piclear-screen.png")) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        View description = activity.findViewById(R.id.description_piclear);
        System.out.println("objects found: " + activity.getMaskNum());
        System.out.println("action bar visible: " + activity.findViewById(R.id.actionbar_layout).isShown());
        System.out.println("description visible: " + description.isShown() + ", text: "
                + ((TextView) activity.findViewById(R.id.text_view_description_piclear)).getText());
        System.out.println("screenshot: target/piclear-screen.png");

        activity.onBackPressed();
        runFor(1000);
        Intent data = shadowOf(activity).getResultIntent();
        BitmapFactory.Options saved = new BitmapFactory.Options();
        saved.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(result, saved);
        System.out.println("result code: " + shadowOf(activity).getResultCode()
                + ", path: " + (data == null ? null : data.getStringExtra("path")));
        System.out.println("saved photo: " + saved.outWidth + "x" + saved.outHeight);
    }
}
