/*
 * Draws a text item whose top label sits below the header and, when built with useMiddle true,
 * adds a middle and a bottom label in a second band; otherwise only the top label is built and
 * drawn. onFocusLost sizes the item from OverlayView.unitHeight and headerHeight, then
 * updateLabels creates, refreshes or releases each TextLabel from the public text, size, color and
 * gravity fields. drawItem places each label on every frame from the margins, scrollOffset and RTL
 * setting. Field changes take effect only after onFocusLost or a direct updateLabels call, and
 * onMiss releases every label.
 */
package com.melmemex.fivetv.clockwidget;

import android.graphics.Canvas;
import android.graphics.RectF;

import com.melmemex.fivetv.OverlayView;
import com.melmemex.fivetv.overlay.TextLabel;

/** Specially-styled panel with optional 2-3 labels. */
public class DualLabelItem extends TextItem
{
    private TextLabel topLabel = null;
    private TextLabel bottomLabel = null;
    private TextLabel middleLabel = null;

    public int topGravity = 0;
    public int bottomGravity = 0;
    public int middleGravity = 0;

    public String topText = null;
    public int topSize = 0;
    public int topColor = 0;
    public float spacing = 0;

    /**
     * The top label's marquee settings are stored here by setAnimation and applied in
     * updateLabels.
     */
    private boolean topAnimated = false;
    private int topFrom = -1;
    private int topTo = -1;

    public String middleText = null;
    public int middleSize = 0;
    public int middleColor = 0;

    public String bottomText = null;
    public int bottomSize = 0;
    public int bottomColor = 0;
    public float bottomSpacing = 0;

    private boolean bottomAnimated = false;
    private int bottomFrom = -1;
    private int bottomTo = -1;

    private boolean dualLayout = false;

    /**
     * Creates a new item.
     *
     * @param useMiddle Whether to render 3 labels.
     */
    public DualLabelItem(boolean useMiddle)
    {
        dualLayout = useMiddle;
        customLayout = true;
        customDraw = true;
    } // constructor

    /**
     * Only stores the values; a label that already exists gets them only on the next updateLabels
     * call. The bottom label shares them only in the 3-label layout.
     */
    @Override
    public void setAnimation(boolean loop, int startTime, int endTime)
    {
        super.setAnimation(loop, startTime, endTime);
        topAnimated = loop;
        topFrom = startTime;
        topTo = endTime;

        if (dualLayout)
        {
            bottomAnimated = loop;
            bottomFrom = startTime;
            bottomTo = endTime;
        } // allow separate animations if 3 labels
    } // setAnimation

    @Override
    public void onFocusLost()
    {
        super.onFocusLost();

        // Example with unitHeight 0.1 and headerHeight 0.06: the 3-label layout gives itemHeight
        // 0.2, spacing 0.14 * 0.64 = 0.0896 and bottomSpacing 0.0504, while the other layout gives
        // itemHeight 0.15 and spacing 0.09.
        if (dualLayout)
        {
            itemHeight = OverlayView.unitHeight * 2;
            spacing = (OverlayView.unitHeight * 2 - (headerHeight)) * 0.64f;
            bottomSpacing = (OverlayView.unitHeight * 2 - (headerHeight)) - spacing;
        } // 3 labels
        else
        {
            itemHeight = OverlayView.unitHeight * 1.5f;
            spacing = (OverlayView.unitHeight * 1.5f - (headerHeight));
        } // 2 labels

        // Labels are rebuilt after the spacing is set, so this call must come last.
        updateLabels();
    } // onFocusLost

    /**
     * Draws labels to framebuffer.
     *
     * @param canvas Canvas to draw to.
     * @param panel Clip rectangle, or null.
     */
    @Override
    protected void drawItem(Canvas canvas, RectF panel)
    {
        // The margins are fractions of canvas height, so they are turned into pixels here before
        // they are used as padding.
        final float leftMargin = canvas.getHeight() * margins[1];
        final float bottomMargin = canvas.getHeight() * margins[2];
        final float rightMargin = canvas.getHeight() * margins[3];
        final float textMargin = canvas.getHeight() * 0.01f;

        // Example: headerHeight 0.06, spacing 0.09 and margins[2] 0.01 give a contentHeight of
        // 0.15 - 0.025 = 0.125.
        contentHeight = (headerHeight + spacing - (margins[2] + 0.010f + 0.005f));

        if (topLabel != null)
        {
            // The top label fills the band of height spacing just below the header and moves with
            // scrollOffset.
            topLabel.setBounds(originX, originY + headerHeight - scrollOffset, scaleW, spacing);

            if (OverlayView.rtlLayout) topLabel.setPadding(textMargin + leftMargin, -(textMargin + bottomMargin),
                    -textMargin * 2 - leftMargin - indent, -canvas.getHeight() * 0.005f);
            else topLabel.setPadding(((icon != null) ? 0 : leftMargin) + textMargin + indent, -(textMargin + bottomMargin),
                    -textMargin * 2 - ((icon != null) ? rightMargin : leftMargin + rightMargin) - indent, -canvas.getHeight() * 0.005f);

            topLabel.setAlpha(strokeWidth);
            // With scrollOnFocus the marquee runs only while pressed, so updateLabels leaves it
            // unset in that mode.
            if (scrollOnFocus)
            {
                if (pressed) topLabel.setMarquee(true, 2000, 2000);
                else topLabel.setMarquee(false, 0, 0);
            } // scroll only while focused

            topLabel.draw(canvas, panel);
        } // draw top label

        // In the other layout the middle and bottom labels are never created, so drawing stops
        // after the top label.
        if (!dualLayout) return; // remaining labels only in 3-label layout
        float yOffset = 0;
        if (middleLabel != null)
        {
            // The middle and bottom labels share the same band below the top label and differ only
            // in their horizontal padding.
            middleLabel.setBounds(originX, originY + headerHeight + spacing - scrollOffset, scaleW, bottomSpacing);

            if (OverlayView.rtlLayout) middleLabel.setPadding(textMargin + leftMargin, -(textMargin + bottomMargin),
                    -textMargin * 2 - leftMargin - indent, 0);
            else middleLabel.setPadding(((icon != null) ? 0 : leftMargin) + textMargin + indent, -(textMargin + bottomMargin),
                    -textMargin * 2 - ((icon != null) ? rightMargin : leftMargin + rightMargin) - indent, 0);

            middleLabel.setAlpha(strokeWidth);
            // The value returned by the middle label's draw, plus half the text margin, is kept so
            // the bottom label can be pushed sideways past it.
            yOffset = ((float)middleLabel.draw(canvas, panel)) + (textMargin / 2);
        } // draw middle label

        if (bottomLabel != null)
        {
            bottomLabel.setBounds(originX, originY + headerHeight + spacing - scrollOffset, scaleW, bottomSpacing);

            if (OverlayView.rtlLayout) bottomLabel.setPadding(textMargin + leftMargin, -(bottomMargin + textMargin),
                    -textMargin * 2 - leftMargin - indent - yOffset, 0);
            else bottomLabel.setPadding(((icon != null) ? 0 : leftMargin) + textMargin + indent + yOffset, -(bottomMargin + textMargin),
                    -textMargin * 2 - ((icon == null) ? rightMargin + leftMargin : rightMargin) - indent - yOffset, 0);

            bottomLabel.setAlpha(strokeWidth);
            if (scrollOnFocus)
            {
                if (pressed) bottomLabel.setMarquee(true, 2000, 2000);
                else bottomLabel.setMarquee(false, 0, 0);
            } // scroll only while focused

            bottomLabel.draw(canvas, panel);
        } // draw bottom label
    } // drawItem

    @Override
    public void onMiss()
    {
        super.onMiss();
        if (topLabel != null) topLabel.release();
        if (bottomLabel != null) bottomLabel.release();
        if (middleLabel != null) middleLabel.release();
    } // onMiss

    /** Initializes labels. */
    public void updateLabels()
    {
        // A label is kept only when it has both text and a nonzero size; otherwise it is released
        // and set to null so drawItem skips it. A label that already exists is reused rather than
        // rebuilt.
        if ((topText != null) && (topSize != 0))
        {
            if (topLabel == null) topLabel = new TextLabel();

            topLabel.setText(topText, topSize);
            topLabel.setSpacing(topColor);
            if (!scrollOnFocus) topLabel.setMarquee(topAnimated, topFrom, topTo);
            topLabel.setGravity(topGravity);
        } // initialize top label
        else
        {
            if (topLabel != null) topLabel.release();
            topLabel = null;
        }

        // The middle and bottom labels are left alone in the other layout.
        if (!dualLayout) return;
        if ((middleText != null) && (middleSize != 0))
        {
            if (middleLabel == null) middleLabel = new TextLabel();

            middleLabel.setText(middleText, middleSize);
            middleLabel.setSpacing(middleColor);
            middleLabel.setGravity(middleGravity);
        } // initialize middle label
        else
        {
            if (middleLabel != null) middleLabel.release();
            middleLabel = null;
        }

        if ((bottomText != null) && (bottomSize != 0))
        {
            if (bottomLabel == null) bottomLabel = new TextLabel();

            bottomLabel.setText(bottomText, bottomSize);
            bottomLabel.setSpacing(bottomColor);
            if (!scrollOnFocus) bottomLabel.setMarquee(bottomAnimated, bottomFrom, bottomTo);
            bottomLabel.setGravity(bottomGravity);
        } // initialize bottom label
        else
        {
            if (bottomLabel != null) bottomLabel.release();
            bottomLabel = null;
        }
    } // updateLabels
} // DualLabelItem
