/*
 * Draws wrapped text inside a highlight box. onFocusLost builds the label from text and drops it
 * when text is null. draw sizes and places that label after the base box has drawn, so text shows
 * only once onFocusLost has run. onMiss passes on to the label's release.
 */
package com.melmemex.fivetv.clockwidget;

import android.graphics.Canvas;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.StyleSpan;

import com.melmemex.fivetv.overlay.HighlightBox;
import com.melmemex.fivetv.overlay.TextLabel;

/**
 * A block of wrapped text. A part written in braces, such as "{Category:} News", is drawn in bold
 * without its braces.
 */
public class BarItem extends HighlightBox
{
    public String text = null;
    public int textColor = 0;
    // Height of one line of text, fraction of canvas height.
    public float lineHeight = 0;
    public int styleId = 0;

    /**
     * Null until onFocusLost sees text; draw skips the text while it is null.
     */
    private TextLabel label = null;

    public BarItem() {}

    /** Replaces each {...} with its content in bold. */
    static CharSequence emphasise(String text)
    {
        // "{Category:} News" becomes "Category: News", with "Category:" bold at 0 to 9.
        SpannableStringBuilder sb = new SpannableStringBuilder();
        int from = 0;
        int open;
        while ((open = text.indexOf('{', from)) >= 0)
        {
            int close = text.indexOf('}', open);
            // A '{' with no closing '}' ends the loop, and the rest, brace included, is appended
            // as it stands.
            if (close < 0) break;
            sb.append(text, from, open);
            // The span start is taken in sb, not text, because the removed braces shift every
            // position after them.
            int start = sb.length();
            sb.append(text, open + 1, close);
            sb.setSpan(new StyleSpan(Typeface.BOLD), start, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            from = close + 1;
        }
        return sb.append(text, from, text.length());
    } // emphasise

    @Override
    public void onFocusLost()
    {
        super.onFocusLost();
        if (text != null)
        {
            if (label == null) label = new TextLabel();
            label.setText(emphasise(text), textColor);
            label.setSpacing(styleId);
        }
        else label = null;
    } // onFocusLost

    @Override
    public void onMiss()
    {
        super.onMiss();
        if (label != null) label.release();
    } // onMiss

    @Override
    public int draw(Canvas canvas, RectF panel)
    {
        final int result = super.draw(canvas, panel);
        // -1 from the base is passed back with nothing drawn.
        if (result == -1 || label == null) return result;

        final float height = canvas.getHeight();
        final float gap = height * 0.01f;
        final float inner = scaleH - (margins[0] + margins[2]);
        // As many whole lines as fit between the top and bottom margins, at least one. With scaleH
        // 0.2, margins 0.01 each and lineHeight 0.05, inner is 0.18, which gives 3 lines with a
        // height of 0.15.
        final int lines = (lineHeight > 0) ? Math.max(1, (int) (inner / lineHeight)) : 1;
        label.setBounds(originX, originY - scrollOffset, scaleW, lines * lineHeight);
        label.setPadding(height * margins[1] + gap, height * margins[0],
                -(height * (margins[1] + margins[3]) + gap * 2), 0);
        label.setMaxLines(lines);
        label.setAlpha(strokeWidth);
        label.draw(canvas, panel);
        return result;
    } // draw
} // BarItem
