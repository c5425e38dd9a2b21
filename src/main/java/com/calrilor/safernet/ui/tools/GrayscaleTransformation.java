/*
 * Glide bitmap transformation that returns a grey copy of the source image. The copy has the
 * source's size and config, comes from the pool when possible, and is painted through a
 * colour-matrix filter.
 */
package com.calrilor.safernet.ui.tools;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

/**
 * Draws the image in shades of grey (for a blocked app's icon).
 */
public class GrayscaleTransformation extends BitmapTransformation {

    public GrayscaleTransformation(Activity activity) {
        super(activity);
    }

    @Override
    protected Bitmap transform(BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {
        int width = toTransform.getWidth();
        int height = toTransform.getHeight();
        // Some bitmaps report a null config; ARGB_8888 is used then, so the pool and createBitmap
        // both receive a valid one.
        Bitmap.Config config = toTransform.getConfig() != null ? toTransform.getConfig() : Bitmap.Config.ARGB_8888;
        Bitmap result = pool.get(width, height, config);
        if (result == null)
            result = Bitmap.createBitmap(width, height, config);

        ColorMatrix matrix = new ColorMatrix();
        // Saturation 0 turns each pixel into its grey luminance and keeps alpha.
        matrix.setSaturation(0);
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        paint.setColorFilter(new ColorMatrixColorFilter(matrix));
        new Canvas(result).drawBitmap(toTransform, 0, 0, paint);
        return result;
    }

    @Override
    public String getId() {
        // Glide uses this id in its cache keys, so it must stay distinct from every other
        // transformation's id.
        return "com.calrilor.safernet.ui.tools.GrayscaleTransformation";
    }
}
