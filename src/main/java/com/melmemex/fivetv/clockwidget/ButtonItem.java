package com.melmemex.fivetv.clockwidget;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import com.melmemex.fivetv.OverlayView;
import com.melmemex.fivetv.overlay.TextLabel;

/** A row with a title and a choice of values, one of them selected. */
public class ButtonItem extends TextItem
{
    public String[] values = null;
    public int selectedIndex = 0;
    public int valueColor = 0;
    // The expanded time spinner: the selected value in its box, the text scaled by textScale,
    // columns values at once (one here), in the spinner's colours.
    public boolean expanded = false;
    public float textScale = 1;
    public int columns = 1;
    public int bgColor = 0;
    public int selectedBgColor = 0;
    public int centerColor = 0;
    public int fgColor = 0;

    private TextLabel valueLabel = null;
    private final Paint spinnerPaint = new Paint();
    private final RectF spinnerBox = new RectF();

    public ButtonItem()
    {
        // By default the title and the value each take half the row.
        textShare = 0.5f;
    } // constructor

    /** Share of the row's width that the title takes; the value takes the rest. */
    public void setTitleWeight(float weight)
    {
        textShare = weight;
    } // setTitleWeight

    /** Selects the next value, after the last one the first. */
    public void increment()
    {
        if (values == null || values.length == 0) return;
        // With 3 values, index 2 goes to 0.
        selectedIndex = (selectedIndex + 1) % values.length;
        // Rebuilds the value label with the new selection.
        onFocusLost();
    } // increment

    /** Selects the previous value, before the first one the last. */
    public void decrement()
    {
        if (values == null || values.length == 0) return;
        // Adding the length first keeps the remainder non-negative. From 0 with 3 values this
        // gives 2, where (0 - 1) % 3 would be -1.
        selectedIndex = (selectedIndex + values.length - 1) % values.length;
        onFocusLost();
    } // decrement

    @Override
    public void onFocusLost()
    {
        super.onFocusLost();
        // An index outside values drops the value label, for example after a shorter array is set.
        // draw then shows only the title.
        if (values != null && selectedIndex >= 0 && selectedIndex < values.length)
        {
            if (valueLabel == null) valueLabel = new TextLabel();
            valueLabel.setText(values[selectedIndex], expanded ? fgColor : valueColor);
            // Gravity flips with rtlLayout, as does valueX, which puts the value box on the left
            // in RTL.
            valueLabel.setGravity(OverlayView.rtlLayout ? 0 : 2);
        }
        else valueLabel = null;
    } // onFocusLost

    @Override
    public void onMiss()
    {
        super.onMiss();
        if (valueLabel != null) valueLabel.release();
    } // onMiss

    @Override
    public int draw(Canvas canvas, RectF panel)
    {
        final int result = super.draw(canvas, panel);
        if (result == -1 || valueLabel == null) return result;

        final float height = canvas.getHeight();
        final float gap = height * 0.01f;
        // The value box is the rest of the row on the end side: scaleW 0.5 and textShare 0.5 give
        // a box 0.25 wide at originX + 0.25 in LTR.
        final float valueWidth = scaleW * (1 - textShare);
        final float valueX = OverlayView.rtlLayout ? originX : originX + scaleW - valueWidth;
        if (expanded)
        {
            // The fields are canvas fractions; x is scaled by width and y by height to get pixels.
            spinnerBox.set(valueX * canvas.getWidth(), (originY - scrollOffset) * height,
                    (valueX + valueWidth) * canvas.getWidth(), (originY - scrollOffset + scaleH) * height);
            spinnerPaint.setStyle(Paint.Style.FILL);
            spinnerPaint.setColor(bgColor);
            canvas.drawRect(spinnerBox, spinnerPaint);
            // The inner rectangle in selectedBgColor leaves a gap-wide border of bgColor, and then
            // gets a centerColor outline.
            spinnerBox.inset(gap, gap);
            spinnerPaint.setColor(selectedBgColor);
            canvas.drawRect(spinnerBox, spinnerPaint);
            spinnerPaint.setStyle(Paint.Style.STROKE);
            spinnerPaint.setColor(centerColor);
            canvas.drawRect(spinnerBox, spinnerPaint);
        }
        // The text box is textScale of the row height, centred: 0.8 leaves 0.1 of scaleH above and
        // below.
        valueLabel.setBounds(valueX, originY - scrollOffset + scaleH * (1 - textScale) / 2, valueWidth, scaleH * textScale);
        valueLabel.setPadding(gap + height * margins[1], height * margins[0],
                -(gap * 2 + height * (margins[1] + margins[3])), -height * (margins[0] + margins[2]));
        valueLabel.setAlpha(strokeWidth);
        valueLabel.draw(canvas, panel);
        return result;
    } // draw
} // ButtonItem
