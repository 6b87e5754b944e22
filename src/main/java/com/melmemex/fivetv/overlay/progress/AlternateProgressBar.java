package com.melmemex.fivetv.overlay.progress;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import com.melmemex.fivetv.Theme;
import com.melmemex.fivetv.overlay.GraphicsUtil;
import com.melmemex.fivetv.overlay.ProgressBar;

/**
 * Timeline of the minimal theme: a thin line across the whole width with the times under its
 * ends. A touch on it is returned as a percent of its width.
 */
public class AlternateProgressBar extends ProgressBar {
	private final RectF line = new RectF();
	private final RectF touch = new RectF();

	@Override
	protected float computeValue(Canvas canvas) {
		float left = x * canvas.getWidth();
		float top = y * canvas.getHeight();
		float height = limit * canvas.getHeight();
		// The line is 8% of the bar's height, drawn from its top edge.
		float thickness = height * 0.08F;
		line.set(left, top, left + width * canvas.getWidth(), top + thickness);
		paint.setStyle(Paint.Style.FILL);
		GraphicsUtil.applyColorAlpha(Theme.volumeBarBackground, alpha, paint);
		canvas.drawRect(line, paint);
		drawProgress(canvas, line, thickness);
		if (title != null) {
			// The title takes the lower 80% of the bar's height, starting a fifth of it down.
			title.setBounds(x, y + limit * 0.2F, width, limit * 0.8F);
			title.setGravity(0);
			title.setAlpha(alpha);
			title.draw(canvas);
		}
		if (subtitle != null) {
			// Two lines of the title's height, centred where the title is (setSubtitle).
			subtitle.setBounds(x, y - limit * 0.2F, width, limit * 1.6F);
			subtitle.setGravity(2);
			subtitle.setAlpha(alpha);
			subtitle.draw(canvas);
		}
		// Touches count in the upper half of the bar's height, as a percent across the line's
		// width.
		touch.set(line.left, top, line.right, top + height * 0.5F);
		return percentInRect(touch);
	}
}
