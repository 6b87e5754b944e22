package com.melmemex.fivetv.clockwidget;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;

/** Wrapper for text items with support for a timed badge. */
public class TimedBadgeWrapper extends TextItem
{
    private TimedBadge badge = null;

    /**
     * Creates a new item.
     *
     * @param expandable Whether to include an expanding button overlay.
     */
    public TimedBadgeWrapper(boolean expandable)
    {
        // The badge is transparent so only its buttons draw over the text item.
        badge = new TimedBadge(expandable);
        badge.fillColor = 0;
        badge.strokeColor = 0;
    } // constructor

    @Override
    public int draw(Canvas canvas, RectF panel)
    {
        final int glowId = super.draw(canvas, panel);
        if (glowId == -1) return glowId;

        // A hidden text item never shows its badge.
        return badge.draw(canvas, panel);
    } // draw

    @Override
    public void setRect(float x, float y, float width, float height)
    {
        super.setRect(x, y, width, height);
        badge.setRect(x, y, width, height);
    } // setRect

    @Override
    public void setMargins(float[] margins)
    {
        super.setMargins(margins);
        badge.setMargins(margins);
    } // setMargins

    @Override
    public void setFocusColor(int col)
    {
        super.setFocusColor(col);
        badge.setFocusColor(col);
    } // setFocusColor

    /** Overrides side icon. */
    public void setCustomIcon(Bitmap bitmap)
    {
        // null removes the side badge.
        badge.setCustomIcon(bitmap);
    } // setCustomIcon

    @Override
    public void onFocusLost()
    {
        super.onFocusLost();
        badge.onFocusLost();
    } // onFocusLost

    @Override
    public void setStrokeWidth(float width)
    {
        super.setStrokeWidth(width);
        badge.setStrokeWidth(width);
    } // setStrokeWidth

    @Override
    public void setSelectedColor(int col)
    {
        super.setSelectedColor(col);
        badge.setSelectedColor(col);
    } // setSelectedColor

    /** Deallocates resources. */
    @Override
    public void onMiss()
    {
        super.onMiss();
        badge.onMiss();
    } // onMiss

    /**
     * Sets time before removing badge.
     *
     * @param msecs Number of milliseconds before removal. If set to -1, badge
     * is hidden. If 0, badge stays visible.
     */
    public void setDuration(int msecs)
    {
        // -1 hides the badge and 0 keeps it shown without limit.
        badge.setDuration(msecs);
    } // setDuration

    /**
     * Sets whether expand button is visible.
     *
     * @param visible True or false.
     */
    public void setOverlayVisible(boolean visible)
    {
        // Has no effect unless the wrapper was made with expandable set.
        badge.setOverlayVisible(visible);
    } // setOverlayVisible
} // TimedBadgeWrapper
