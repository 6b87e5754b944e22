package com.melmemex.fivetv.overlay;

import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Region;

/**
 * helper class for utility functions that can be re-used through our program.
 *
 */
public class GraphicsUtil {
    /**
	 * Shared scratch objects; not thread-safe.
     */
    private static RectF tmpRect = new RectF();
    private static Region tmpRegion = new Region();

    /**
     * The alpha from the color is multiplied by the factor, e.g. 0x80 * 0.5 gives 64.
     */
    public static void applyColorAlpha(int color, float alpha, Paint paint) {
        paint.setColor(color);
        paint.setAlpha(Math.round(paint.getAlpha() * alpha));
    }

    /**
     * Is path containing (x, y)?
     */
    public static boolean pathContains(Path path, float x, float y) {
        // The path's own bounds serve as the clip region, so setPath keeps the whole filled area.
        path.computeBounds(tmpRect, true);

        tmpRegion.setPath(path, new Region((int)tmpRect.left, (int)tmpRect.top, (int)tmpRect.right, (int)tmpRect.bottom));
        // Coordinates are rounded, so points within half a pixel of an edge may test either way.
        return tmpRegion.contains(Math.round(x), Math.round(y));
    }
}
