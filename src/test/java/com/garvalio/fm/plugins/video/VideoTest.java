/*
 * Exercises fm.video through the page. record and pick start Activities for a result, which the
 * test answers itself through receiveResult on the launcher. play either lays an inline player
 * over the decor view at a given position or, without a position, opens VideoPlayActivity full
 * screen. getThumbnail saves the first frame that Robolectric's metadata retriever has for the
 * path. The started helper waits on the main looper for the next intent started for a result, and
 * grant gives permissions on the application shadow.
 */
package com.garvalio.fm.plugins.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.garvalio.fm.Page;
import com.garvalio.fm.core.Permission;

import java.io.File;
import java.util.Arrays;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;

/**
 * fm.video from the page.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoTest {

    private final File dir = RuntimeEnvironment.getApplication().getFilesDir();
    private final String video = new File(dir, "clip.mp4").getPath();
    /**
     * Built for each test, so the media list and the Activity start fresh.
     */
    private final Page page = new Page();

    private ShadowActivity.IntentForResult started() {
        return Page.until(new Callable<ShadowActivity.IntentForResult>() {
            @Override
            public ShadowActivity.IntentForResult call() {
                return shadowOf(page.activity).getNextStartedActivityForResult();
            }
        });
    }

    private void grant(String[] permissions) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
    }

    @Test
    public void recordAsksThePermissionsThenAnswersTheRecordedPath() {
        // The expected request combines the camera, microphone and storage groups. It is compared
        // as a list, so the order counts.
        String[] permissions = Permission.merge(Permission.merge(Permission.CAMERA, Permission.MICROPHONE), Permission.STORAGE);
        page.call("fm.video", "record", "{\"path\":\"" + video + "\"}");
        assertEquals(Arrays.asList(permissions), Arrays.asList(shadowOf(page.activity).getLastRequestedPermission().requestedPermissions));
        // Answering the launcher's permission callback with request code 54 and a single DENIED
        // result makes record answer permission denied.
        page.activity.onRequestPermissionsResult(54, permissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("permission denied", page.answer(false));

        // Once granted, no request is made and the recorder intent starts directly.
        grant(permissions);
        page.call("fm.video", "record", "{\"path\":\"" + video + "\"}");
        ShadowActivity.IntentForResult recorder = started();
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, recorder.intent.getAction());
        // RESULT_OK with no data answers the requested path.
        shadowOf(page.activity).receiveResult(recorder.intent, Activity.RESULT_OK, null);
        assertEquals(video, page.answer(true));

        // record without a path still starts the recorder, and cancelling it answers cancelRecord.
        page.call("fm.video", "record", "{}");
        shadowOf(page.activity).receiveResult(started().intent, Activity.RESULT_CANCELED, null);
        assertEquals("cancelRecord", page.answer(false));
    }

    @Test
    public void pickAnswersTheChosenVideos() {
        // The fake provider lists these three paths; the files themselves are never opened here.
        page.media.addAll(Arrays.asList("/v/1.mp4", "/v/2.mp4", "/v/3.mp4"));
        grant(Permission.STORAGE);
        page.call("fm.video", "pick", "{}");
        ShadowActivity.IntentForResult picker = started();
        // The pick intent opens VideoPlayActivity, whose screen has the list as child 0 and the
        // confirm button as child 1.
        Activity activity = Robolectric.buildActivity(VideoPlayActivity.class, picker.intent).setup().get();
        ViewGroup screen = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        ((ListView) screen.getChildAt(0)).performItemClick(null, 0, 0);
        ((ListView) screen.getChildAt(0)).performItemClick(null, 2, 2);
        // Rows 0 and 2 are chosen, so the answer holds the first and third paths in row order.
        screen.getChildAt(1).performClick();
        shadowOf(page.activity).receiveResult(picker.intent, shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
        assertEquals(new JSONArray(Arrays.asList("/v/1.mp4", "/v/3.mp4")).toString(), page.answer(true).toString());

        page.call("fm.video", "pick", "{}");
        shadowOf(page.activity).receiveResult(started().intent, Activity.RESULT_CANCELED, null);
        assertEquals("cancelPick", page.answer(false));
    }

    @Test
    public void playInlineSitsInTheDecorViewAndFollowsTheActivity() throws Exception {
        new File(video).createNewFile();
        String play = "{\"path\":\"" + video + "\",\"title\":\"t\","
                + "\"position\":{\"x\":10,\"y\":20,\"width\":300,\"height\":200}}";
        page.call("fm.video", "play", play);
        final ViewGroup decor = (ViewGroup) page.activity.getWindow().getDecorView();
        // inline waits until a VideoView with a path set appears that is not the given one.
        final VideoView first = inline(decor, null);
        // A second play replaces the first player and its view.
        page.call("fm.video", "play", play);
        VideoView videoView = inline(decor, first);
        // The first player's container leaves the decor view and its video is stopped.
        assertNull(first.getParent().getParent());
        assertEquals(ShadowVideoView.STOP, shadowOf(first).getCurrentVideoState());
        View player = (View) videoView.getParent();
        assertEquals(decor, player.getParent());
        // Position x and y become the container's translation, and width and height become its
        // layout size.
        assertEquals(10f, player.getTranslationX(), 0);
        assertEquals(20f, player.getTranslationY(), 0);
        assertEquals(300, player.getLayoutParams().width);
        assertEquals(200, player.getLayoutParams().height);
        assertEquals(video, shadowOf(videoView).getVideoPath());
        assertEquals("t", ((TextView) player.findViewById(R.id.app_video_title)).getText().toString());
        assertEquals(ShadowVideoView.START, shadowOf(videoView).getCurrentVideoState());

        // The inline player follows the Activity: pause pauses the video and resume starts it
        // again.
        page.controller.pause();
        assertEquals(ShadowVideoView.PAUSE, shadowOf(videoView).getCurrentVideoState());
        page.controller.resume();
        assertEquals(ShadowVideoView.START, shadowOf(videoView).getCurrentVideoState());

        // Full screen, then back at the returned position.
        player.findViewById(R.id.app_video_fullscreen).performClick();
        ShadowActivity.IntentForResult full = started();
        // The inline full-screen button opens VideoPlayActivity with ishorizontal true, which
        // requests landscape.
        assertTrue(full.intent.getBooleanExtra("ishorizontal", false));
        Activity activity = Robolectric.buildActivity(VideoPlayActivity.class, full.intent).setup().get();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        // Result code 1 with currentPosition 1234 seeks the inline video to 1234 once the posted
        // work runs.
        shadowOf(page.activity).receiveResult(full.intent, 1, new Intent().putExtra("currentPosition", 1234));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(1234, videoView.getCurrentPosition());

        // Close removes the player from the decor view and stops the video.
        player.findViewById(R.id.app_video_close).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNull(player.getParent());
        assertEquals(ShadowVideoView.STOP, shadowOf(videoView).getCurrentVideoState());
    }

    private VideoView inline(final ViewGroup decor, final VideoView before) {
        return Page.until(new Callable<VideoView>() {
            @Override
            public VideoView call() {
                VideoView view = decor.findViewById(R.id.video_view);
                // Checking the path waits until setVideoPath has run, not just until the view
                // exists; comparing with before skips the player that a second play replaced.
                return view != before && view != null && shadowOf(view).getVideoPath() != null ? view : null;
            }
        });
    }

    @Test
    public void playWithoutAPositionOpensTheFullScreenPlayer() throws Exception {
        new File(video).createNewFile();
        page.call("fm.video", "play", "{\"path\":\"" + video + "\"}");
        ShadowActivity.IntentForResult full = started();
        Activity activity = Robolectric.buildActivity(VideoPlayActivity.class, full.intent).setup().get();
        // Without ishorizontal the full-screen player stays in portrait.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        VideoView videoView = activity.findViewById(R.id.video_view);
        assertEquals(video, shadowOf(videoView).getVideoPath());

        activity.findViewById(R.id.app_video_fullscreen).performClick();
        // Its full-screen button finishes with result code 1, the same code the inline test hands
        // back above.
        assertEquals(1, shadowOf(activity).getResultCode());
    }

    @Test
    public void getThumbnailSavesTheFirstFrameOrAnswersTheFailure() {
        // A 64x48 frame at time 0 is registered for the path, so the retriever returns it with no
        // real video.
        ShadowMediaMetadataRetriever.addFrame(video, 0, Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888));
        page.call("fm.video", "getThumbnail", "{\"path\":\"" + video + "\"}");
        String thumbnail = (String) page.answer(true);
        // The thumbnail is named after the video with .jpg in a thumbnails directory, so clip.mp4
        // gives thumbnails/clip.jpg.
        assertTrue(thumbnail.endsWith("/thumbnails/clip.jpg"));
        assertEquals(64, BitmapFactory.decodeFile(thumbnail).getWidth());

        String bad = new File(dir, "bad.mp4").getPath();
        // The retriever throws for bad.mp4, and the exception's message becomes the error answer.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(bad), new IllegalArgumentException("bad video"));
        page.call("fm.video", "getThumbnail", "{\"path\":\"" + bad + "\"}");
        assertEquals("bad video", page.answer(false));

        // A video without a frame answers the error and leaves no thumbnail.
        page.call("fm.video", "getThumbnail", "{\"path\":\"" + dir + "/empty.mp4\"}");
        // empty.mp4 has no registered frame, so the answer is no frame and no empty.jpg is written
        // beside the first thumbnail.
        assertEquals("no frame", page.answer(false));
        assertFalse(new File(new File(thumbnail).getParent(), "empty.jpg").exists());
    }
}
