package com.melmemex.fivetv.clockwidget;

import android.graphics.Canvas;
import android.graphics.RectF;

/** Specially-styled label panel with a timed badge. */
public class BadgeItem extends LabeledPanel
{
    /**
     * The badge mirrors every geometry and color change made to the panel.
     */
    private TimedBadge badge = null;

    /** Creates a new item. */
    public BadgeItem()
    {
        badge = new TimedBadge();
        badge.fillColor = 0;
        badge.strokeColor = 0;
    } // constructor

    @Override
    public int draw(Canvas canvas, RectF panel)
    {
        // A hidden panel hides its badge as well.
        final int glowId = super.draw(canvas, panel);
        if (glowId == -1) return glowId;

        // Returns the badge id, which falls back to the panel glow id when no badge button glows.
        return badge.draw(canvas, panel);
    } // draw

    @Override
    public void setRect(float x, float y, float width, float height)
    {
        super.setRect(x, y, width, height);
        // The badge covers exactly the same area as the panel.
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
        // The badge holds its own bitmaps and must be released with the panel.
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
        // Starts the badge timer; -1 hides it at once and 0 keeps it shown.
        badge.setDuration(msecs);
    } // setDuration
} // BadgeItem
