package com.melmemex.fivetv.overlay;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import com.melmemex.fivetv.Theme;
import com.melmemex.fivetv.TouchTracker;

/**
 * The base class for the caption bar and timeline bar displayed when changing
 * channels and stuff.
 * 
 */
public abstract class ProgressBar {
	// the progress data
	protected float x = 0;
	protected float width = 0;
	protected float y = 0;
	protected float limit = 0;
	protected float progress = 0;

	// title and subtitle texts
	protected TextLabel title = null;
	protected TextLabel subtitle = null;

	private RectF barRect = new RectF();

	// start and end to calculate position of center based on time
	private long startTime = 0;
	private long endTime = 0;
	private long currentTime = 0;
	// offset and pinned state set through setOffset
	protected float offset = 0;
	protected boolean pinned = false;

	private int color = 0;
	protected float alpha = 1.0f;

	protected Paint paint = new Paint();

	protected abstract float computeValue(Canvas canvas);

	/**
	 * Calculates the percent of a rectangle that some drag action was across.
	 */
	protected float percentInRect(RectF rect) {
		// Only counts when both the press and the current point are inside; the result is a
		// percentage from 0 to 100 across the width.
		if (rect.contains(TouchTracker.getLastX(), TouchTracker.getLastY())
				&& rect.contains(TouchTracker.getX2(), TouchTracker.getY2())) {
			float value = TouchTracker.getX2() - rect.left;
			value = value * 100 / rect.width();
			return value;
		} else {
			return 0;
		}
	}

	/**
	 * Manually set the current progress for this Progress Bar. Expects the
	 * progress to be based on the same scale as the limit passed into
	 * setBounds. Values not below the limit are ignored.
	 */
	public void setProgress(float p) {
		// The limit itself is rejected too, though setBounds sets progress equal to the limit.
		if (p < limit) {
			progress = p;
		}
	}

	/**
	 * Set the position and size for this progress bar as percentages of the
	 * screen. Function set the x, y, width, and highest progress size.
	 */
	public void setBounds(float x, float y, float width, float limit) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.limit = limit;
		this.progress = limit;
	}

	/**
	 * Set how the progress bar should be displayed on the screen: its offset
	 * and whether it is pinned.
	 */
	public void setOffset(float o, boolean pinned) {
		this.offset = o;
		this.pinned = pinned;
	}

	/**
	 * Set the color for the left side of the timeline. If 0 is passed in then
	 * the theme's timeline color is used.
	 */
	public void setColor(int value) {
		this.color = value;
	}

	/**
	 * Set the time range that will be explicitly displayed as progress, and
	 * the current time, which is capped at the end.
	 */
	public void setTimeRange(long start, long end, long current) {
		this.startTime = start;
		this.endTime = end;
		this.currentTime = current > end ? end : current; // no value > end
	}

	/**
	 * Draws a left colored progress bar within the canvas on the top most
	 * region.
	 */
	protected void drawProgress(Canvas canvas, RectF rect, float height) {
		// A zero or equal range would divide by zero, so the bar is skipped.
		if (endTime > 0 && endTime != startTime) {
			// we have been set to a positive time range
			// find the current time and percent complete if set to NOW
			long current = currentTime;
			if (current == -1) {
				current = System.currentTimeMillis();
			}
			float totalWidth = rect.width();
			float desiredWidth = totalWidth * (current - startTime) / (endTime - startTime);

			barRect.set(rect.left, rect.top, rect.left + desiredWidth,
					rect.top + height);
			paint.setStyle(Paint.Style.FILL);
			GraphicsUtil.applyColorAlpha(
					this.color == 0 ? Theme.timelineLineForeground : this.color,
					alpha, paint);
			paint.setStyle(Paint.Style.FILL);
			if (Theme.roundedTimeline) {
				canvas.drawRoundRect(barRect, height / 2.0f, height / 2.0f,
						paint);
			} else {
				canvas.drawRect(barRect, paint);
			}
		}
	}

	/**
	 * Set the text that will be displayed at the top of the timeline
	 * information.
	 */
	public void setTitle(String text) {
		if (this.title == null) {
			this.title = new TextLabel(text, Theme.timelineText);
		} else {
			this.title.setText(text, Theme.timelineText);
		}
	}

	/**
	 * Returns the number of pixels that the progress bar will need to display
	 * itself.
	 * 
	 * @return the number of pixels needed
	 */
	public float measure(Canvas canvas) {
		// A negative end marks no range; zero still gets measured.
		if (endTime < 0) {
			// no time range set
			return 0;
		}
		canvas.save();
		paint.setAntiAlias(true);
		paint.setStrokeWidth(1); // for drawing
		float csize = computeValue(canvas);
		canvas.restore();

		return csize;
	}

	/**
	 * Set how transparent the progress bar should be. The value must be between
	 * 0 and 1 where 0 is totally transparent and 1 is not transparent at all.
	 * 
	 */
	public void setAlpha(float value) {
		this.alpha = value;
	}

	/**
	 * Sets the line of text that will be displayed just below the title of the
	 * timeline. The subtitle may take up to two lines.
	 */
	public void setSubtitle(String text) {
		if (this.subtitle == null) {
			this.subtitle = new TextLabel(text, Theme.timelineText);
			this.subtitle.setMaxLines(2);
		} else {
			this.subtitle.setText(text, Theme.timelineText);
		}
	}
}
