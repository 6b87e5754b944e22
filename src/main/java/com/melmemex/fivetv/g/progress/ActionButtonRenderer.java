/*
 * Draws a timed popup near the top of the screen in the theme's volume window and volume bar
 * colours. It draws a bordered panel, an icon whose image depends on pinned, and a track filled in
 * proportion to value. Values above 1 fill the whole track first, then paint the part above 1 in
 * the boost colour. In the last 150 ms before timeout the panel slides up off the top. Dimensions
 * are static fields that each construction recomputes from OverlayView.density, so all instances
 * share the latest values.
 */
package com.melmemex.fivetv.g.progress;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

import com.melmemex.fivetv.OverlayView;
import com.melmemex.fivetv.Theme;
import com.melmemex.fivetv.osd.TimedValue;
import com.melmemex.fivetv.overlay.GraphicsUtil;
import com.melmemex.fivetv.overlay.ImageItem;

public class ActionButtonRenderer extends TimedValue {

    private static float xRatio;
    private static float widthRatio;
    private static float yBase;
    private static float heightScale;
    private static float gapRatio;
    private static float endRatio;
    private static float innerHeight;
    private static float iconX;
    private static float iconSize;

    private Bitmap iconNormal = null;
    private Bitmap iconFocused = null;
    private ImageItem icon = null;
    private RectF bounds = new RectF();
    private RectF textBounds = new RectF();
    private Path clipPath = new Path();
    private Paint paint = new Paint();

    public ActionButtonRenderer(float value, boolean pinned) {
        super(value, pinned);
        loadDimensions();
        iconNormal = Theme.getIcon(2021);
        iconFocused = Theme.getIcon(2022);
        icon = new ImageItem(iconX, yBase + (heightScale - iconSize)/2,
                iconSize, iconSize, true);
    }

    private void loadDimensions() {
        // These are fractions of the canvas: the panel spans 640/1600 = 0.4 to 0.6 of the width,
        // and heights scale with the density factor.
        xRatio = (float)(640.0/1600);
        widthRatio = (float)(320.0/1600);
        yBase = 0;
        heightScale = OverlayView.SCALE_FACTORS[OverlayView.density] * (float)(72.0/1600);
        gapRatio = 0.015f;
        endRatio = 0.59f;
        innerHeight = OverlayView.SCALE_FACTORS[OverlayView.density] * (float)(24.0/1600);
        iconX = 0.41f;
        iconSize = OverlayView.SCALE_FACTORS[OverlayView.density] * (float)(56.0/1600);
    }

    @Override
    public void draw(Canvas canvas) {
        if (!isActive()) {
            return;
        }
        // The saved state is restored at the end, so the rounded-track clip below does not limit
        // later drawing on this canvas.
        canvas.save();
        paint.setAntiAlias(true);
        paint.setStrokeWidth(1.0f);

        float y = yBase;
        if (startTime != 0 && timeout > 0) {
            long this_time = System.currentTimeMillis();
            // With elapsed time e, y = -heightScale * ((e - timeout) / 150 + 1). That is 0 at e =
            // timeout - 150 and -heightScale, fully above the top, at e = timeout; with timeout
            // 3000 and e = 2925 the panel is halfway up.
            if (this_time - startTime > timeout - 150) {
                y = yBase - heightScale * ((float) (this_time - startTime - timeout) / 150.0f + 1);
            }
        }

        float xp = canvas.getWidth() * xRatio;
        float yp = canvas.getHeight() * y;
        float xe = xp+canvas.getWidth() * widthRatio;
        float ye = yp+canvas.getHeight() * heightScale;
        bounds.set(xp, yp, xe, ye);

        // background and icon

        GraphicsUtil.applyColorAlpha(Theme.volumeWindowBackground, 1, paint);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawRect(bounds, paint);

        GraphicsUtil.applyColorAlpha(Theme.volumeWindowBorder, 1, paint);
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawRect(bounds, paint);

        icon.setFactors(iconX, (heightScale - iconSize)/2+y,
                iconSize, iconSize);
        // The icon width is measured in pixels so the track can start after it.
        float iw = icon.computeSize(canvas)[0];
        icon.setBitmap(pinned ? iconFocused : iconNormal);
        icon.drawDefault(canvas);

        // bar

        float ih = canvas.getHeight() * innerHeight;
        float iy = y+(heightScale-innerHeight)/2;
        // The track starts at the panel's left edge plus the icon width plus a 0.015 width gap,
        // and ends at 0.59 of the width. On a 1920 px canvas with a 50 px icon it runs from 768 +
        // 50 + 28.8 = 846.8 to 1132.8.
        xp = canvas.getWidth() * xRatio + iw + canvas.getWidth() * gapRatio;
        float width = canvas.getWidth() * endRatio-xp;
        yp = canvas.getHeight() * iy;
        xe = xp+width;
        ye = yp+ih;
        textBounds.set(xp, yp, xe, ye);

        GraphicsUtil.applyColorAlpha(Theme.volumeBarBackground, 1, paint);
        paint.setStyle(Paint.Style.FILL);
        if (Theme.roundedVolumeBar) {
            canvas.drawRoundRect(textBounds, ih / 2, ih / 2, paint);
        } else {
            canvas.drawRect(textBounds, paint);
        }

        // value above 1: fill the whole bar first

        if (value > 1.0f) {
            GraphicsUtil.applyColorAlpha(Theme.volumeBarForeground, 1, paint);
            if (Theme.roundedVolumeBar) {
                canvas.drawRoundRect(textBounds, ih / 2, ih / 2, paint);
            } else {
                canvas.drawRect(textBounds, paint);
            }
        }

        // progress

        if (Theme.roundedVolumeBar) {
            // The clip is the track outline widened by 1 px on the left and 2 px on the right, so
            // the fill is cut to the track's rounded shape.
            textBounds.set(xp - 1, yp, xe + 2, ye);
            clipPath.rewind();
            clipPath.addRoundRect(textBounds, ih / 2, ih / 2, Path.Direction.CW);
            canvas.clipPath(clipPath);
        }
        // A value of 0.6 fills 60% of the track. A value of 1.25 keeps the full foreground fill
        // drawn above and paints its first 25% in the boost colour.
        xe = xp + (value > 1.0f ? value - 1.0f : value) * width;
        textBounds.set(xp, yp, xe, ye);

        GraphicsUtil.applyColorAlpha(value > 1.0f ? Theme.volumeBarBoostForeground : Theme.volumeBarForeground, 1, paint);
        paint.setStyle(Paint.Style.FILL);
        if (Theme.roundedVolumeBar) {
            canvas.drawRoundRect(textBounds, ih / 2, ih / 2, paint);
        } else {
            canvas.drawRect(textBounds, paint);
        }

        // stroke

        textBounds.set(xp, yp, xp + width, ye);

        // The 2 px outline covers the full track width and is drawn after the fill so it stays on
        // top.
        GraphicsUtil.applyColorAlpha(Theme.volumeBarStroke, 1, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2.0f);
        if (Theme.roundedVolumeBar) {
            canvas.drawRoundRect(textBounds, ih / 2, ih / 2, paint);
        } else {
            canvas.drawRect(textBounds, paint);
        }

        canvas.restore();
    }
}
