/*
 * Gives the script side video recording, picking, playback and thumbnail extraction under the name
 * fm.video. Recording uses the system capture intent, while picking and full-screen playback open
 * VideoPlayActivity with a type extra that selects its mode. Inline playback adds an inflated
 * layout to the window's decor view and drives a GiraffePlayer held in the player field. The
 * ActivityEvent built in the constructor forwards resume, pause and destroy to that player and
 * seeks it when a play activity returns. Thumbnails are first frames saved as JPEG files in a
 * thumbnails directory and reused on later calls.
 */
package com.garvalio.fm.plugins.video;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.garvalio.fm.core.ActivityEvent;
import com.garvalio.fm.core.FmLog;
import com.garvalio.fm.core.Permission;
import com.garvalio.fm.core.PluginBase;
import com.garvalio.fm.core.PluginRequest;
import com.garvalio.fm.core.PluginResponse;
import com.garvalio.fm.plugins.video.giraffeplayer.GiraffePlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class VideoApi extends PluginBase {

    /**
     * Values for the type extra that tell VideoPlayActivity whether to pick or to play.
     */
    final static int TYPE_VIDEO_PICK = 99;
    final static int TYPE_VIDEO_PLAY = 100;
    /**
     * Request codes let each result handler tell its own activity result apart. REQUEST_CODE_PLAY
     * is also matched in the constructor's onActivityResult.
     */
    private static final int REQUEST_CODE_RECORD = 0x60;
    private static final int REQUEST_CODE_PICK = 0x62;
    private static final int REQUEST_CODE_PLAY = 0x61;

    @Override
    public String name() {
        return "fm.video";
    }

    /**
     * The current player and inline layout. Each play replaces both, and removeView, pause, resume
     * and destroy act on whichever is current.
     */
    private GiraffePlayer player;
    private RelativeLayout relativeLayout;

    public VideoApi() {
        new ActivityEvent() {
            @Override
            public void onCreate() {
                super.onCreate();
            }

            @Override
            public void onResume() {
                super.onResume();
                resume();
            }

            @Override
            public void onPause() {
                super.onPause();
                pause();
            }

            @Override
            public void onDestroy() {
                super.onDestroy();
                destroy();
            }

            @Override
            public void onActivityResult(Integer requestCode, Integer resultCode, Intent data) {
                super.onActivityResult(requestCode, resultCode, data);
                Log.e("TAG", "onActivityResult--------------------------------");
                // A play activity that returns result code 1 with a currentPosition extra makes
                // the current player seek to that position. requestCode and resultCode are Integer
                // and unbox in these comparisons.
                if (requestCode == REQUEST_CODE_PLAY && resultCode == 1) {
                    Bundle extras = data.getExtras();
                    int currentPosition = extras.getInt("currentPosition");
                    Log.e("TAG", "currentPosition--------------" + currentPosition);
                    player.seekTo(currentPosition, false);
                }
            }
        };
    }

    /**
     * Needs camera, microphone and storage permission together. The video goes to the request's
     * path, or else to a random UUID name ending in .mp4 in app storage. quality and duration
     * default to 1 and 60 and are passed as EXTRA_VIDEO_QUALITY and EXTRA_DURATION_LIMIT, the
     * latter in seconds. RESULT_OK answers the file path and RESULT_CANCELED answers cancelRecord;
     * any other result code sends no answer.
     */
    private void record(PluginRequest request, PluginResponse response) {
        String[] permissions = Permission.merge(Permission.merge(Permission.CAMERA, Permission.MICROPHONE), Permission.STORAGE);
        requestPermissions(permissions, 54, new Permission.PermissionReceiver() {
            // Uses the app's external files directory when external storage is emulated, and
            // internal files otherwise.
            private String getFile(String filename) {
                File file;
                if (Environment.isExternalStorageEmulated()) {
                    file = new File(context.getExternalFilesDir(""), filename);
                } else {
                    file = new File(context.getFilesDir(), filename);
                }
                return file.getAbsolutePath();
            }

            @Override
            protected void onRequestPermissionsResult(boolean granted) {
                if (!granted) {
                    FmLog.e("permission denied");
                    response.onError("permission denied");
                    return;
                }

                int quality = request.getInt("quality", 1);
                int duration = request.getInt("duration", 60);
                // The default file name is computed even when path is given, because it is an
                // argument to getString.
                File path = new File(request.getString("path",
                        getFile(UUID.randomUUID().toString() + ".mp4")));
                Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(path));
                intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, quality);
                intent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, duration);
                startActivityForResult(new ActivityEvent.ActivityReceiver(intent, REQUEST_CODE_RECORD) {
                    @Override
                    protected void onActivityResult(Integer requestCode, Integer resultCode, Intent data) {
                        if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_CODE_RECORD) {
                            response.onSuccess(path.getAbsolutePath());
                        } else if (resultCode == Activity.RESULT_CANCELED) {
                            response.onError("cancelRecord");
                        }
                    }
                });
            }
        });
    }

    /**
     * Opens VideoPlayActivity in pick mode after storage permission. A successful result turns the
     * SELECTED_PHOTOS list into a JSON array, a cancel answers cancelPick, and a denied permission
     * answers permission denied.
     */
    private void pick(final PluginResponse response) {
        requestPermissions(Permission.STORAGE, 17, new Permission.PermissionReceiver() {
            @Override
            protected void onRequestPermissionsResult(boolean granted) {
                if (!granted) {
                    Log.e("TAG", "permission denied");
                    response.onError("permission denied");
                    return;
                }
                Intent intent = new Intent(context, VideoPlayActivity.class); // 自定义的相册
                intent.putExtra("type", TYPE_VIDEO_PICK);
                startActivityForResult(new ActivityEvent.ActivityReceiver(intent, REQUEST_CODE_PICK) {
                    @Override
                    protected void onActivityResult(Integer requestCode, Integer resultCode, Intent data) {
                        if (resultCode == Activity.RESULT_OK && data != null && requestCode == REQUEST_CODE_PICK) {
                            ArrayList<String> images = data.getStringArrayListExtra("SELECTED_PHOTOS");
                            JSONArray array = new JSONArray(images);
                            response.onSuccess(array);
                        } else if (resultCode == Activity.RESULT_CANCELED) {
                            response.onError("cancelPick");
                        }
                    }
                });
            }
        });
    }

    // 播放视频
    private void play(final PluginRequest request) {
        // 判断文件是否存在
        async(null, new AsyncBlock() {
            @Override
            public void run() throws Throwable {
                final String path = request.getString("path", "");
                boolean sdcard = path.contains(Environment.getExternalStorageDirectory().getAbsolutePath());
                // Paths starting with http, which includes https, skip the existence check. Any
                // other path that does not exist is logged and nothing plays; this entry point has
                // no response to answer.
                if (!path.startsWith("http") && !new File(path).exists()) {
                    FmLog.e("file not found");
                    return;
                }

                // Only paths containing the external storage root ask for storage permission
                // first. If it is denied, the denial is only logged.
                if (sdcard) {
                    requestPermissions(Permission.STORAGE, 17, new Permission.PermissionReceiver() {
                        @Override
                        protected void onRequestPermissionsResult(boolean granted) {
                            if (!granted) {
                                FmLog.e("permission denied");
                                return;
                            }
                            play(path, request);
                        }
                    });
                } else {
                    play(path, request);
                }
            }
        });
    }

    /**
     * With "position", the player is embedded at x/y with the given size. Without it, a portrait
     * full-screen activity opens. A position missing a field plays nothing. A new play first
     * removes the inline player before it.
     */
    private void play(final String path, PluginRequest request) {
        removeView();
        if (request.has("position")) {
            // The layout is inflated before the position is read, so a position missing a field
            // leaves relativeLayout set but never attached.
            relativeLayout = (RelativeLayout) context.getLayoutInflater().inflate(R.layout.vedio_play, null);
            JSONObject position = request.getJSONObject("position");
            try {
                int x = position.getInt("x");
                int y = position.getInt("y");
                int height = position.getInt("height");
                int width = position.getInt("width");
                // The position values go to the layout params and to setX and setY as pixels.
                insertView(relativeLayout, width, height, x, y);
            } catch (JSONException e) {
                e.printStackTrace();
                return;
            }
        } else {
            // 竖版播放器
            Intent intent = new Intent(context, VideoPlayActivity.class);
            intent.putExtra("path", path);
            intent.putExtra("type", TYPE_VIDEO_PLAY);
            intent.putExtra("ishorizontal", false);
            // Without a position, the player below is still created and told to play the same path
            // while this activity opens.
            startActivityForResult(intent, REQUEST_CODE_PLAY);
        }

        // Result code 0 from the player removes the inline view. Code 1 opens VideoPlayActivity in
        // landscape with the video size and current position; its return is handled by the
        // constructor's onActivityResult under REQUEST_CODE_PLAY.
        player = new GiraffePlayer(context, true, new GiraffePlayer.ResultHandler() {
            @Override
            public void handle(int resultCode, int currentPosition, int videoHeight, int videoWidth) {
                if (resultCode == 0) {
                    removeView();
                } else if (resultCode == 1) {
                    Intent intent = new Intent(context, VideoPlayActivity.class);
                    intent.putExtra("path", path);
                    intent.putExtra("type", TYPE_VIDEO_PLAY);
                    intent.putExtra("videoHeight", videoHeight);
                    intent.putExtra("videoWidth", videoWidth);
                    intent.putExtra("currentPosition", currentPosition);
                    intent.putExtra("ishorizontal", true);
                    startActivityForResult(intent, REQUEST_CODE_PLAY);
                }
            }
        });
        player.setTitle(request.getString("title", ""));
        player.setDefaultRetryTime(5 * 1000);
        player.setFullScreenOnly(false, 0, 0);
        player.setShowNavIcon(false);
        player.play(path);
    }

    /**
     * Runs as a background block with the response handed to async. Storage paths ask for
     * permission first, and any other path is passed on as a possible network source.
     */
    private void getThumbnail(final PluginRequest request, final PluginResponse response) {
        async(new AsyncBlock() {
            // Uses thumbnails under the app's external files directory when storage is emulated,
            // and under internal files otherwise. getExternalFilesDir can return null, hence the
            // null check; mkdirs also creates missing parents.
            private File thumbnailDir() {
                File dir;
                if (Environment.isExternalStorageEmulated()) {
                    dir = context.getExternalFilesDir("thumbnails");
                } else {
                    dir = new File(context.getFilesDir(), "thumbnails");
                }
                if (dir != null && !dir.exists()) {
                    dir.mkdirs();
                }
                return dir;
            }

            private void thumbnail(String videoPath, boolean fromNet) {
                try {
                    // The cache key is the file name without its last extension, so clip.v2.mp4
                    // becomes clip.v2.jpg. Two videos with the same name in different folders or
                    // URLs therefore share one thumbnail.
                    String filename = new File(videoPath).getName();
                    if (filename.contains(".")) {
                        filename = filename.substring(0, filename.lastIndexOf("."));
                    }
                    File thumbnailFile = new File(thumbnailDir(), filename + ".jpg");
                    // An empty file is one that a failed decode left, not a thumbnail.
                    boolean isExistsThumbnailFile = thumbnailFile.length() > 0;
                    if (isExistsThumbnailFile) {
                        response.onSuccess(thumbnailFile.getAbsolutePath());
                    } else {
                        // The file is created before decoding. When getFrameAtTime returns null,
                        // it is deleted and the error answered.
                        thumbnailFile.createNewFile();
                        MediaMetadataRetriever metadataRetriever = new MediaMetadataRetriever();
                        // A network address is read with the headers form, which opens URLs.
                        if (fromNet && videoPath.startsWith("http")) {
                            metadataRetriever.setDataSource(videoPath, new HashMap<String, String>());
                        } else {
                            metadataRetriever.setDataSource(videoPath);
                        }
                        // Asks for a frame near time 0 microseconds, the start of the video.
                        Bitmap thumbnail = metadataRetriever.getFrameAtTime(0);
                        metadataRetriever.release();
                        if (thumbnail != null) {
                            try (FileOutputStream fos = new FileOutputStream(thumbnailFile)) {
                                // JPEG quality 100 is the highest setting.
                                thumbnail.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                            }
                            response.onSuccess(thumbnailFile.getAbsolutePath());
                        } else {
                            thumbnailFile.delete();
                            response.onError("no frame");
                        }
                    }
                } catch (Throwable ex) {
                    // Any failure, including a data source that cannot be opened, is logged and
                    // answered with the exception message. The file created just before may be
                    // left empty, and the length check treats it as absent next time.
                    FmLog.e(ex.getMessage());
                    response.onError(ex.getMessage());
                }
            }

            @Override
            public void run() throws Throwable {
                final String path = request.getString("path", "");
                // Only absolute paths containing the external storage root count as storage paths
                // and are read with fromNet false. Every other path gets fromNet true, but the
                // headers form is still used only for http prefixes, so a local path elsewhere
                // takes plain setDataSource.
                boolean sdcard = path.startsWith("/") &&
                        path.contains(Environment.getExternalStorageDirectory().getAbsolutePath());

                if (sdcard) {
                    requestPermissions(Permission.STORAGE, 17, new Permission.PermissionReceiver() {
                        @Override
                        protected void onRequestPermissionsResult(boolean granted) {
                            if (!granted) {
                                FmLog.e("permission denied");
                                response.onError("permission denied");
                                return;
                            }
                            thumbnail(path, false);
                        }
                    });
                } else
                    thumbnail(path, true);
            }
        }, response);
    }

    // 内嵌播放器的控件
    private void insertView(final ViewGroup view, final int width, final int height, final int x, final int y) {
        // Does nothing for a null view or one that is already attached, since addView throws for a
        // view that already has a parent.
        if (view == null || view.getParent() != null) {
            return;
        }
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(width, height);
                // A fixed 72-pixel top margin is applied in addition to x and y.
                lp.setMargins(0, 72, 0, 0);
                view.setLayoutParams(lp);
                view.setX(x);
                view.setY(y);

                // The view is added to the decor view, above the activity's content, which is why
                // removeView takes it from the same parent.
                ViewGroup decorView = (ViewGroup) context.getWindow().getDecorView();
                decorView.addView(view);
            }
        });
    }

    // 内嵌播放器删除控件
    private void removeView() {
        // View removal must run on the UI thread. destroy() also releases the player. Both take
        // the current view and player, which a new play replaces at once.
        final RelativeLayout view = relativeLayout;
        destroy();
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // view is null when no inline layout was ever inflated, and then nothing is
                // removed.
                if (view != null) {
                    ViewGroup decorView = (ViewGroup) context.getWindow().getDecorView();
                    decorView.removeView(view);
                }
            }
        });
    }

    /**
     * pause, resume and destroy forward to the current player and do nothing before the first
     * play.
     */
    public void pause() {
        if (player != null) player.onPause();
    }

    public void resume() {
        if (player != null) player.onResume();
    }

    public void destroy() {
        if (player != null) player.onDestroy();
    }

}
