package com.melmemex.fivetv.overlay;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import com.melmemex.fivetv.OverlayView;
import com.melmemex.fivetv.Theme;
import com.melmemex.fivetv.TouchTracker;

import java.util.ArrayList;

/**
 * A ScrollBar on the side of a menu.
 **/
public class ScrollBar {
	// the scrollbar is only drawn in mode 1
	int mode = 1;

	private RectF rect = new RectF();
	private float x, y, width, trackLength;

	// used to handle touches
	private float alpha = 1.0f;
	private float velocity = 0;
	private long lastTime = 0;
	private float lastX = -1, lastY = -1;
	private Paint paint = new Paint();

	/**
	 * Constructs a new ScrollBar. x, y, width, and trackLength should all be
	 * percentages.
	 * 
	 * @param mode
	 *            the display mode; the scrollbar is only drawn in mode 1
	 * @param x
	 *            the left position of the scrollbar
	 * @param y
	 *            the top position of the scrollbar
	 * @param width
	 *            the width of the scrollbar
	 * @param trackLength
	 *            the length of the track (that is, the height of the scrollbar)
	 */
	public ScrollBar(int mode, float x, float y, float width, float trackLength) {
		this.mode = mode;
		this.x = x;
		this.width = width;
		this.y = y;
		this.trackLength = trackLength;
	}

	/**
	 * Clears fling state; -1 marks that no touch position has been stored yet.
	 */
	public void reset() {
		velocity = 0.0f;
		lastTime = 0;
		lastX = -1;
		lastY = -1;
	}

	public void setAlpha(float alpha) {
		this.alpha = alpha;
	}

	/**
	 * Only resets momentum when the geometry actually changes, so calling this each frame keeps
	 * coasting alive.
	 */
	public void setBounds(float x, float y, float width, float trackLength) {
		if (this.x != x || this.width != width || this.y != y
				|| this.trackLength != trackLength) {
			this.x = x;
			this.width = width;
			this.y = y;
			this.trackLength = trackLength;
			reset();
		}
	}

	/**
	 * Draws the scrollbar and handles touches on it. Returns false when no
	 * scrollbar is needed.
	 */
	public boolean draw(WheelList menu, Canvas canvas,
			ArrayList<HighlightBox> boxes, float y_offset, float spacing) {
		// check if we should draw.
		if (boxes == null || mode != 1) {
			return false;
		}
		// Skips the bar when every row fits the track; the tolerance also treats a float near-tie
		// as fitting, so the overhang used below as a divisor is never zero or negative.
		if (trackLength - y_offset >= boxes.size() * spacing
				|| Math.abs(trackLength - y_offset - boxes.size() * spacing) < 0.0000001f) {
			// don't need a scrollbar
			return false;
		}

		// anti alias the edges
		paint.setAntiAlias(true);

		// the goal scroll bar size
		float ratio = (float) (Math.pow((trackLength - y_offset), 2) / (boxes
				.size() * spacing));
		// scrollbars shouldn't be too small
		float handleSize = 0.03f;
		// Written as a negated less-than so that a NaN ratio also takes the computed value rather
		// than the 0.03 floor.
		if (!(ratio < 0.03f)) {
			handleSize = ratio;
		}

		// How far the content runs past the track; scroll offset 0..overhang maps the handle top
		// to 0..(track - handle).
		float overhang = boxes.size() * spacing - (trackLength - y_offset);
		// the top position of the scrollbar in relative position
		float diff = (trackLength - y_offset - handleSize) * menu.getScrollOffset() / overhang;
		// size of scroll bar edge
		float strokeSize = canvas.getHeight() * 0.006f;
		// the left position of the scroll bar background
		float bgleft = (canvas.getWidth() * this.x);
		// The top position of the scroll bar background
		float bgtop = (canvas.getHeight() * (this.y + y_offset)) + strokeSize / 2;
		// The bottom position of the scroll bar background
		float bgbottom = canvas.getHeight() * (trackLength - y_offset) + bgtop - strokeSize;
		// The right position of the scroll bar background
		float bgright = (canvas.getWidth() * this.x) + canvas.getWidth()
				* width;
		// Info for where we scroll up/down when pressing on the scrollbar area
		rect.set(bgleft, bgtop, bgright, bgbottom);
		// Uses the pinned offset Y when a drag is in progress, otherwise the last touch point, so
		// a drag that leaves the bar still counts.
		boolean somewhereInScrollBar = rect.contains(TouchTracker.getLastX(),
				TouchTracker.getOffsetY() == -1 ? TouchTracker.getLastY()
						: TouchTracker.getOffsetY());
		// find the left and right for the scrollbar based on textDir
		float scrollLeft;
		float scrollRight;
		float padding = canvas.getWidth() * 0.012999999f;
		if (OverlayView.rtlLayout) {
			// we are rtl so scrollbar will be on opposite side
			scrollLeft = (canvas.getWidth() * this.x) + strokeSize;
			scrollRight = scrollLeft + padding - strokeSize;
		} else {
			// we are ltr so scroll stays on right
			scrollLeft = canvas.getWidth() * (this.x + width - 0.012999999f);
			scrollRight = scrollLeft + padding - strokeSize;
		}
		// info for scrollbar handle
		float sBarTop = canvas.getHeight() * (this.y + y_offset + diff)
				+ (strokeSize / 2);
		float sBarBottom = sBarTop + canvas.getHeight() * (handleSize) - strokeSize;
		rect.set(scrollLeft, sBarTop, scrollRight, sBarBottom);
		// draw the handle
		GraphicsUtil.applyColorAlpha(Theme.scrollBarForeground, alpha, paint);
		paint.setStyle(Paint.Style.FILL);
		canvas.drawRect(rect, paint);

		// Hit-tests against the handle rect now held in rect; this must run before rect is reused
		// for the track outline.
		boolean onScrollBar = rect
				.contains(
						TouchTracker.getLastX(),
						TouchTracker.getOffsetY() == -1 ? TouchTracker
								.getLastY() : TouchTracker.getOffsetY());
		boolean dragOnScrollBar = rect.contains(TouchTracker.getX2(),
				TouchTracker.getY2());
		// draw scrollbar outline
		float bgtop2 = rect.top;
		if (OverlayView.rtlLayout) {
			// we are rtl so scrollbar will be on opposite side
			scrollLeft = (canvas.getWidth() * this.x) + strokeSize;
			scrollRight = scrollLeft + padding - strokeSize;
		} else {
			// we are ltr so scroll stays on right
			scrollLeft = canvas.getWidth() * (this.x + width - 0.012999999f);
			scrollRight = scrollLeft + padding - strokeSize;
		}

		// info for scrollbar track
		sBarTop = canvas.getHeight() * (this.y + y_offset) + (strokeSize / 2);
		sBarBottom = sBarTop + canvas.getHeight() * (trackLength - y_offset)
				- strokeSize;
		rect.set(scrollLeft, sBarTop, scrollRight, sBarBottom);
		GraphicsUtil.applyColorAlpha(Theme.scrollBarStroke, alpha, paint);
		paint.setStyle(Paint.Style.STROKE);
		canvas.drawRect(rect, paint);

		// A touch inside the bar's full area but outside the track outline means the wheel is
		// being dragged beside the bar.
		boolean movingOnWheel = (somewhereInScrollBar && !rect.contains(
				TouchTracker.getLastX(), TouchTracker.getLastY()));

		// check to see if we should stop scrolling
		if (lastX != -1
				&& lastY != -1
				&& TouchTracker.getLastX() != -1
				&& TouchTracker.getLastY() != -1
				&& (lastX != TouchTracker.getLastX() || lastY != TouchTracker
						.getLastY())) {
			reset();
		}

		if (onScrollBar || movingOnWheel) {
			// if we are pressed above/below the item then scroll the item by
			// one
			if (TouchTracker.getY3() >= rect.top && TouchTracker.getY3() <= rect.bottom) {
				// Only reacts while the current drag Y is within the track's vertical span.
				float diffY = TouchTracker.getY3()
						- (TouchTracker.getOffsetY() == -1 ? TouchTracker.getLastY()
								: TouchTracker.getOffsetY());
				if (onScrollBar) {
					// if we touched and dragged move proportionately
					float amount = overhang * diffY / ((trackLength - y_offset - handleSize) * canvas.getHeight());
					menu.scrollBy(amount);
					reset();
				} else {
					// we pressed above/below the handle
					diffY *= -1;
					float offset = diffY / canvas.getHeight();
					menu.scrollBy(offset);
					// keep track of last two movements to use as velocity
					if (velocity == 0) {
						velocity = offset;
					} else {
						// Averages with the previous step to smooth the fling speed.
						velocity = (velocity + offset) / 2.0f;
					}
					lastX = TouchTracker.getLastX();
					lastY = TouchTracker.getLastY();
					lastTime = System.currentTimeMillis();
				}
				// Makes the current Y the new reference so the next frame only applies the extra
				// movement; the offset X grows by the distance travelled.
				TouchTracker.setOffsetY(TouchTracker.getY3());
				TouchTracker.setOffsetX(TouchTracker.getOffsetX() + Math.abs(diffY));
			}
		} else {
			// A tap (release matches press after rounding) on the track but off the handle pages
			// by one screenful, up if above the handle top.
			if (rect.contains(TouchTracker.getX2(), TouchTracker.getY2())
					&& !dragOnScrollBar
					&& Math.round(TouchTracker.getLastX()) == Math
							.round(TouchTracker.getX2())
					&& Math.round(TouchTracker.getLastY()) == Math
							.round(TouchTracker.getY2())) {
				// we have validated that they tapped on the scrollbar track
				// scroll up or down by one page of items
				int multiplier = Math.round((trackLength - y_offset) / spacing);
				menu.scrollByItems(TouchTracker.getY2() < bgtop2 ? -multiplier
						: multiplier);
				reset();
			} else {
				if (velocity == 0) {
					return true;
				}
				// coast scrolling since we have left the screen
				long offset = System.currentTimeMillis() - lastTime;
				// Velocity decays with time since the last coast frame, e.g. 500 ms halves it; it
				// stops below 0.0001.
				velocity = velocity / (1 + 2 * (offset / 1000.0f));
				if (Math.abs(velocity) > 0.0001f) {
					menu.scrollBy(velocity);
					lastTime = System.currentTimeMillis();
					return true;
				}
				reset();
			}
		}

		return true;
	}
}
