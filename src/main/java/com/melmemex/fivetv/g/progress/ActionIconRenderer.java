/*
 * Draws the same timed popup, sliding up in its last 150 ms, as a borderless panel. An icon spans
 * the panel width above a thin bar along its bottom edge. The bar is filled by value, with values
 * above 1 drawn as a full bar plus the excess in the boost colour. Dimensions are static and
 * recomputed from OverlayView.density on each construction, so every instance shares the latest
 * values.
 */
package com.melmemex.fivetv.g.progress;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import com.melmemex.fivetv.OverlayView;
import com.melmemex.fivetv.Theme;
import com.melmemex.fivetv.osd.TimedValue;
import com.melmemex.fivetv.overlay.GraphicsUtil;
import com.melmemex.fivetv.overlay.ImageItem;

public class ActionIconRenderer extends TimedValue {

    private static float xRatio;
    private static float widthRatio;
    private static float yBase;
    private static float heightScale;
    private static float barHeight;
    private static float thickness;

    private Bitmap iconNormal = null;
    private Bitmap iconFocused = null;
    private ImageItem icon = null;
    private RectF bounds = new RectF();
    private Paint paint = new Paint();

    public ActionIconRenderer(float value, boolean pinned) {
        super(value, pinned);
        loadDimensions();
        iconNormal = Theme.getIcon(2021);
        iconFocused = Theme.getIcon(2022);
        icon = new ImageItem(true);
        icon.setRelativeToHeight(false);
        icon.setAlignX(1);
    }

    private void loadDimensions() {
        xRatio = (float)(640.0/1600);
        widthRatio = (float)(320.0/1600);
        yBase = 0;
        heightScale = OverlayView.SCALE_FACTORS[OverlayView.density] * (float)(72.0/1600);
        barHeight = OverlayView.SCALE_FACTORS[OverlayView.density] * 0.008f;
        thickness = OverlayView.SCALE_FACTORS[OverlayView.density] * 0.032f;
    }

    @Override
    public void draw(Canvas canvas) {
        if (!isActive()) {
            return;
        }
        paint.setAntiAlias(true);
        paint.setStrokeWidth(1.0f);

        float y = yBase;
        // y runs from 0 at timeout - 150 ms to -heightScale at timeout; for example, with timeout
        // 2000 and 1925 ms elapsed, y is -heightScale / 2.
        if (startTime != 0 && timeout > 0) {
            long this_time = System.currentTimeMillis();
            if (this_time - startTime > timeout - 150) {
                y = yBase - heightScale * ((float) (this_time - startTime - timeout) / 150.0f + 1);
            }
        }

        float xp = canvas.getWidth() * xRatio;
        float yp = canvas.getHeight() * y;
        float xe = xp + canvas.getWidth() * widthRatio;
        float ye = yp + canvas.getHeight() * heightScale;
        bounds.set(xp, yp, xe, ye);

        // background

        GraphicsUtil.applyColorAlpha(Theme.volumeWindowBackground, 1, paint);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawRect(bounds, paint);

        // icon and progress

        icon.setFactors(xRatio, (heightScale - barHeight - thickness) / 2 + y,
                widthRatio, thickness);
        // The icon is centred vertically in the part of the panel above the bar, (heightScale -
        // barHeight - thickness) / 2 below the panel top, and spans the full panel width.
        icon.setBitmap(pinned ? iconFocused : iconNormal);
        icon.drawDefault(canvas);

        float ih = canvas.getHeight() * barHeight;
        // Starting barHeight above the panel's bottom makes the bar's lower edge meet the panel's
        // lower edge.
        float iy = y+(heightScale - barHeight);
        xp = canvas.getWidth() * xRatio;
        yp = canvas.getHeight() * iy;
        xe = xp + canvas.getWidth() * widthRatio;
        ye = yp + ih;
        bounds.set(xp, yp, xe, ye);

        GraphicsUtil.applyColorAlpha(Theme.volumeBarBackground, 1, paint);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawRect(bounds, paint);

        // value above 1: fill the whole bar first

        if (value > 1.0f) {
            GraphicsUtil.applyColorAlpha(Theme.volumeBarForeground, 1, paint);
            canvas.drawRect(bounds, paint);
        }

        // progress

        xe = xp + bounds.width() * (value > 1.0f ? value - 1.0f : value);
        // bounds still holds the bar here, so the fill width is value, or value - 1 above 1, times
        // the bar width; on a 384 px bar a value of 0.3 fills 115.2 px.
        bounds.set(xp, yp, xe, ye);

        GraphicsUtil.applyColorAlpha(value > 1.0f ? Theme.volumeBarBoostForeground : Theme.volumeBarForeground, 1, paint);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawRect(bounds, paint);
    }
}
