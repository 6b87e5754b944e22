package com.melmemex.fivetv.overlay.progress;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import com.melmemex.fivetv.Theme;
import com.melmemex.fivetv.overlay.GraphicsUtil;
import com.melmemex.fivetv.overlay.ProgressBar;
import com.melmemex.fivetv.overlay.TextLabel;
import com.melmemex.fivetv.overlay.widget.ActionRenderer;

/**
 * Timeline with the start time left of the bar and the end time right of it. A touch on the bar
 * is returned as a percent of its width.
 */
public class StandardProgressBar extends ProgressBar implements ActionRenderer {
	private final RectF track = new RectF();
	private final RectF touch = new RectF();
	private float leftWidth = 0;
	private float rightWidth = 0;

	// Each of the label's lines is as high as the bar, centred on it.
	private float drawLabel(Canvas canvas, TextLabel label, int gravity, int lines) {
		if (label == null)
			return 0;
		// This keeps the label centred on the bar. For example, with limit 0.04 two lines start
		// 0.02 higher and are 0.08 high.
		label.setBounds(x, y - limit * (lines - 1) / 2, width, limit * lines);
		label.setGravity(gravity);
		label.setAlpha(alpha);
		return label.draw(canvas);
	}

	@Override
	protected float computeValue(Canvas canvas) {
		float gap = canvas.getHeight() * 0.01F;
		float left = x * canvas.getWidth();
		float right = left + width * canvas.getWidth();
		float top = y * canvas.getHeight();
		float height = limit * canvas.getHeight();
		// The labels are drawn first because their widths decide where the track starts and ends.
		// Both get the full width, and gravity puts them at opposite ends.
		leftWidth = drawLabel(canvas, title, 0, 1);
		// The subtitle may take two lines (setSubtitle).
		rightWidth = drawLabel(canvas, subtitle, 2, 2);
		// The 1% gap is added only on a side whose label drew something.
		if (leftWidth > 0)
			leftWidth += gap;
		if (rightWidth > 0)
			rightWidth += gap;
		// The track is 15% of the bar's height, centred in it, and sits between the labels.
		float thickness = height * 0.15F;
		float middle = top + height / 2;
		track.set(left + leftWidth, middle - thickness / 2, right - rightWidth, middle + thickness / 2);
		paint.setStyle(Paint.Style.FILL);
		GraphicsUtil.applyColorAlpha(Theme.volumeBarBackground, alpha, paint);
		if (Theme.roundedTimeline)
			canvas.drawRoundRect(track, thickness / 2, thickness / 2, paint);
		else
			canvas.drawRect(track, paint);
		drawProgress(canvas, track, thickness);
		// The whole height of the bar's column takes touches.
		touch.set(track.left, top, track.right, top + height);
		return percentInRect(touch);
	}

	/**
	 * This is the value from the last draw, gap included; it is 0 when there is no title.
	 */
	@Override
	public float getLeftWidth() {
		return leftWidth;
	}

	@Override
	public float getRightWidth() {
		return rightWidth;
	}
}
