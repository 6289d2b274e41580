/*
 * Lets the user pick images for a plugin. onCreate reads the device's image paths into a grid, and
 * taps go to the camera, to chosen for a single pick, or toggle a multi-mode selection. chosen may
 * show a CropImageView, and every path ends in answer, which wraps the paths as ImageItems in the
 * result. show swaps the content view between the grid and the crop screen.
 */
package com.garvalio.fm.plugins.photo.imagepicker.ui;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garvalio.fm.plugins.photo.imagepicker.ImagePicker;
import com.garvalio.fm.plugins.photo.imagepicker.bean.ImageItem;
import com.garvalio.fm.plugins.photo.imagepicker.view.CropImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The device's images in a grid, the camera cell first when it is on. Answers the chosen ones
 * (cropped when crop is on) with result code 1004 and "extra_result_items"; back answers 0. With
 * the extra "TAKE" the camera opens at once.
 */
public class ImageGridActivity extends Activity {

    /**
     * The code of the camera intent; onActivityResult does not check it.
     */
    private static final int REQUEST_CAMERA = 1001;

    /**
     * Read at each use, so the options are those current when the grid is used.
     */
    private final ImagePicker picker = ImagePicker.getInstance();
    /**
     * The grid's cells: image paths, null for the camera.
     */
    private final List<String> images = new ArrayList<>();
    /**
     * Paths in tap order; only multi mode fills it.
     */
    private final List<String> selected = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // TAKE skips the grid; no content view is set, and the camera's result alone decides the
        // answer.
        if (getIntent().getBooleanExtra("TAKE", false)) {
            takePicture();
            return;
        }
        if (picker.showCamera) {
            // The null at position 0 shifts every image one place later in the grid.
            images.add(null);
        }
        // The DATA column gives file paths, newest first.
        Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media.DATA}, null, null, MediaStore.Images.Media.DATE_ADDED + " DESC");
        // A null cursor leaves only the camera cell, if it is on.
        while (cursor != null && cursor.moveToNext()) {
            images.add(cursor.getString(0));
        }
        if (cursor != null) {
            cursor.close();
        }
        // Three square cells per row; a 1080-pixel-wide screen gives 360-pixel cells.
        final int size = getResources().getDisplayMetrics().widthPixels / 3;
        final BaseAdapter adapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return images.size();
            }

            @Override
            public Object getItem(int position) {
                return images.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                String path = images.get(position);
                if (path == null) {
                    TextView camera = new TextView(ImageGridActivity.this);
                    camera.setLayoutParams(new AbsListView.LayoutParams(size, size));
                    camera.setGravity(Gravity.CENTER);
                    camera.setText("Camera");
                    camera.setTextColor(0xFFFFFFFF);
                    camera.setBackgroundColor(0xFF424242);
                    return camera;
                }
                // A new view is built for every cell, so convertView is not reused.
                ImageView image = new ImageView(ImageGridActivity.this);
                image.setLayoutParams(new AbsListView.LayoutParams(size, size));
                image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                image.setPadding(8, 8, 8, 8);
                // The blue background shows through the 8-pixel padding as the selection border.
                image.setBackgroundColor(selected.contains(path) ? 0xFF1E88E5 : 0);
                picker.imageLoader.displayImage(ImageGridActivity.this, path, image);
                return image;
            }
        };
        GridView grid = new GridView(this);
        grid.setNumColumns(3);
        grid.setAdapter(adapter);
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String path = images.get(position);
                if (path == null) {
                    takePicture();
                } else if (!picker.multiMode) {
                    chosen(path);
                } else if (!selected.remove(path) && selected.size() < picker.selectLimit) {
                    selected.add(path);
                }
                // Redraws the cells, so the selection borders follow the list.
                adapter.notifyDataSetChanged();
            }
        });
        // Done answers the current selection even when it is empty; in single mode that selection
        // is always empty.
        show(grid, "Done", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                answer(selected);
            }
        });
    }

    /**
     * Shows the view above a button.
     */
    private void show(View view, String button, View.OnClickListener onClick) {
        LinearLayout screen = new LinearLayout(this);
        screen.setOrientation(LinearLayout.VERTICAL);
        // Full width, zero height with weight 1, so the view fills the space above the button.
        screen.addView(view, new LinearLayout.LayoutParams(-1, 0, 1));
        Button ok = new Button(this);
        ok.setText(button);
        ok.setOnClickListener(onClick);
        screen.addView(ok);
        // Each call replaces the screen, so the crop screen replaces the grid.
        setContentView(screen);
    }

    private String path(String path, String name) {
        // The two default names differ, so the cropped file does not overwrite the captured one.
        return path != null ? path : new File(getExternalCacheDir(), name).getPath();
    }

    private void takePicture() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The camera writes to this file, and onActivityResult reads back the same path.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(path(picker.capturePath, "capture.jpg"))));
        startActivityForResult(intent, REQUEST_CAMERA);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            // The intent data is ignored, since the photo is already at the capture path.
            chosen(path(picker.capturePath, "capture.jpg"));
        } else if (getIntent().getBooleanExtra("TAKE", false)) {
            // A cancelled camera in TAKE mode finishes with no result set, so the caller gets
            // RESULT_CANCELED; in grid mode the grid stays.
            finish();
        }
    }

    /**
     * The one image of a single choice or of the camera: cropped first when crop is on.
     */
    private void chosen(String path) {
        if (!picker.crop) {
            // Without crop, the image is answered at once as a one-item list.
            answer(Collections.singletonList(path));
            return;
        }
        final CropImageView cropView = new CropImageView(this, picker.focusWidth, picker.focusHeight);
        // Decodes the whole file at full size for the crop view.
        cropView.setImageBitmap(BitmapFactory.decodeFile(path));
        show(cropView, "OK", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String cropPath = path(picker.cropPath, "capture_crop.jpg");
                try (FileOutputStream out = new FileOutputStream(cropPath)) {
                    cropView.getCropBitmap().compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, out);
                } catch (IOException ex) {
                    // A failed write finishes with no result set, so the caller gets
                    // RESULT_CANCELED.
                    finish();
                    return;
                }
                answer(Collections.singletonList(cropPath));
            }
        });
    }

    private void answer(List<String> paths) {
        ArrayList<ImageItem> items = new ArrayList<>();
        for (String path : paths) {
            items.add(new ImageItem(path));
        }
        // Uses result code 1004 rather than RESULT_OK; the caller reads the ImageItem list under
        // "extra_result_items".
        setResult(1004, new Intent().putParcelableArrayListExtra("extra_result_items", items));
        finish();
    }
}
