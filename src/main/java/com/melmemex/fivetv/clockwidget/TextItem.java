package com.melmemex.fivetv.clockwidget;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;

import java.util.ArrayList;

import com.melmemex.fivetv.OverlayView;
import com.melmemex.fivetv.overlay.HighlightBox;
import com.melmemex.fivetv.overlay.ImageItem;
import com.melmemex.fivetv.overlay.ProgressRing;
import com.melmemex.fivetv.overlay.TextLabel;

/**
 * List row: an optional leading icon and a line of text. Subclasses that set customLayout keep
 * the icon slot and draw their own content below the text band in drawItem.
 */
public class TextItem extends HighlightBox
{
    public String text = null;
    public int textColor = 0;
    // 0 aligns the text to the start, 1 centres it, 2 aligns it to the end.
    public int align = 0;
    public Bitmap icon = null;
    // Icon slot insets, fractions of canvas height: top, left, bottom, right.
    public float[] iconPadding = {0.008f, 0.008f, 0.008f, 0.008f};
    // Caller payloads, read back when the row is chosen.
    public int actionId = 0;
    public String tag = null;
    // Text style of the window, handed to the label.
    public int styleA = 0;
    // A channel number shown before the text, when above 0.
    public int number = 0;
    // How far the item was played, 0 to 1, shown as a ring at the end of the row; below 0 none.
    public float progress = -1;

    public boolean customLayout = false;
    public boolean customDraw = false;
    // Height of the text band, fraction of canvas height (the whole row unless customLayout).
    public float headerHeight = 0;
    public float itemHeight = 0;
    public float contentHeight = 0;
    // Pixels the text is pushed in by the icon slot.
    public float indent = 0;
    // The marquee follows the focus unless setAnimation was called.
    public boolean scrollOnFocus = true;
    // Set after changing the fields: the next draw rebuilds the row from them.
    public boolean dirty = false;
    // Share of the row's width that the text takes, from the start.
    protected float textShare = 1.0f;

    private TextLabel label = null;
    private ImageItem iconItem = null;
    // Icons at the end of the row, such as the reminder mark.
    private ArrayList<ImageItem> images = null;
    private ProgressRing ring = null;
    private boolean animate = false;
    private int animDuration = 0;
    private int animDelay = 0;

    public TextItem() {}

    public void setAnimation(boolean anim, int duration, int delay)
    {
        animate = anim;
        animDuration = duration;
        animDelay = delay;
        // From here on the marquee no longer follows the focus; nothing in this class sets
        // scrollOnFocus back.
        scrollOnFocus = false;
        if (label != null) label.setMarquee(anim, duration, delay);
    } // setAnimation

    public void setIcon(Bitmap bitmap)
    {
        icon = bitmap;
        // An existing icon is updated in place; otherwise a rebuild creates it. A null bitmap with
        // no icon changes nothing.
        if (iconItem != null) iconItem.setBitmap(bitmap);
        else if (bitmap != null) onFocusLost();
    } // setIcon

    public void setImages(ArrayList<Bitmap> bitmaps)
    {
        // Each call replaces the previous end icons; bitmaps must not be null.
        images = new ArrayList<>();
        for (Bitmap bitmap : bitmaps)
        {
            ImageItem image = new ImageItem(true);
            image.setBitmap(bitmap);
            images.add(image);
        }
    } // setImages

    /** Rebuilds the label and icon from the public fields. */
    @Override
    public void onFocusLost()
    {
        super.onFocusLost();
        dirty = false;
        // With customLayout the text band is one unit high and the content goes below it.
        if (customLayout) headerHeight = OverlayView.unitHeight;
        if (text != null)
        {
            if (label == null) label = new TextLabel();
            // number 5 with text "News" shows as "5  News".
            label.setText(number > 0 ? number + "  " + text : text, textColor);
            label.setGravity(align);
            label.setSpacing(styleA);
            // With scrollOnFocus the marquee is set on each draw instead.
            if (!scrollOnFocus) label.setMarquee(animate, animDuration, animDelay);
        }
        else label = null;
        if (icon != null)
        {
            if (iconItem == null) iconItem = new ImageItem(true);
            iconItem.setBitmap(icon);
        }
        else iconItem = null;
    } // onFocusLost

    @Override
    public void onMiss()
    {
        super.onMiss();
        if (label != null) label.release();
        if (ring != null) ring.release();
    } // onMiss

    private float band()
    {
        return customLayout ? headerHeight : scaleH;
    } // band

    /** Places the label in the text band, past the icon slot. */
    private void placeLabel(Canvas canvas)
    {
        // Pending field changes are applied before sizing.
        if (dirty) onFocusLost();
        final float height = canvas.getHeight();
        // Pixel width of the icon slot: the icon's side (band less top and bottom insets) plus the
        // left and right insets. With band 0.06, insets 0.008 and a 1080 px canvas this is 0.06 ×
        // 1080 = 64.8 px. customLayout keeps the slot even without an icon.
        final float slot = (icon != null || customLayout)
                ? height * (band() + iconPadding[1] + iconPadding[3] - iconPadding[0] - iconPadding[2]) : 0;
        final float gap = height * 0.01f;
        final float start = height * (OverlayView.rtlLayout ? margins[3] : margins[1]);
        final float end = height * (OverlayView.rtlLayout ? margins[1] : margins[3]);
        // Set before the null-label return, so subclasses get the indent even without text.
        indent = slot;
        if (label == null) return;
        label.setBounds(OverlayView.rtlLayout ? originX + scaleW * (1 - textShare) : originX,
                originY - scrollOffset, scaleW * textShare, band());
        // The third value shrinks the width by both margins, both gaps and the slot. In RTL the
        // left padding leaves out the slot, so the slot sits at the right.
        label.setPadding(OverlayView.rtlLayout ? end + gap : start + gap + slot, height * margins[0],
                -(start + end + gap * 2 + slot), -height * (margins[0] + margins[2]));
    } // placeLabel

    /** Width of the text as a fraction of the canvas width. */
    public float measure(Canvas canvas)
    {
        placeLabel(canvas);
        // Pixels divided by the canvas width give the width fraction.
        return (label == null) ? 0 : label.measure(canvas) / canvas.getWidth();
    } // measure

    @Override
    public int draw(Canvas canvas, RectF panel)
    {
        final int result = super.draw(canvas, panel);
        if (result == -1) return result;

        placeLabel(canvas);
        if (iconItem != null)
        {
            // size is a height fraction; x converts it to a width fraction by height/width. For
            // example, 0.044 on 1920×1080 is about 0.0248.
            final float size = band() - iconPadding[0] - iconPadding[2];
            final float x = OverlayView.rtlLayout
                    ? originX + scaleW - canvas.getHeight() * (size + iconPadding[3]) / canvas.getWidth()
                    : originX + canvas.getHeight() * iconPadding[1] / canvas.getWidth();
            // y is unshifted here; the scroll is applied by setOffsetY.
            iconItem.setFactors(x, originY + iconPadding[0], size, size);
            iconItem.setOffsetY(scrollOffset);
            iconItem.setScale(strokeWidth);
            iconItem.draw(canvas, panel);
        }
        if (progress >= 0)
        {
            if (ring == null) ring = new ProgressRing();
            // The ring is square: the band height converted to a width fraction.
            final float size = band() * canvas.getHeight() / canvas.getWidth();
            ring.setPosition(OverlayView.rtlLayout ? originX : originX + scaleW - size, originY - scrollOffset, band());
            ring.setPadding(0.01f);
            ring.setAlpha(strokeWidth);
            ring.setProgress(progress);
            ring.drawRing(canvas);
        }
        if (images != null)
        {
            // End icons are 80% of the icon size and placed from the end; in LTR icon i sits step
            // × (i + 1) from it.
            final float size = (band() - iconPadding[0] - iconPadding[2]) * 0.8f;
            final float step = canvas.getHeight() * (size + iconPadding[3]) / canvas.getWidth();
            for (int i = 0; i < images.size(); i++)
            {
                images.get(i).setFactors(OverlayView.rtlLayout ? originX + step * i
                        : originX + scaleW - step * (i + 1), originY + iconPadding[0], size, size);
                images.get(i).setOffsetY(scrollOffset);
                images.get(i).setScale(strokeWidth);
                images.get(i).draw(canvas, panel);
            }
        }
        if (label != null)
        {
            // With scrollOnFocus the text scrolls only while the row is pressed.
            if (scrollOnFocus) label.setMarquee(pressed, 2000, 2000);
            label.setAlpha(strokeWidth);
            label.draw(canvas, panel);
        }
        // Drawn last, on top of the row.
        if (customDraw) drawItem(canvas, panel);
        return result;
    } // draw

    /** Drawn after the row itself when customDraw is set. */
    protected void drawItem(Canvas canvas, RectF panel) {}
} // TextItem
