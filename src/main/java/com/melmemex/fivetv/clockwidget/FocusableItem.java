package com.melmemex.fivetv.clockwidget;

import android.graphics.Canvas;
import android.graphics.RectF;

import com.melmemex.fivetv.overlay.HighlightBox;

import java.util.ArrayList;

/**
 * A row of boxes side by side, one of them selected. Each box takes a share of the row's width
 * given by setMarginValues; a tap on box i is reported by draw as 100 + i.
 */
public class FocusableItem extends HighlightBox
{
    private ArrayList<HighlightBox> items = new ArrayList<>();
    private float[] widths = new float[0];
    private int selected = 0;

    public FocusableItem() {}

    /** Sets the boxes, each with its own four margins. */
    public void setItemsWithMargins(ArrayList<HighlightBox> items, float[][] margins)
    {
        this.items = items;
        // margins needs at least one entry per box.
        for (int i = 0; i < items.size(); i++) items.get(i).setMargins(margins[i]);
        // Shares reset to equal only when the count changes, e.g. four boxes get 0.25 each. Shares
        // from setMarginValues survive a new list of the same size.
        if (widths.length != items.size())
        {
            widths = new float[items.size()];
            for (int i = 0; i < widths.length; i++) widths[i] = 1.0f / widths.length;
        }
        // Lays the new boxes out in the current rect.
        setRect(originX, originY, scaleW, scaleH);
    } // setItemsWithMargins

    /** Shares of the row's width, one for each box. */
    public void setMarginValues(float[] values)
    {
        // Shares are not normalised and apply only at the next setRect. A box without a share gets
        // zero width.
        widths = values;
    } // setMarginValues

    public void setSelectedIndex(int index)
    {
        // An index outside the boxes is ignored.
        if (index >= 0 && index < items.size()) selected = index;
    } // setSelectedIndex

    public int getStep()
    {
        return selected;
    } // getStep

    public HighlightBox getSelectedItem()
    {
        // Null when a shorter list replaced the boxes after the selection was made.
        return (selected < items.size()) ? items.get(selected) : null;
    } // getSelectedItem

    /** Selects the next enabled box, if there is one. */
    public void advance()
    {
        // Disabled boxes are skipped. Without an enabled box further on, the selection stays where
        // it is; it does not wrap.
        for (int i = selected + 1; i < items.size(); i++)
        {
            if (items.get(i).isEnabled()) { selected = i; return; }
        }
    } // advance

    /** Selects the previous enabled box, if there is one. */
    public void retreat()
    {
        for (int i = selected - 1; i >= 0; i--)
        {
            if (items.get(i).isEnabled()) { selected = i; return; }
        }
    } // retreat

    @Override
    public void setRect(float x, float y, float width, float height)
    {
        super.setRect(x, y, width, height);
        float left = x;
        for (int i = 0; i < items.size(); i++)
        {
            final float w = (i < widths.length) ? width * widths[i] : 0;
            items.get(i).setRect(left, y, w, height);
            left += w;
        }
    } // setRect

    @Override
    public void setScrollOffset(float offset)
    {
        super.setScrollOffset(offset);
        for (HighlightBox item : items) item.setScrollOffset(offset);
    } // setScrollOffset

    @Override
    public void setStrokeWidth(float width)
    {
        super.setStrokeWidth(width);
        for (HighlightBox item : items) item.setStrokeWidth(width);
    } // setStrokeWidth

    @Override
    public void setFocusColor(int col)
    {
        super.setFocusColor(col);
        for (HighlightBox item : items) item.setFocusColor(col);
    } // setFocusColor

    @Override
    public void onFocusLost()
    {
        super.onFocusLost();
        for (HighlightBox item : items)
        {
            // Each box takes the row's press colour before rebuilding.
            item.pressColor = pressColor;
            item.onFocusLost();
        }
    } // onFocusLost

    @Override
    public void onMiss()
    {
        super.onMiss();
        for (HighlightBox item : items) item.onMiss();
    } // onMiss

    @Override
    public int draw(Canvas canvas, RectF panel)
    {
        int result = super.draw(canvas, panel);
        if (result == -1) return result;
        for (int i = 0; i < items.size(); i++)
        {
            // Only the selected box of the focused row shows as pressed.
            items.get(i).setPressed(pressed && i == selected);
            // A tap on box i gives 100 + i, e.g. 102 for the third box. If several boxes report 1
            // the last one wins; otherwise the row's own result is kept.
            if (items.get(i).draw(canvas, panel) == 1) result = 100 + i;
        }
        return result;
    } // draw
} // FocusableItem
