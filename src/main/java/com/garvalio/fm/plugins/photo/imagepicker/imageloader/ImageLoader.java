/*
 * Lets the picker show images through a pluggable loader; ImagePicker holds the one in use and the
 * grid calls it for each image cell.
 */
package com.garvalio.fm.plugins.photo.imagepicker.imageloader;

import android.app.Activity;
import android.widget.ImageView;

/**
 * Shows an image file in a view of the picker.
 */
public interface ImageLoader {
    void displayImage(Activity activity, String path, ImageView imageView);
}
