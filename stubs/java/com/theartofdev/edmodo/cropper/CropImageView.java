// Stands in for com.theartofdev.edmodo.cropper.CropImageView (Android-Image-Cropper), which no
// registry here serves: shows a bitmap fitted in the view with a crop window over it that is moved
// by dragging inside it and resized by its corners. With auto zoom on, a small window is zoomed in
// on when let go (and out again when it grows). The cropped part of the bitmap is cut off the UI
// thread and handed to the complete listener.
package com.theartofdev.edmodo.cropper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class CropImageView extends View {

    public interface OnCropImageCompleteListener {
        void onCropImageComplete(CropImageView view, CropResult result);
    }

    /**
     * Only the cut bitmap is carried here; the library's CropResult also reports the error, the
     * crop rectangle and points, the rotation and the source image.
     */
    public static class CropResult {
        private final Bitmap bitmap;

        CropResult(Bitmap bitmap) {
            this.bitmap = bitmap;
        }

        /** null when cropping failed. */
        public Bitmap getBitmap() {
            return bitmap;
        }
    }

    private static final float MAX_ZOOM = 4;

    private final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Paint shadePaint = new Paint();
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint cornerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density;
    private Bitmap bitmap;
    /** Bitmap to view coordinates. */
    private final Matrix matrix = new Matrix();
    /** The crop window, in view coordinates. */
    private final RectF window = new RectF();
    private float zoom = 1;
    private boolean autoZoom = true;
    private boolean saveBitmapToInstanceState;
    private OnCropImageCompleteListener completeListener;
    /** Dragged corner: 0 top-left, 1 top-right, 2 bottom-right, 3 bottom-left; 4 whole window; -1 none. */
    private int dragging = -1;
    private float lastX;
    private float lastY;

    public CropImageView(Context context) {
        this(context, null);
    }

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = context.getResources().getDisplayMetrics().density;
        shadePaint.setColor(0xaa000000);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setColor(0xaaffffff);
        borderPaint.setStrokeWidth(density);
        cornerPaint.setStyle(Paint.Style.STROKE);
        cornerPaint.setColor(0xffffffff);
        cornerPaint.setStrokeWidth(3 * density);
    }

    public void setImageBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        reset();
    }

    public void setAutoZoomEnabled(boolean enabled) {
        autoZoom = enabled;
        if (!enabled && zoom > 1) zoomTo(1);
        else if (enabled) applyAutoZoom();
    }

    public void setSaveBitmapToInstanceState(boolean save) {
        saveBitmapToInstanceState = save;
    }

    public void setOnCropImageCompleteListener(OnCropImageCompleteListener listener) {
        completeListener = listener;
    }

    /** Cuts the part of the bitmap under the crop window on a worker thread; the listener gets it. */
    public void getCroppedImageAsync() {
        final Bitmap source = bitmap;
        final Rect area = cropArea();
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                Bitmap cropped = null;
                if (source != null && !area.isEmpty()) {
                    cropped = Bitmap.createBitmap(source, area.left, area.top, area.width(), area.height());
                }
                final CropResult result = new CropResult(cropped);
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        if (completeListener != null) completeListener.onCropImageComplete(CropImageView.this, result);
                    }
                });
            }
        }, "crop").start();
    }

    /** The crop window in bitmap pixels. */
    private Rect cropArea() {
        Rect area = new Rect();
        if (bitmap == null) return area;
        Matrix inverse = new Matrix();
        matrix.invert(inverse);
        RectF r = new RectF(window);
        inverse.mapRect(r);
        r.round(area);
        if (!area.intersect(0, 0, bitmap.getWidth(), bitmap.getHeight())) area.setEmpty();
        return area;
    }

    private RectF imageBounds() {
        RectF r = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
        matrix.mapRect(r);
        return r;
    }

    /** Fits the bitmap in the view and puts a centred square window over 80% of it. */
    private void reset() {
        matrix.reset();
        zoom = 1;
        window.setEmpty();
        if (bitmap != null && getWidth() > 0 && getHeight() > 0) {
            float pad = 16 * density;
            matrix.setRectToRect(new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()),
                    new RectF(pad, pad, getWidth() - pad, getHeight() - pad), Matrix.ScaleToFit.CENTER);
            RectF image = imageBounds();
            // The window is a square here, 80% of the image's shorter side; by default the library
            // instead insets the window 10% from each edge of the image, so it keeps the image's
            // own shape.
            float half = Math.min(image.width(), image.height()) * 0.4f;
            window.set(image.centerX() - half, image.centerY() - half, image.centerX() + half, image.centerY() + half);
        }
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        reset();
    }

    /** Zooms to a window filling 65% of the view when it is under half of it, out when it is over. */
    private void applyAutoZoom() {
        if (bitmap == null || window.isEmpty()) return;
        float fit = Math.min(getWidth() / window.width(), getHeight() / window.height());
        boolean small = window.width() < getWidth() * 0.5f && window.height() < getHeight() * 0.5f;
        boolean large = window.width() > getWidth() * 0.65f || window.height() > getHeight() * 0.65f;
        if ((small && zoom < MAX_ZOOM) || (large && zoom > 1)) zoomTo(zoom * fit * 0.65f);
    }

    /** Scales image and window about the window's centre, then centres the window in the view. */
    private void zoomTo(float target) {
        target = Math.max(1, Math.min(MAX_ZOOM, target));
        Matrix change = new Matrix();
        change.postScale(target / zoom, target / zoom, window.centerX(), window.centerY());
        change.postTranslate(getWidth() / 2f - window.centerX(), getHeight() / 2f - window.centerY());
        matrix.postConcat(change);
        change.mapRect(window);
        zoom = target;
        keepWindowInImage();
        invalidate();
    }

    private void keepWindowInImage() {
        RectF image = imageBounds();
        float w = Math.min(window.width(), image.width());
        float h = Math.min(window.height(), image.height());
        float left = Math.max(image.left, Math.min(window.left, image.right - w));
        float top = Math.max(image.top, Math.min(window.top, image.bottom - h));
        window.set(left, top, left + w, top + h);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (bitmap == null || window.isEmpty()) return false;
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                dragging = hit(x, y);
                lastX = x;
                lastY = y;
                if (dragging < 0) return false;
                getParent().requestDisallowInterceptTouchEvent(true);
                return true;
            case MotionEvent.ACTION_MOVE:
                if (dragging < 0) return false;
                drag(x - lastX, y - lastY);
                lastX = x;
                lastY = y;
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging < 0) return false;
                dragging = -1;
                if (autoZoom) applyAutoZoom();
                return true;
        }
        return false;
    }

    private int hit(float x, float y) {
        float reach = 24 * density;
        float[] cx = {window.left, window.right, window.right, window.left};
        float[] cy = {window.top, window.top, window.bottom, window.bottom};
        for (int i = 0; i < 4; i++) {
            if (Math.abs(x - cx[i]) < reach && Math.abs(y - cy[i]) < reach) return i;
        }
        return window.contains(x, y) ? 4 : -1;
    }

    private void drag(float dx, float dy) {
        RectF image = imageBounds();
        float min = 40 * density;
        if (dragging == 4) {
            dx = Math.max(image.left - window.left, Math.min(image.right - window.right, dx));
            dy = Math.max(image.top - window.top, Math.min(image.bottom - window.bottom, dy));
            window.offset(dx, dy);
            return;
        }
        if (dragging == 0 || dragging == 3) window.left = Math.max(image.left, Math.min(window.right - min, window.left + dx));
        if (dragging == 1 || dragging == 2) window.right = Math.min(image.right, Math.max(window.left + min, window.right + dx));
        if (dragging == 0 || dragging == 1) window.top = Math.max(image.top, Math.min(window.bottom - min, window.top + dy));
        if (dragging == 2 || dragging == 3) window.bottom = Math.min(image.bottom, Math.max(window.top + min, window.bottom + dy));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (bitmap == null) return;
        canvas.drawBitmap(bitmap, matrix, bitmapPaint);
        if (window.isEmpty()) return;
        // shade outside the window: above, below, left, right
        canvas.drawRect(0, 0, getWidth(), window.top, shadePaint);
        canvas.drawRect(0, window.bottom, getWidth(), getHeight(), shadePaint);
        canvas.drawRect(0, window.top, window.left, window.bottom, shadePaint);
        canvas.drawRect(window.right, window.top, getWidth(), window.bottom, shadePaint);
        canvas.drawRect(window, borderPaint);
        float len = 16 * density;
        float[] cx = {window.left, window.right, window.right, window.left};
        float[] cy = {window.top, window.top, window.bottom, window.bottom};
        for (int i = 0; i < 4; i++) {
            float sx = i == 0 || i == 3 ? 1 : -1;
            float sy = i < 2 ? 1 : -1;
            canvas.drawLine(cx[i], cy[i], cx[i] + sx * len, cy[i], cornerPaint);
            canvas.drawLine(cx[i], cy[i], cx[i], cy[i] + sy * len, cornerPaint);
        }
    }

    @Override
    public Parcelable onSaveInstanceState() {
        Bundle state = new Bundle();
        state.putParcelable("instanceState", super.onSaveInstanceState());
        if (saveBitmapToInstanceState && bitmap != null) state.putParcelable("bitmap", bitmap);
        return state;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        if (state instanceof Bundle) {
            Bundle bundle = (Bundle) state;
            super.onRestoreInstanceState(bundle.getParcelable("instanceState"));
            Bitmap saved = bundle.getParcelable("bitmap");
            // Only the bitmap comes back, and setImageBitmap then resets the zoom and the crop
            // window; the library also restores the crop window and the rotation.
            if (saved != null) setImageBitmap(saved);
        } else {
            super.onRestoreInstanceState(state);
        }
    }
}
