/*
 * Draws a count badge inside a drawable's bounds. setCount stores the text and asks for a redraw,
 * and draw sizes the circle from the current bounds and centres the text in it. Alpha and colour
 * filter go to both paints together, so the badge and its digits fade or tint as one. The drawable
 * always reports itself translucent.
 */
package com.calrilor.safernet.ui.comp;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

/**
 * A badge for a menu icon's layer: the count in white on a red circle at the top right. Nothing
 * is drawn for an empty count or "0".
 */
public class CountDrawable extends Drawable {

    private final Paint badgePaint;
    private final Paint textPaint;
    /**
     * Reused by draw to measure the text on each frame instead of allocating a new Rect.
     */
    private final Rect textBounds = new Rect();
    /**
     * Never null, because setCount maps null to an empty string, which draw then skips.
     */
    private String count = "";

    public CountDrawable(Context context) {
        float density = context.getResources().getDisplayMetrics().density;

        badgePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        badgePaint.setColor(Color.RED);
        badgePaint.setStyle(Paint.Style.FILL);

        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(Color.WHITE);
        textPaint.setTypeface(Typeface.DEFAULT_BOLD);
        // Ten density-independent pixels, scaled by the screen density: density 2 gives a 20 px
        // text size.
        textPaint.setTextSize(10 * density);
        // Centre alignment makes drawText's x the middle of the text, so passing the circle's
        // centre also centres it horizontally.
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setCount(String count) {
        this.count = count == null ? "" : count;
        // Schedules a redraw through the drawable's callback so the new count appears.
        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        if (count.isEmpty() || count.equals("0"))
            return;

        Rect bounds = getBounds();
        // A quarter of the shorter side: 48×48 bounds give radius 12 and a centre at (right − 12,
        // top + 12), so the circle fills the top-right 24×24 corner.
        float radius = Math.min(bounds.width(), bounds.height()) / 4f;
        float centerX = bounds.right - radius;
        float centerY = bounds.top + radius;
        canvas.drawCircle(centerX, centerY, radius, badgePaint);

        // Centred vertically on the text's own height.
        textPaint.getTextBounds(count, 0, count.length(), textBounds);
        // drawText's y is the baseline; moving it half the measured text height below the centre
        // puts the glyphs around centerY.
        canvas.drawText(count, centerX, centerY + textBounds.height() / 2f, textPaint);
    }

    @Override
    public void setAlpha(int alpha) {
        badgePaint.setAlpha(alpha);
        textPaint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        badgePaint.setColorFilter(colorFilter);
        textPaint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
