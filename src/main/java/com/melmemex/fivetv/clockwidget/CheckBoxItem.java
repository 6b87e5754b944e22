package com.melmemex.fivetv.clockwidget;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import com.melmemex.fivetv.OverlayView;
import com.melmemex.fivetv.Theme;
import com.melmemex.fivetv.overlay.GraphicsUtil;

/** Text label with a checkbox from the theme. */
public class CheckBoxItem extends TextItem
{
    /**
     * Shared by all instances; clearCache must be called when the theme changes.
     */
    static private Bitmap checkedIcon = null;

    private boolean checked = false;
    private long animStart = 0;

    private RectF bounds = new RectF();
    private Paint paint = new Paint();

    /** Creates a new item. */
    public CheckBoxItem()
    {
        customLayout = true;
        customDraw = true;
    } // constructor

    /**
     * Computes position and size of the contained check box.
     *
     * @param canvas Canvas to draw to.
     * @param scale Scale of checkbox (0 to 1).
     */
    private void computeBox(Canvas canvas, float scale)
    {
        // The box is square and as tall as the item minus the vertical icon padding, then centred
        // after scaling.
        final float size = canvas.getHeight() * (scaleH - (iconPadding[0] + iconPadding[2]));
        final float scaled = size * scale;
        final float inset = (size - scaled) / 2.0f;

        float left;
        // In RTL the box is anchored to the right edge and uses the right padding.
        if (OverlayView.rtlLayout) left = (canvas.getWidth() * (originX + scaleW) -
            (canvas.getHeight() * iconPadding[3]) - inset - scaled);
        else left = (canvas.getWidth() * originX) + (canvas.getHeight() * iconPadding[1]) +
            inset;

        final float top = (canvas.getHeight() * (originY - scrollOffset + iconPadding[0])) + inset;
        bounds.set(left, top, left + scaled, top + scaled);
    } // computeBox

    /** Clears cached checkbox image. */
    static public void clearCache()
    {
        checkedIcon = null;
    } // clearCache

    /**
     * Gets normalized animation progress.
     *
     * @return Time step from 0 to 1.
     */
    private float animationProgress()
    {
        if (animStart == 0) return 1.0f;
        // The check animation lasts 25 ms.
        final float progress = (System.currentTimeMillis() - animStart) / 25.0f;
        return ((progress < 0) ? 0 : ((progress > 1) ? 1 : progress));
    } // animationProgress

    /**
     * Returns whether checkbox is currently checked.
     *
     * @return True or false.
     */
    public boolean isChecked()
    {
        return checked;
    } // isChecked

    /**
     * Sets current item state.
     *
     * @param select True for checked state, false otherwise.
     * @param doAnimate Whether to animate checkbox.
     */
    public void setChecked(boolean select, boolean doAnimate)
    {
        // The bitmap is used only when the theme has no foreground color; otherwise drawItem
        // paints the check.
        if ((checked != select) && (Theme.checkboxForeground == 0))
        {
            Bitmap checkbox = null;
            if (select)
            {
                if (checkedIcon == null)
                {
                    checkedIcon = Theme.decodeThemeBitmap("checkbox.png");
                    checkbox = checkedIcon;
                }
                else checkbox = checkedIcon;
            } // retrieve icon
            setIcon(checkbox);
        } // initialize current theme icon

        checked = select;
        // 0 turns animation off, so progress reads as complete at once.
        animStart = ((doAnimate) ? System.currentTimeMillis() : 0);
    } // setChecked

    @Override
    protected void drawItem(Canvas canvas, RectF panel)
    {
        // Nothing is drawn unless the theme or item gives a fill or an outline color.
        if ((strokeColor != 0) || (Theme.checkboxBackground != 0))
        {
            paint.setAntiAlias(true);
            if (panel != null)
            {
                canvas.save();
                canvas.clipRect(panel);
            } // apply clip

            // The outer box takes half the available square.
            computeBox(canvas, 0.5f);
            if (Theme.checkboxBackground != 0)
            {
                GraphicsUtil.applyColorAlpha(Theme.checkboxBackground, strokeWidth, paint);
                paint.setStyle(Paint.Style.FILL);
                canvas.drawRect(bounds, paint);
            } // display checkbox fill

            if (strokeColor != 0)
            {
                GraphicsUtil.applyColorAlpha(strokeColor, strokeWidth, paint);
                paint.setStyle(Paint.Style.STROKE);
                canvas.drawRect(bounds, paint);
            } // display checkbox outline

            if ((checked) && (Theme.checkboxForeground != 0))
            {
                // The check grows from 0.165 to 0.33 of the square, staying inside the 0.5 box.
                computeBox(canvas, (float)Math.sqrt(animationProgress()) * 0.165f + 0.165f);

                GraphicsUtil.applyColorAlpha(Theme.checkboxForeground, strokeWidth, paint);
                paint.setStyle(Paint.Style.FILL);
                canvas.drawRect(bounds, paint);
            } // display checkbox foreground fill

            // This pairs with the save call above; both depend on panel.
            if (panel != null) canvas.restore();
        } // display checkbox icon
    } // drawItem
} // CheckBoxItem
