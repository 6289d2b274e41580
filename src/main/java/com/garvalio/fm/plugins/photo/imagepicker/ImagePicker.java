/*
 * Holds the options of the image picker as one shared instance. The caller sets them before
 * starting ImageGridActivity, and the activity reads them while it runs.
 */
package com.garvalio.fm.plugins.photo.imagepicker;

import com.garvalio.fm.plugins.photo.imagepicker.imageloader.ImageLoader;
import com.garvalio.fm.plugins.photo.imagepicker.view.CropImageView;

/**
 * The options of the next pick or capture, read by ImageGridActivity.
 */
public final class ImagePicker {

    /**
     * Single shared instance, so options set for one pick stay for the next unless set again.
     */
    private static final ImagePicker INSTANCE = new ImagePicker();

    /**
     * Must be set before the grid shows, since every image cell calls it.
     */
    public ImageLoader imageLoader;
    public boolean multiMode;
    /**
     * Where the camera writes its photo; null means capture.jpg in the external cache directory.
     */
    public String capturePath;
    /**
     * Where the cropped image is written; null means capture_crop.jpg in the external cache
     * directory.
     */
    public String cropPath;
    public boolean crop;
    /**
     * The crop frame's shape and the output size in pixels, read by CropImageView.
     */
    public int focusWidth;
    public int focusHeight;
    public CropImageView.Style style;
    /**
     * The most images that multi mode lets the user select.
     */
    public int selectLimit;
    /**
     * Adds the camera cell at the head of the grid.
     */
    public boolean showCamera;

    public static ImagePicker getInstance() {
        return INSTANCE;
    }

    public void setImageLoader(ImageLoader imageLoader) {
        this.imageLoader = imageLoader;
    }

    public void setMultiMode(boolean multiMode) {
        this.multiMode = multiMode;
    }

    public void setCapturePath(String capturePath) {
        this.capturePath = capturePath;
    }

    public void setCropPath(String cropPath) {
        this.cropPath = cropPath;
    }

    public void setCrop(boolean crop) {
        this.crop = crop;
    }

    public void setFocusWidth(int focusWidth) {
        this.focusWidth = focusWidth;
    }

    public void setFocusHeight(int focusHeight) {
        this.focusHeight = focusHeight;
    }

    public void setStyle(CropImageView.Style style) {
        this.style = style;
    }

    public void setSelectLimit(int selectLimit) {
        this.selectLimit = selectLimit;
    }

    public void setShowCamera(boolean showCamera) {
        this.showCamera = showCamera;
    }
}
