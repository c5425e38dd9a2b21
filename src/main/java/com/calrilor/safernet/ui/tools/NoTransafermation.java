/*
 * Glide transformation that hands back the input bitmap itself; its own id keeps its cached
 * results apart from the grayscale variant's.
 */
package com.calrilor.safernet.ui.tools;

import android.app.Activity;
import android.graphics.Bitmap;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

/**
 * Leaves the image as it is (the counterpart of GrayscaleTransformation).
 */
public class NoTransafermation extends BitmapTransformation {

    public NoTransafermation(Activity activity) {
        super(activity);
    }

    @Override
    protected Bitmap transform(BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {
        // The same bitmap object is returned, so no pool bitmap is taken or drawn.
        return toTransform;
    }

    @Override
    public String getId() {
        return "com.calrilor.safernet.ui.tools.NoTransafermation";
    }
}
