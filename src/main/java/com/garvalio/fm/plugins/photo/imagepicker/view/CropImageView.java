/*
 * Lets the user preview a crop. onDraw fits a frame of the focus aspect ratio into the view,
 * centres it, and scales the image so it just covers the frame, and getCropBitmap cuts the
 * matching centred region from the full-size bitmap. Both rely on setImageBitmap having stored the
 * bitmap and on focusWidth and focusHeight being set by the constructor.
 */
package com.garvalio.fm.plugins.photo.imagepicker.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.widget.ImageView;

/**
 * Shows an image under a focus frame of the focus width x height's shape, in the view's centre,
 * the image covering the frame; gives the frame's part of the image.
 */
public class CropImageView extends ImageView {

    public enum Style {
        RECTANGLE
    }

    private final int focusWidth;
    private final int focusHeight;
    /**
     * Recomputed on every draw from the view's current size.
     */
    private final RectF frame = new RectF();
    private final Paint paint = new Paint();
    /**
     * Kept for the cover and crop sums; must be set before the first draw or crop.
     */
    private Bitmap bitmap;

    public CropImageView(Context context, int focusWidth, int focusHeight) {
        super(context);
        this.focusWidth = focusWidth;
        this.focusHeight = focusHeight;
        // MATRIX makes the view place the image by the matrix set in onDraw.
        setScaleType(ScaleType.MATRIX);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(4);
        paint.setColor(Color.WHITE);
        setBackgroundColor(Color.BLACK);
    }

    @Override
    public void setImageBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        super.setImageBitmap(bitmap);
    }

    /**
     * The scale at which the image just covers a frame of that size.
     */
    private float cover(float width, float height) {
        // For a 4000x3000 image and a 1080x1080 frame, max(0.27, 0.36) gives 0.36, so the height
        // fits and the sides overflow.
        return Math.max(width / bitmap.getWidth(), height / bitmap.getHeight());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The largest frame of the focus shape that fits the view. For a 1080x1920 view and an
        // 800x800 focus, min(1.35, 2.4) gives 1.35, so the frame is 1080x1080, moved 420 pixels
        // down to centre it.
        float scale = Math.min((float) getWidth() / focusWidth, (float) getHeight() / focusHeight);
        frame.set(0, 0, focusWidth * scale, focusHeight * scale);
        frame.offset((getWidth() - frame.width()) / 2, (getHeight() - frame.height()) / 2);
        float cover = cover(frame.width(), frame.height());
        Matrix matrix = new Matrix();
        matrix.setScale(cover, cover);
        // Centres the scaled image on the frame. With a cover of 0.36 and a 4000x3000 image, the
        // offsets are 540 − 720 = −180 and 960 − 540 = 420.
        matrix.postTranslate(frame.centerX() - bitmap.getWidth() * cover / 2,
                frame.centerY() - bitmap.getHeight() * cover / 2);
        setImageMatrix(matrix);
        super.onDraw(canvas);
        // Drawn after the image, so the frame lies on top of it.
        canvas.drawRect(frame, paint);
    }

    /**
     * The part of the image under the frame, at focus width x height.
     */
    public Bitmap getCropBitmap() {
        // Uses the focus size in place of the frame; it has the same shape, so the region matches
        // what the frame shows at any view size.
        float cover = cover(focusWidth, focusHeight);
        int width = Math.round(focusWidth / cover);
        int height = Math.round(focusHeight / cover);
        // For a 4000x3000 image and an 800x800 focus, the cover is 0.267, so a 3000x3000 region is
        // cut from x 500, y 0.
        Bitmap part = Bitmap.createBitmap(bitmap, (bitmap.getWidth() - width) / 2,
                (bitmap.getHeight() - height) / 2, width, height);
        // Scaled to exactly focusWidth x focusHeight.
        return Bitmap.createScaledBitmap(part, focusWidth, focusHeight, true);
    }
}
