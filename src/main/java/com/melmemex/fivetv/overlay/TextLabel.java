package com.melmemex.fivetv.overlay;

import android.graphics.Canvas;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

/**
 * Text in a rectangle given in canvas fractions (x and width of the canvas width, y and height of
 * its height) plus pixel padding. The text size follows the height of a line. Text too wide for
 * one line is clipped, or scrolls when a marquee is set.
 */
public class TextLabel {
	// Share of a line's height that the glyphs take.
	private static final float TEXT_SIZE = 0.62F;

	private CharSequence text;
	private int color;
	private float x, y, width, height;
	private float padLeft, padTop, padWidth, padHeight;
	private int gravity = 0;
	private int maxLines = 1;
	// The text style of the window that owns the label.
	private int styleId = 0;
	private float alpha = 1.0F;
	private boolean marquee = false;
	private int marqueeDuration, marqueeDelay;
	private long marqueeStart = 0L;
	private TextPaint paint;
	private StaticLayout layout;
	private final RectF box = new RectF();

	public TextLabel() {
	}

	public TextLabel(CharSequence text, int color) {
		setText(text, color);
	}

	public TextLabel(CharSequence text, int color, boolean bold) {
		this(text, color);
		getPaint().setTypeface(bold ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
	}

	private TextPaint getPaint() {
		if (paint == null)
			paint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
		return paint;
	}

	public void setText(CharSequence text, int color) {
		// The layout and the marquee timer are reset only when the text itself changes. A colour
		// change keeps both.
		if (text == null ? this.text != null : !text.equals(this.text)) {
			layout = null;
			marqueeStart = 0L;
		}
		this.text = text;
		this.color = color;
	}

	public void setBounds(float x, float y, float width, float height) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}

	// Pixels added to the left and top edges, and to the width and height.
	public void setPadding(float left, float top, float width, float height) {
		padLeft = left;
		padTop = top;
		padWidth = width;
		padHeight = height;
	}

	// 0 aligns the text left, 1 centres it, 2 aligns it right.
	public void setGravity(int gravity) {
		if (gravity != this.gravity)
			layout = null;
		this.gravity = gravity;
	}

	public void setMarquee(boolean on, int duration, int delay) {
		// Switching the marquee on or off restarts its timer. A new duration or delay takes effect
		// mid-cycle.
		if (on != marquee)
			marqueeStart = 0L;
		marquee = on;
		marqueeDuration = duration;
		marqueeDelay = delay;
	}

	public void setAlpha(float alpha) {
		this.alpha = alpha;
	}

	public void setMaxLines(int lines) {
		if (lines != maxLines)
			layout = null;
		maxLines = lines;
	}

	public void setSpacing(int styleId) {
		this.styleId = styleId;
	}

	private void layout(Canvas canvas) {
		// The box is the fraction of the canvas size plus padding. For example, x 0.1 on a 1920 px
		// canvas with padLeft 8 gives left 200.
		box.set(x * canvas.getWidth() + padLeft, y * canvas.getHeight() + padTop, 0, 0);
		box.right = box.left + width * canvas.getWidth() + padWidth;
		box.bottom = box.top + height * canvas.getHeight() + padHeight;
		// The text size is 62% of one line's height, at least 1 px. For example, a 60 px box with
		// 2 lines gives 18.6.
		float size = Math.max(1.0F, box.height() / maxLines * TEXT_SIZE);
		TextPaint textPaint = getPaint();
		int wrap = Math.max(1, (int) box.width());
		// A single line's wrap is the text's own width, so it is not compared with the box. Only a
		// change of size does that.
		if (layout == null || textPaint.getTextSize() != size || (maxLines > 1 && layout.getWidth() != wrap)) {
			// The extra pixel after ceil keeps rounding from wrapping the line.
			textPaint.setTextSize(size);
			// A single line is laid out at its full width, so that it can scroll.
			if (maxLines == 1)
				wrap = (int) Math.ceil(Layout.getDesiredWidth(text, textPaint)) + 1;
			Layout.Alignment align = gravity == 1 ? Layout.Alignment.ALIGN_CENTER
					: gravity == 2 ? Layout.Alignment.ALIGN_OPPOSITE : Layout.Alignment.ALIGN_NORMAL;
			layout = new StaticLayout(text, textPaint, wrap, align, 1.0F, 0.0F, false);
		}
	}

	private float textWidth() {
		float w = 0;
		// Only the widest shown line counts; lines past maxLines are ignored.
		for (int i = 0; i < Math.min(maxLines, layout.getLineCount()); i++)
			w = Math.max(w, layout.getLineWidth(i));
		return w;
	}

	// The width of the text in pixels, without drawing it.
	public float measure(Canvas canvas) {
		if (text == null || text.length() == 0)
			return 0;
		layout(canvas);
		return textWidth();
	}

	public float draw(Canvas canvas) {
		return draw(canvas, null);
	}

	// Returns the width drawn in pixels.
	public float draw(Canvas canvas, RectF clip) {
		if (text == null || text.length() == 0)
			return 0;
		layout(canvas);
		float textWidth = textWidth();
		float shift;
		// Multi-line text is placed by the layout's own alignment. A single line that fits is
		// placed by gravity, and one that overflows scrolls.
		if (maxLines > 1 || textWidth <= box.width())
			shift = maxLines > 1 ? 0 : gravity == 1 ? (box.width() - textWidth) / 2 : gravity == 2 ? box.width() - textWidth : 0;
		else
			shift = -scroll(textWidth - box.width());
		int lines = Math.min(maxLines, layout.getLineCount());
		float textHeight = layout.getLineBottom(lines - 1);
		canvas.save();
		if (clip != null)
			canvas.clipRect(clip);
		// The clip grows vertically when the text is taller than the box, so glyphs are not cut.
		// It never grows horizontally.
		canvas.clipRect(box.left, Math.min(box.top, box.centerY() - textHeight / 2), box.right,
				Math.max(box.bottom, box.centerY() + textHeight / 2));
		canvas.translate(box.left + shift, box.centerY() - textHeight / 2);
		// layout() has created paint by now, so the field is set here.
		GraphicsUtil.applyColorAlpha(color, alpha, paint);
		layout.draw(canvas);
		canvas.restore();
		// The result is never more than the box width.
		return Math.min(textWidth, box.width());
	}

	/**
	 * Marquee offset in pixels: waits for the delay, scrolls to the end over the duration, waits
	 * again and starts over.
	 */
	private float scroll(float overflow) {
		// Without a marquee, overflowing right-aligned text shows its end and other text shows its
		// start.
		if (!marquee || marqueeDuration <= 0)
			return gravity == 2 ? overflow : 0;
		long now = System.currentTimeMillis();
		// The timer starts at the first draw that overflows.
		if (marqueeStart == 0L)
			marqueeStart = now;
		// One cycle is delay + duration + delay. For example, with delay 1000 and duration 3000
		// the cycle is 5000 ms: still until 1000, scrolling until 4000, then held at the end.
		long t = (now - marqueeStart) % (2L * marqueeDelay + marqueeDuration);
		if (t < marqueeDelay)
			return 0;
		return overflow * Math.min(1.0F, (float) (t - marqueeDelay) / marqueeDuration);
	}

	// Frees the layout; the label lays itself out again on the next draw.
	public void release() {
		layout = null;
		marqueeStart = 0L;
	}
}
