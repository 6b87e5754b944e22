package com.melmemex.fivetv.osd;

import com.melmemex.fivetv.overlay.ImageItem;

/** The channel logo of the info bar, fitted into its box keeping its aspect ratio. */
public class LogoView extends ImageItem {

    public LogoView(float x, float y, float width, float height) {
        super(x, y, width, height, true);
    }

    // The box in pixels for a canvas of the given height.
    public float[] getSizeForHeight(int height) {
        // Both sides scale with the canvas height alone; the canvas width plays no part.
        return new float[] {height * sizeFactor, height * heightFactor};
    }
}
