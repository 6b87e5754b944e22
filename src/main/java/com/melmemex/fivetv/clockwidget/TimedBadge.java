/*
 * Shows up to three BitmapItem badge buttons on a HighlightBox for a limited time: a left one with
 * iconOn, a right one with iconOff and a side one only while a custom icon is set, plus an
 * optional PlaybackIcon expand button. setDuration arms the timer, and on every draw isActive
 * checks whether it has expired while updateFade works out a 250 ms fade-in and fade-out that
 * becomes each badge's stroke width. draw paints the base box, then the expand button, then the
 * badges. It returns the id of a glowing badge, offset by 100, 200 or 300, ahead of the box's own
 * id. onFocusLost builds the badges once through updateBadges, and onMiss releases them.
 */
package com.melmemex.fivetv.clockwidget;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;

import com.melmemex.fivetv.OverlayView;
import com.melmemex.fivetv.Theme;
import com.melmemex.fivetv.osd.PlaybackIcon;
import com.melmemex.fivetv.overlay.HighlightBox;

/**
 * Box with badge buttons that appear only for a set amount of time.
 */
public class TimedBadge extends HighlightBox
{
    private BitmapItem leftBadge = null;
    private BitmapItem rightBadge = null;
    private BitmapItem sideBadge = null;

    private boolean expandable = false;
    private PlaybackIcon overlay = null;

    private Bitmap iconOn = null;
    private Bitmap iconOff = null;
    private Bitmap customIcon = null;

    /**
     * -1 means hidden, 0 means shown with no time limit, and a positive value is the lifetime in
     * ms counted from startTime.
     */
    private int durationMs = -1;
    private long startTime = 0;
    /**
     * Zero means no fade-in is running; setDuration sets it when hidden badges are shown again.
     */
    private long fadeStartTime = 0;
    private float fadeProgress = 1.0f;

    /** Creates a new timed badge with no expanding option. */
    public TimedBadge()
    {
        this(false);
    } // constructor

    /**
     * Creates a new timed badge.
     *
     * @param expandable Whether to include an expanding button overlay.
     */
    public TimedBadge(boolean expandable)
    {
        this.expandable = expandable;

        // Both icons are fetched once at construction and later handed to the left and right
        // badges by updateBadges.
        iconOn = Theme.getIcon(2316);
        iconOff = Theme.getIcon(2317);
    } // constructor

    /**
     * Draws timed badge.
     *
     * @param canvas Canvas to draw to.
     * @param panel Clip rectangle, or null.
     * @return Identifier of the last badge drawn with a glow, or 0 if none.
     */
    private int drawBadges(Canvas canvas, RectF panel)
    {
        int leftMsg = 0;
        int topMsg = 0;
        int rightMsg = 0;

        if (isActive())
        {
            updateFade();

            if (leftBadge != null)
            {
                // The badge size is scaleH in both directions, since each badge has
                // setYUsesHeight(true).
                leftBadge.setRect(originX, originY, scaleH, scaleH);
                leftBadge.setStrokeWidth(fadeProgress);
                leftMsg = leftBadge.draw(canvas, panel);
                // The offsets tell the badges apart: 101 and up for left, 201 and up for right,
                // 301 and up for side.
                if (leftMsg > 0) leftMsg += 100;
            } // draw left badge

            if (rightBadge != null)
            {
                // scaleH is converted to width units with the canvas aspect ratio. Example:
                // originX 0.1, scaleW 0.5, scaleH 0.1 on a 1920x1080 canvas gives 0.6 - 0.05625 =
                // 0.54375.
                float offset = originX + scaleW - (scaleH * canvas.getHeight() / canvas.getWidth());

                rightBadge.setRect(offset, originY, scaleH, scaleH);
                rightBadge.setStrokeWidth(fadeProgress);
                topMsg = rightBadge.draw(canvas, panel);
                if (topMsg > 0) topMsg += 200;
            } // draw right badge

            if (sideBadge != null)
            {
                // In RTL the side badge sits one badge width right of the left edge; in LTR it
                // sits two widths in from the right edge, next to the right badge.
                float offset = (OverlayView.rtlLayout ? originX + (scaleH * canvas.getHeight() / canvas.getWidth()) :
                    originX + scaleW - (scaleH * 2 * canvas.getHeight() / canvas.getWidth()));

                sideBadge.setRect(offset, originY, scaleH, scaleH);
                sideBadge.setStrokeWidth(fadeProgress);
                rightMsg = sideBadge.draw(canvas, panel);
                if (rightMsg > 0) rightMsg += 300;
            }
        } // show badges

        // When more than one badge glows, side wins over right and right wins over left.
        if (rightMsg > 0) return rightMsg;
        if (topMsg > 0) return topMsg;
        if (leftMsg > 0) return leftMsg;
        return 0;
    } // drawBadges

    /** Initializes badges. */
    private void updateBadges()
    {
        // theme model 2 draws badges without background (flag 2)
        if (leftBadge == null)
        {
            leftBadge = new BitmapItem(originX, originY, scaleH, scaleH,
                    (Theme.themeModel == 2) ? 2 : 1);

            // The second and fourth margins always add up to 0.02. Example: getMargins()[1] of
            // 0.004 gives vertical 0.01 and equal margins of 0.01 all round.
            float vertical = 0.006f + getMargins()[1];
            leftBadge.setMargins(new float[] { 0.01f, vertical, 0.01f, 0.02f - vertical });
            leftBadge.setYUsesHeight(true);
            leftBadge.icon = iconOn;
            leftBadge.mode = 1;

            leftBadge.fillColor = Theme.buttonBackground;
            leftBadge.setSelectedColor(Theme.buttonPressed);
            leftBadge.setFocusColor(Theme.buttonRollover);
            leftBadge.setRounded(true);
            // Calling onFocusLost makes the BitmapItem create its ImageItem overlay and load the
            // icon.
            leftBadge.onFocusLost();
        } // left badge

        if (rightBadge == null)
        {
            rightBadge = new BitmapItem(0, 0, 0, 0,
                    (Theme.themeModel == 2) ? 2 : 1);

            float vertical = 0.006f + getMargins()[3];
            rightBadge.setMargins(new float[] { 0.01f, 0.02f - vertical, 0.01f, vertical });
            rightBadge.setYUsesHeight(true);
            rightBadge.icon = iconOff;
            rightBadge.mode = 1;

            rightBadge.fillColor = Theme.buttonBackground;
            rightBadge.setSelectedColor(Theme.buttonPressed);
            rightBadge.setFocusColor(Theme.buttonRollover);
            rightBadge.setRounded(true);
            rightBadge.onFocusLost();
        } // right badge

        // The side badge reads leftBadge or rightBadge margins, and both badges have been created
        // earlier in this same call.
        if ((customIcon != null) && (sideBadge == null))
        {
            sideBadge = new BitmapItem(0, 0, 0, 0,
                    (Theme.themeModel == 2) ? 2 : 1);

            if (OverlayView.rtlLayout)
            {
                float vertical = 0.006f - leftBadge.getMargins()[3];
                sideBadge.setMargins(new float[] { 0.01f, vertical, 0.01f, 0.02f - vertical });
            } // RTL layout
            else
            {
                float vertical = 0.006f - rightBadge.getMargins()[1];
                sideBadge.setMargins(new float[] { 0.01f, 0.02f - vertical, 0.01f, vertical });
            } // LTR layout

            sideBadge.setYUsesHeight(true);
            sideBadge.icon = customIcon;
            sideBadge.mode = 1;

            sideBadge.fillColor = Theme.buttonBackground;
            sideBadge.setSelectedColor(Theme.buttonPressed);
            sideBadge.setFocusColor(Theme.buttonRollover);
            sideBadge.setRounded(true);
            sideBadge.onFocusLost();
        }
        else if ((customIcon == null) && (sideBadge != null))
        {
            sideBadge.onMiss();
            sideBadge = null;
        }
    } // updateBadges

    /**
     * Checks if badges should still be visible.
     *
     * @return Whether badges are visible.
     */
    private boolean isActive()
    {
        long now = System.currentTimeMillis();
        // A duration of 0 always passes. Once the duration is -1 or has run out, the timer resets
        // to hidden, so a later setDuration sees the badges as inactive. Example: durationMs 3000
        // with 3001 ms elapsed returns false.
        if ((durationMs != 0) && ((durationMs == -1) ||
            ((now - startTime) > durationMs)))
        {
            durationMs = -1;
            startTime = 0;
            return false;
        }
        return true;
    } // isActive

    /** Updates progress of fade effect. */
    private void updateFade()
    {
        final long FADE_TIME = 250;
        long now = System.currentTimeMillis();
        fadeProgress = 1.0f;
        if (fadeStartTime != 0)
        {
            // Example: 125 ms after fadeStartTime gives 0.5; after 250 ms the value stays clamped
            // at 1.
            fadeProgress = (now - fadeStartTime) / (float)FADE_TIME;
            if (fadeProgress < 0) fadeProgress = 0;
            else if (fadeProgress > 1) fadeProgress = 1;
        } // fade in transition
        else fadeProgress = 1.0f;

        // Fade-out starts only after fade-in is complete, for a positive duration, in its last 250
        // ms. Example: durationMs 3000 with 2900 ms elapsed gives -(-100)/250 = 0.4.
        if ((fadeProgress == 1) && (durationMs > 0) && (startTime != 0) &&
            ((now - startTime) > (durationMs - FADE_TIME)))
        {
            fadeProgress = -(float)(now - startTime - durationMs) / FADE_TIME;
            if (fadeProgress < 0) fadeProgress = 0;
            else if (fadeProgress > 1) fadeProgress = 1;
        } // fade out transition
    } // updateFade

    @Override
    public int draw(Canvas canvas, RectF panel)
    {
        final int glowId = super.draw(canvas, panel);
        if (glowId == -1) return glowId;

        if (overlay != null)
        {
            // In RTL the expand button is placed on every frame, two badge widths in from the
            // right edge; in LTR the position set in onFocusLost is kept.
            if (OverlayView.rtlLayout)
            {
                float offset = originX + scaleW - (scaleH * 2 * canvas.getHeight() / canvas.getWidth());
                overlay.setFactors(offset, originY, scaleH, scaleH);
            }

            overlay.drawDefault(canvas);
        } // draw expand button

        // The badges are drawn after the expand button so they paint over it, and a glowing
        // badge's id takes the place of the box's id.
        final int mediaId = drawBadges(canvas, panel);
        return ((mediaId > 0) ? mediaId : glowId);
    } // draw

    /** Overrides side icon. */
    public void setCustomIcon(Bitmap bitmap)
    {
        // The icon is stored first so that updateBadges sees it. An existing side badge gets the
        // new bitmap through updateOverlay; otherwise updateBadges creates the side badge, and the
        // left and right badges too if they are still missing.
        customIcon = bitmap;
        if (sideBadge != null)
        {
            if (bitmap == null)
            {
                sideBadge.onMiss();
                sideBadge = null;
            }
            else
            {
                sideBadge.icon = bitmap;
                sideBadge.updateOverlay();
            }
        } // update icon for initialized badge
        else if (bitmap != null) updateBadges();
    } // setCustomIcon

    @Override
    public void onFocusLost()
    {
        // Badges and the expand button are built only when null, so repeated calls reuse them.
        super.onFocusLost();
        updateBadges();

        if ((expandable) && (overlay == null))
        {
            if (OverlayView.rtlLayout)
            {
                // The RTL button starts with an empty rect because draw places it on every frame.
                overlay = new PlaybackIcon(0, 0, 0, 0, false);
            }
            else
            {
                overlay = new PlaybackIcon(scaleH, originY, scaleH, scaleH, false);
                overlay.setXUsesHeight(true);
            }
            overlay.setRelativeToHeight(true);
            // The button starts in the same state that setOverlayVisible(false) sets.
            overlay.loadImage(0, -1);
            overlay.setMargins(new float[] { 0.01f, 0.01f, 0.01f, 0.01f });
        } // populate resources
    } // onFocusLost

    @Override
    public void onMiss()
    {
        super.onMiss();
        if (leftBadge != null) leftBadge.onMiss();
        if (rightBadge != null) rightBadge.onMiss();
        if (sideBadge != null) sideBadge.onMiss();
        // The badge and overlay objects stay referenced after release, so a later onFocusLost
        // skips building them again.
        if (overlay != null) overlay.unload();
    } // onMiss

    /**
     * Sets time before removing badge.
     *
     * @param msecs Number of milliseconds before removal. If set to -1, badge
     * is hidden and no fade effect is applied. If 0, badge stays visible.
     */
    public void setDuration(int msecs)
    {
        long now = System.currentTimeMillis();
        // isActive is checked before durationMs is replaced, so fade-in restarts only when the
        // badges were not showing. Calling this while they are visible extends the timer without a
        // new fade, and -1 cancels any fade-in.
        if ((!isActive()) && (msecs >= 0)) fadeStartTime = now;
        else if (msecs == -1) fadeStartTime = 0;

        durationMs = msecs;
        startTime = System.currentTimeMillis();
    } // setDuration

    /**
     * Sets whether expand button is visible.
     *
     * @param visible True or false.
     */
    public void setOverlayVisible(boolean visible)
    {
        // Does nothing unless the badge was built with expandable true and onFocusLost has already
        // run.
        if (overlay == null) return;
        if (visible) overlay.loadImage(1, 0);
        else overlay.loadImage(0, -1);
    } // setOverlayVisible
} // TimedBadge
