/*
 * Exposes two photo actions: picking images from a gallery grid and taking one with the camera.
 * Each action configures the ImagePicker instance (image loader, crop flag, crop size, capture and
 * crop paths) and opens ImageGridActivity for a result under its own request code. It then answers
 * the caller's response from the returned ImageItem list. Picking replies with a JSON array of
 * paths and capturing with a single path, while a cancelled activity yields an error string naming
 * the action.
 */
package com.garvalio.fm.plugins.photo;

import android.app.Activity;
import android.content.Intent;

import com.garvalio.fm.core.ActivityEvent;
import com.garvalio.fm.core.PluginBase;
import com.garvalio.fm.core.PluginRequest;
import com.garvalio.fm.core.PluginResponse;
import com.garvalio.fm.plugins.photo.imagepicker.ImagePicker;
import com.garvalio.fm.plugins.photo.imagepicker.bean.ImageItem;
import com.garvalio.fm.plugins.photo.imagepicker.imageloader.GlideImageLoader;
import com.garvalio.fm.plugins.photo.imagepicker.ui.ImageGridActivity;
import com.garvalio.fm.plugins.photo.imagepicker.view.CropImageView;

import java.util.ArrayList;

import org.json.JSONArray;

public final class PhotoApi extends PluginBase {

    /**
     * Request codes tie each result back to its action: the receivers answer only when the
     * returned code matches the one they launched with.
     */
    private static final int PICK_REQUEST_CODE = 32;
    private static final int CAPTURE_REQUEST_CODE = 33;

    @Override
    public String name() {
        return "fm.photo";
    }

    private void pickPhoto(final PluginRequest request, final PluginResponse response) {
        async(response, new AsyncBlock() {
            @Override
            public void run() throws Throwable {
                ImagePicker imagePicker = ImagePicker.getInstance();
                imagePicker.setImageLoader(new GlideImageLoader());
                // Defaults to 9 selectable images; a count of 1 turns multi-select off, and the
                // same count becomes the select limit below.
                int count = request.getInt("count", 9);
                boolean isCrop = request.getBoolean("isCrop", false);
                imagePicker.setMultiMode(count > 1);
                String path;
                if (request.has("path")) {
                    path = request.getString("path", "");
                    imagePicker.setCapturePath(path);
                    // The crop file sits next to the capture file with the extension replaced,
                    // e.g. "/sdcard/a.jpg" gives "/sdcard/a_crop.jpg".
                    path = path.substring(0, path.lastIndexOf("."));
                    path += "_crop.jpg";
                    imagePicker.setCropPath(path);
                }
                imagePicker.setCrop(isCrop);
                // Both crop sides default to the screen width, so an unset size gives a square,
                // e.g. 1080 × 1080 on a 1080-pixel-wide screen.
                int width = request.getInt("cropWidth", getScreenWidth());
                int height = request.getInt("cropHeight", getScreenWidth());
                imagePicker.setFocusWidth(width);
                imagePicker.setFocusHeight(height);
                imagePicker.setStyle(CropImageView.Style.RECTANGLE);
                imagePicker.setSelectLimit(count);
                imagePicker.setShowCamera(true);
                Intent intent = new Intent(context, ImageGridActivity.class);
                startActivityForResult(new ActivityEvent.ActivityReceiver(intent, PICK_REQUEST_CODE) {
                    @Override
                    protected void onActivityResult(Integer requestCode, Integer resultCode, Intent data) {
                        // Only result code 1004 with non-null data is a result. RESULT_CANCELED
                        // reports a cancel, and any other code sends no response at all.
                        if (data != null && resultCode == 1004) {
                            ArrayList<ImageItem> images = data.getParcelableArrayListExtra("extra_result_items");
                            if (requestCode == PICK_REQUEST_CODE) {
                                JSONArray paths = new JSONArray();
                                // Every returned item contributes its path in order, so selecting
                                // three images yields a three-element array.
                                for (ImageItem image : images) {
                                    paths.put(image.path);
                                }
                                response.onSuccess(paths);
                            }
                        } else if (resultCode == Activity.RESULT_CANCELED) {
                            response.onError("cancelPick");
                        }
                    }
                });
            }
        });
    }

    private void capture(final PluginRequest request, final PluginResponse response) {
        async(response, new AsyncBlock() {
            @Override
            public void run() throws Throwable {
                String path = request.getString("path", "");
                ImagePicker imagePicker = ImagePicker.getInstance();
                imagePicker.setImageLoader(new GlideImageLoader());
                imagePicker.setCapturePath(path);
                // Same derivation as in pickPhoto, but run unconditionally, since capture always
                // sets both paths.
                path = path.substring(0, path.lastIndexOf("."));
                path += "_crop.jpg";
                imagePicker.setCropPath(path);
                boolean isCrop = request.getBoolean("isCrop", false);
                imagePicker.setCrop(isCrop);
                int width = request.getInt("cropWidth", getScreenWidth());
                int height = request.getInt("cropHeight", getScreenWidth());
                imagePicker.setFocusWidth(width);
                imagePicker.setFocusHeight(height);
                imagePicker.setStyle(CropImageView.Style.RECTANGLE);
                imagePicker.setShowCamera(true);
                Intent intent = new Intent(context, ImageGridActivity.class);
                // Marks this launch with TAKE = true, the only difference in the intent from the
                // pick action.
                intent.putExtra("TAKE", true);
                startActivityForResult(new ActivityEvent.ActivityReceiver(intent, CAPTURE_REQUEST_CODE) {
                    @Override
                    protected void onActivityResult(Integer requestCode, Integer resultCode, Intent data) {
                        if (data != null && resultCode == 1004) {
                            ArrayList<ImageItem> images = data.getParcelableArrayListExtra("extra_result_items");
                            if (requestCode == CAPTURE_REQUEST_CODE) {
                                // Only the first returned item is reported, as a bare path string
                                // rather than an array.
                                response.onSuccess(images.get(0).path);
                            }
                        } else if (resultCode == Activity.RESULT_CANCELED) {
                            // Cancel is told apart from the pick case by its error string, so the
                            // caller can see which action was dropped.
                            response.onError("cancelCapture");
                        }
                    }
                });
            }
        });
    }
}
