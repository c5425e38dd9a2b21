package com.calrilor.safernet.ui.comp;

import android.content.Context;
import android.os.Parcelable;
import android.util.AttributeSet;

import com.theartofdev.edmodo.cropper.CropImageView;

/**
 * Custom view that provides cropping capabilities to an image.
 */
public class SaferCropImageView extends CropImageView {


    /**
     * Keeps the bitmap out of the saved instance state.
     */
    public SaferCropImageView(Context context) {
        super(context);
        setSaveBitmapToInstanceState(false);
    }

    public SaferCropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setSaveBitmapToInstanceState(false);
    }

    /**
     * Clears the image before saving so no bitmap ends up in the saved state.
     */
    @Override
    public Parcelable onSaveInstanceState() {
        // The view is left blank after saving, so the image must be set again to be shown.
        this.setImageBitmap(null);
        return super.onSaveInstanceState();
    }
}
