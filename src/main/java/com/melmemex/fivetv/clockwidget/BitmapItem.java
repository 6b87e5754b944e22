package com.melmemex.fivetv.clockwidget;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;

import com.melmemex.fivetv.overlay.HighlightBox;
import com.melmemex.fivetv.overlay.ImageItem;

/**
 * Widget style that displays a button with an icon.
 */
public class BitmapItem extends HighlightBox
{
    private ImageItem overlay = null;

    public float[] padding = { 0.0f, 0.0f, 0.0f, 0.0f };
    public float offset = 0.005f;

    /**
     * Margins the overlay returns to when no fill effect is running; replaced on each call to
     * updateOverlay.
     */
    private float[] overlayBounds = new float[4];
    /**
     * Scratch array reused every frame for the shrinking margins, so drawing allocates nothing.
     */
    private float[] fadedBounds = new float[4];

    public Bitmap icon = null;
    public String text = null;
    public boolean highlighted = false;

    /**
     * Passed to the overlay as its vertical alignment; badges set it to 1.
     */
    public int mode = 2;

    private int flags;

    /**
     * Creates a new widget box.
     *
     * @param x Left coordinate on a unit grid.
     * @param y Top coordinate on a unit grid.
     * @param width Width of rectangle on a unit grid.
     * @param height Height of rectangle on a unit grid.
     * @param mediaFlags Rendering flags.
     */
    public BitmapItem(float x, float y, float width, float height,
            int mediaFlags)
    {
        super(x, y, width, height);
        // Flags are stored so drawFill and attach can test bit 4 later.
        applyFlags(mediaFlags);
    }

    /**
     * Creates a new widget box. Boundaries are initialized later by calling a
     * setter method.
     *
     * @param mediaFlags Styles to apply.
     */
    public BitmapItem(int mediaFlags)
    {
        applyFlags(mediaFlags);
    }

    /**
     * Updates appearance of box based on flags.
     *
     * @param mediaFlags Style to apply.
     */
    private void applyFlags(int mediaFlags)
    {
        flags = mediaFlags;
        // Rounded corners only matter when a background is drawn.
        noFill = ((mediaFlags & 2) == 2); // flag 2: no background
        if (!noFill) setRounded(true);
    } // applyFlags

    /**
     * Animated fill for button.
     *
     * @param canvas Canvas to draw to.
     * @param color Current interpolated fill color.
     * @param time Program time in milliseconds.
     * @param flip Whether the fill effect is active.
     * @return Progress of fill effect (0 to 1).
     */
    @Override
    protected float drawFill(Canvas canvas, int color, long time, boolean flip)
    {
        // The overlay only follows the fill color when the box paints no background of its own.
        final boolean noBg = ((noFill) && (overlay != null) &&
                (overlayBounds != null));

        if (noBg)
        {
            // When the effect stops, margins and tint go back to their resting values; otherwise
            // the last faded frame would stay.
            if (!flip)
            {
                overlay.setMargins(overlayBounds);
                overlay.setTint(0);
            } // reset overlay margins and tint
            else overlay.setTint(color);
        } // only when no background is present
        float spread = super.drawFill(canvas, color, time, flip);

        // Flag 4 makes the image grow with the fill; attach also rotates the overlay for this
        // flag.
        if ((flip) && (noBg) && ((flags & 4) == 4))
        {
            // Doubling makes the image finish growing at half the fill progress; for example, a
            // spread of 0.3 becomes 0.6, then sqrt gives about 0.77, so margins shrink to 23% of
            // their resting size.
            spread *= 2;
            if (spread > 1) spread = 1;

            final float progress = 1.0f - (float)Math.sqrt(spread);
            fadedBounds[0] = overlayBounds[0] * progress;
            fadedBounds[1] = overlayBounds[1] * progress;
            fadedBounds[2] = overlayBounds[2] * progress;
            fadedBounds[3] = overlayBounds[3] * progress;

            overlay.setMargins(fadedBounds);
        } // animated fill with image (flag 4)
        // The doubled, clamped value is what callers see as progress.
        return spread;
    } // drawFill

    /**
     * Draws widget box to a canvas.
     *
     * @param canvas Canvas to draw to.
     * @param panel Clip rectangle, or null.
     * @return Glow identifier, or -1 if box is not showing.
     */
    @Override
    public int draw(Canvas canvas, RectF panel)
    {
        final int glowId = super.draw(canvas, panel);
        // -1 means the box is hidden, so the overlay is skipped too.
        if (glowId == -1) return glowId;

        if (overlay != null)
        {
            // Stroke width doubles as the overlay scale, which lets TimedBadge fade badges through
            // setStrokeWidth.
            overlay.setScale(strokeWidth);
            overlay.draw(canvas, panel);
        } // draw overlay

        return glowId;
    } // draw

    /**
     * Overrides dimensions of widget box. Also reapplies coordinates for image
     * overlay.
     *
     * @param x Left coordinate on a unit grid.
     * @param y Top coordinate on a unit grid.
     * @param width Width of rectangle on a unit grid.
     * @param height Height of rectangle on a unit grid.
     */
    @Override
    public void setRect(float x, float y, float width, float height)
    {
        super.setRect(x, y, width, height);
        // The overlay gets the same rectangle so the image stays aligned with the box after moves.
        if (overlay != null) overlay.setFactors(x, y, width, height);
    } // setRect

    /** Initializes overlay. */
    @Override
    public void onFocusLost()
    {
        // The overlay is built once; later calls only reapply properties.
        if (overlay == null)
        {
            // Built from the current rectangle, so the bounds must be set before attach.
            overlay = new ImageItem(originX, originY, scaleW, scaleH, highlighted);
            if ((noFill) && ((flags & 4) == 4)) overlay.setRotated(true);
        }
        updateOverlay();
    } // onFocusLost

    /** Deallocates resources. */
    @Override
    public void onMiss()
    {
        super.onMiss();
        if (overlay != null) overlay.unload();
    } // onMiss

    /** Applies properties to overlay. */
    public void updateOverlay()
    {
        // Requires attach to have created the overlay; otherwise this throws.
        overlay.setRelativeToHeight(yUsesHeight);
        overlay.setXUsesHeight(xUsesHeight);

        // A fresh array each time, so drawFill always resets to the newest margins.
        overlayBounds = new float[4];
        overlayBounds[0] = margins[0] + offset;
        overlayBounds[1] = margins[1] + offset;
        overlayBounds[2] = margins[2] + offset;
        overlayBounds[3] = margins[3] + offset;

        overlay.setMargins(overlayBounds);
        overlay.setAlignY(mode);

        // An icon takes priority over text when both are set.
        if (icon != null) overlay.setBitmap(icon);
        else overlay.setText(text);
    } // updateOverlay

    /**
     * Returns internal overlay bitmap.
     *
     * @return Bitmap, or null if not available.
     */
    public Bitmap getOverlayBitmap()
    {
        return ((overlay != null) ? overlay.getBitmap() : null);
    } // getOverlayBitmap
} // BitmapItem
