/*
 * Runs the fm.photo plugin end to end. The page calls pickPhoto or capture, and the test waits for
 * the Activity the launcher starts for a result. It then builds that screen itself from the
 * started intent, works it, and hands the result code and intent back to the launcher, after which
 * the answer reaches the page. The started field carries the intent from opened to back, so each
 * opened must come before its back. Images are real PNG files in the app's files directory and are
 * also listed in the fake media provider.
 */
package com.garvalio.fm.plugins.photo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.widget.GridView;

import com.garvalio.fm.Page;
import com.garvalio.fm.plugins.photo.imagepicker.ui.ImageGridActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.concurrent.Callable;

import org.json.JSONArray;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/**
 * fm.photo from the page.
 */
@RunWith(RobolectricTestRunner.class)
public class PhotoTest {

    private final File dir = RuntimeEnvironment.getApplication().getFilesDir();
    /**
     * Each test gets a fresh Page, so its media list starts empty.
     */
    private final Page page = new Page();
    /**
     * Set by opened and read by back, because receiveResult needs the same intent that was started
     * in order to route the result.
     */
    private ShadowActivity.IntentForResult started;

    /**
     * Three images on the device, newest first.
     */
    private String[] images() throws Exception {
        String[] paths = new String[3];
        for (int i = 0; i < paths.length; i++) {
            // The paths are 0.png, 1.png and 2.png, listed in that order, so 0.png counts as the
            // newest.
            paths[i] = new File(dir, i + ".png").getPath();
            page.media.add(paths[i]);
            try (FileOutputStream out = new FileOutputStream(paths[i])) {
                // Each file is a real 100x80 PNG, so decoding and cropping have pixels to work
                // with.
                Bitmap.createBitmap(100, 80, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
        return paths;
    }

    /**
     * The screen that the page's call opened, started as Android starts it.
     */
    private Activity opened() {
        started = Page.until(new Callable<ShadowActivity.IntentForResult>() {
            @Override
            public ShadowActivity.IntentForResult call() {
                return shadowOf(page.activity).getNextStartedActivityForResult();
            }
        });
        // Robolectric does not start the launched Activity by itself, so it is built from the
        // started intent and run through setup. Every screen opened here is built as
        // ImageGridActivity, including the camera flow in the capture test.
        return Robolectric.buildActivity(ImageGridActivity.class, started.intent).setup().get();
    }

    private ViewGroup screen(Activity activity) {
        // The screen's root is the first child of the content frame; the tests treat its child 0
        // as the grid and its child 1 as the confirm button.
        return (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    /**
     * performItemClick passes each cell number as both the position and the id.
     */
    private void click(Activity picker, int... cells) {
        for (int cell : cells) {
            ((GridView) screen(picker).getChildAt(0)).performItemClick(null, cell, cell);
        }
    }

    /**
     * Hands the screen's result back to the page's Activity.
     */
    private void back(Activity activity) {
        // Hands the screen's own result code and intent to the launcher, as Android does when the
        // screen finishes.
        shadowOf(page.activity).receiveResult(started.intent, shadowOf(activity).getResultCode(),
                shadowOf(activity).getResultIntent());
    }

    @Test
    public void pickPhotoAnswersTheChosenImagesUpToTheCount() throws Exception {
        String[] images = images();
        page.call("fm.photo", "pickPhoto", "{\"count\":2}");
        Activity picker = opened();
        // With a limit of 2 the expected trace is: cell 1 picks images[0], cell 2 picks images[1],
        // cell 3 is refused at the limit, the second 2 drops images[1], and the second 3 picks
        // images[2]. That leaves images[0] and images[2] in that order.
        click(picker, 1, 2, 3, 2, 3);
        // Child 1 is the button that finishes the pick with the chosen paths.
        screen(picker).getChildAt(1).performClick();
        back(picker);
        assertEquals(new JSONArray(Arrays.asList(images[0], images[2])).toString(), page.answer(true).toString());
    }

    @Test
    public void pickPhotoOfOneCropsToTheGivenSize() throws Exception {
        images();
        String path = new File(dir, "photo.jpg").getPath();
        // With count 1 and isCrop set, the chosen image is cropped to 40x20 and written beside
        // path with _crop before the extension, so photo.jpg becomes photo_crop.jpg.
        page.call("fm.photo", "pickPhoto", "{\"count\":1,\"isCrop\":true,\"cropWidth\":40,\"cropHeight\":20,\"path\":\"" + path + "\"}");
        Activity picker = opened();
        click(picker, 2);
        screen(picker).getChildAt(1).performClick();
        back(picker);
        String crop = new File(dir, "photo_crop.jpg").getPath();
        assertEquals(crop, ((JSONArray) page.answer(true)).get(0));
        Bitmap bitmap = BitmapFactory.decodeFile(crop);
        assertEquals(40, bitmap.getWidth());
        assertEquals(20, bitmap.getHeight());
    }

    @Test
    public void captureAnswersThePathAndCancelsAnswerErrors() throws Exception {
        String path = new File(dir, "shot.jpg").getPath();
        page.call("fm.photo", "capture", "{\"path\":\"" + path + "\"}");
        Activity camera = opened();
        // The camera screen starts its own capture for a result and asks for the photo at path
        // through EXTRA_OUTPUT as a file Uri.
        ShadowActivity.IntentForResult shot = shadowOf(camera).getNextStartedActivityForResult();
        assertEquals(Uri.fromFile(new File(path)), shot.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        // The capture returns RESULT_OK with no data, so the answer is the requested path itself.
        shadowOf(camera).receiveResult(shot.intent, Activity.RESULT_OK, null);
        back(camera);
        assertEquals(path, page.answer(true));

        page.call("fm.photo", "capture", "{\"path\":\"" + path + "\"}");
        camera = opened();
        // A cancelled capture answers cancelCapture, and a back press in the picker below answers
        // cancelPick.
        shadowOf(camera).receiveResult(shadowOf(camera).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        back(camera);
        assertEquals("cancelCapture", page.answer(false));

        // pickPhoto with no options still opens the picker.
        page.call("fm.photo", "pickPhoto", "{}");
        Activity picker = opened();
        picker.onBackPressed();
        back(picker);
        assertEquals("cancelPick", page.answer(false));

        // A path without an extension throws in the async block: the throw answers the error.
        page.call("fm.photo", "capture", "{\"path\":\"shot\"}");
        // Only the failure is checked, not its message.
        page.answer(false);
    }
}
