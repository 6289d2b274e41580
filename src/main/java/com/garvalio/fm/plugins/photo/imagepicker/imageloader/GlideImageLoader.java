/*
 * Implements ImageLoader with Glide, loading the image file at path into the view tied to the
 * activity's lifecycle, so the grid's cells fill in without blocking the UI thread.
 */
package com.garvalio.fm.plugins.photo.imagepicker.imageloader;

import android.app.Activity;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

import java.io.File;

public class GlideImageLoader implements ImageLoader {

    @Override
    public void displayImage(Activity activity, String path, ImageView imageView) {
        Glide.with(activity).load(new File(path)).into(imageView);
    }
}
