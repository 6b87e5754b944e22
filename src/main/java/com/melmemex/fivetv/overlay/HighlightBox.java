/*
 * Draws a rectangular or rounded box laid out in canvas-relative fractions, with a base fill, one
 * state fill and a border. draw rebuilds the pixel bounds each frame from the layout fractions,
 * margins and scroll offset. It then reads the shared TouchTracker state to report a tap and to
 * pick a press, selected or focus fill. Press and focus fills fade in over 400 ms from timestamps
 * kept between frames. The setters only store values, and draw applies them on its next call.
 */
package com.melmemex.fivetv.overlay;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

import com.melmemex.fivetv.OverlayView;
import com.melmemex.fivetv.Theme;
import com.melmemex.fivetv.TouchTracker;

public class HighlightBox {
	public HighlightBox() {
		originX = 0.0F;
		scaleW = 0.0F;
		originY = 0.0F;
		scaleH = 0.0F;
		fillColor = 0;
		pressColor = 0;
		noFill = false;
		focusColor = 0;
		selectedColor = 0;
		pressTime = 0L;
		focusTime = 0L;
		// Margins are top, left, bottom and right as fractions of canvas height, in the order draw
		// reads them.
		margins = (new float[] { 0.003F, 0.006F, 0.003F, 0.006F });
		scrollOffset = 0.0F;
		cornerRadius = 0.0F;
		clipPath = new Path();
		bounds = new RectF();
		canPress = false;
		yUsesHeight = false;
		xUsesHeight = false;
		strokeWidth = 1.0F;
		rounded = false;
		enabled = true;
		pressed = false;
		strokeColor = Theme.windowItemBorder;
		paint = new Paint();
	}

	public HighlightBox(float x, float y, float width, float height) {
		originX = 0.0F;
		scaleW = 0.0F;
		originY = 0.0F;
		scaleH = 0.0F;
		fillColor = 0;
		pressColor = 0;
		noFill = false;
		focusColor = 0;
		selectedColor = 0;
		pressTime = 0L;
		focusTime = 0L;
		margins = (new float[] { 0.003F, 0.006F, 0.003F, 0.006F });
		scrollOffset = 0.0F;
		cornerRadius = 0.0F;
		clipPath = new Path();
		bounds = new RectF();
		canPress = false;
		yUsesHeight = false;
		xUsesHeight = false;
		strokeWidth = 1.0F;
		rounded = false;
		enabled = true;
		pressed = false;
		strokeColor = Theme.windowItemBorder;
		paint = new Paint();
		setRect(x, y, width, height);
	}

	/**
	 * Linear 0..1 over 400 ms from start time start; 0 means no fade started and yields 0.
	 */
	private float getFadeProgress(long start) {
		if (start == 0L)
			return 0.0F;
		float progress = (System.currentTimeMillis() - start) / 400F;
		if (progress < 0.0F)
			return 0.0F;
		if (progress > 1.0F)
			return 1.0F;
		else
			return progress;
	}

	/**
	 * A coordinate of -1 means no touch sample. The rounded test uses clipPath, which holds the
	 * outline only while draw is running.
	 */
	private boolean isHit(float x, float y) {
		if (x == -1F || y == -1F)
			return false;
		if (rounded)
			return GraphicsUtil.pathContains(clipPath, x, y);
		else
			return bounds.contains(x, y);
	}

	/**
	 * The loop body runs at most once. With no colour or noFill nothing is drawn and the return is
	 * 0 if reportFade is false, otherwise 1 or the current fade progress. An unfaded fill uses
	 * strokeWidth as its alpha factor and returns 0.
	 */
	protected float drawFill(Canvas canvas, int color, long fadeStart, boolean reportFade) {
		while (color == 0 || noFill) {
			if (!reportFade)
				return 0.0F;
			if (fadeStart == 0L)
				return 1.0F;
			else
				return getFadeProgress(fadeStart);
		}
		paint.setStyle(android.graphics.Paint.Style.FILL);
		float progress;
		if (fadeStart == 0L) {
			GraphicsUtil.applyColorAlpha(color, strokeWidth, paint);
			progress = 0.0F;
		} else {
			progress = getFadeProgress(fadeStart);
			GraphicsUtil.applyColorAlpha(color, progress, paint);
		}
		if (rounded)
			canvas.drawRoundRect(bounds, cornerRadius, cornerRadius, paint);
		else
			canvas.drawRect(bounds, paint);
		return progress;
	}

	// Returns 1 when a tap landed inside the box, -1 when the box is outside the clip.
	public int draw(Canvas canvas, RectF clip) {
		int tapped = 0;
		// All four margins scale by canvas height, so on a 1080-pixel-high canvas the 0.003 top
		// margin is 3.24 px.
		float top = margins[0] * canvas.getHeight();
		float left = margins[1] * canvas.getHeight();
		float bottom = margins[2] * canvas.getHeight();
		float right = margins[3] * canvas.getHeight();
		float height = scaleH * canvas.getHeight() - (bottom + top);
		float xBase;
		if (xUsesHeight)
			xBase = canvas.getHeight();
		else
			xBase = canvas.getWidth();
		// xUsesHeight picks which canvas side scales originX, and scrollOffset moves y in
		// canvas-height units.
		float x = xBase * originX + left;
		float y = top + (originY - scrollOffset) * canvas.getHeight();
		float widthBase;
		if (yUsesHeight)
			widthBase = canvas.getHeight();
		else
			widthBase = canvas.getWidth();
		// yUsesHeight picks the base for the width. For example, with width 1920, scaleW 0.25,
		// originX 0.1 and side margins of 6.48 px, the box spans 198.48 to 665.52.
		bounds.set(x, y, widthBase * scaleW + x - (left + right), y + height);
		// A box outside the clip triggers the onMiss hook and returns before canvas.save, so no
		// save goes unrestored.
		if (clip != null && !RectF.intersects(clip, bounds)) {
			onMiss();
			return -1;
		}
		paint.setAntiAlias(true);
		if (clip != null) {
			canvas.save();
			canvas.clipRect(clip);
		}
		if (rounded) {
			clipPath.rewind();
			// The corner radius is one sixth of the box height and is recomputed each draw.
			// drawFill reuses it for rounded fills.
			cornerRadius = height / 6F;
			clipPath.addRoundRect(bounds, cornerRadius, cornerRadius,
					android.graphics.Path.Direction.CW);
		}
		// A tap requires the box to be enabled, the horizontal drag within the threshold, and both
		// the last and second touch points inside the box, and inside the clip when there is one.
		if (enabled && TouchTracker.getOffsetX() <= OverlayView.getDragThreshold()
				&& isHit(TouchTracker.getLastX(), TouchTracker.getLastY())
				&& isHit(TouchTracker.getX2(), TouchTracker.getY2())
				&& (clip == null
						|| clip.contains(TouchTracker.getLastX(), TouchTracker.getLastY())
						&& clip.contains(TouchTracker.getX2(), TouchTracker.getY2())))
			tapped = 1;
		if (fillColor != 0 || noFill)
			drawFill(canvas, fillColor, 0L, false);
		if (enabled) {
			// Only one state fill is drawn per frame: press first, then selected, then focus.
			if (pressed && pressColor != 0) {
				drawFill(canvas, pressColor, pressTime, true);
			} else
			if (selectedColor != 0 && isHit(TouchTracker.getLastX(), TouchTracker.getLastY())
					&& TouchTracker.getOffsetX() <= OverlayView.getDragThreshold()
					&& (TouchTracker.getX3() == -1F && TouchTracker.getY3() == -1F
							|| isHit(
									TouchTracker.getX3(),
									TouchTracker.getY3()))) {
				// Selected needs the last touch inside without a drag, and the third point either
				// absent (-1, -1) or also inside.
				drawFill(canvas, selectedColor, 0L, true);
			} else
			if (focusColor != 0) {
				// Focus applies when the mode is not 1 and a touch-down inside the box happened
				// within the last 6 s. The first such frame stamps focusTime, which drives the 400
				// ms fade.
				if (TouchTracker.getMode() != 1
						&& isHit(TouchTracker.getDownX(), TouchTracker.getDownY())
						&& TouchTracker.getDownTime() >= System.currentTimeMillis()
								- 6000L) {
					if (focusTime == 0L)
						focusTime = System.currentTimeMillis();
					drawFill(canvas, focusColor, focusTime, true);
				} else
				if (focusTime != 0L) {
					// Once focus ends, mode 1 gets one last frame at the current fade. The
					// timestamp is then cleared so the next focus fades in from zero.
					if (TouchTracker.getMode() == 1)
						drawFill(canvas, focusColor, focusTime, true);
					focusTime = 0L;
				}
			}
		}
		// strokeWidth is passed as the border's alpha factor. The paint's own stroke width is not
		// set here.
		if (strokeColor != 0) {
			paint.setStyle(Paint.Style.STROKE);
			GraphicsUtil.applyColorAlpha(strokeColor, strokeWidth, paint);
			if (rounded)
				canvas.drawRoundRect(bounds, cornerRadius, cornerRadius, paint);
			else
				canvas.drawRect(bounds, paint);
		}
		if (rounded)
			clipPath.rewind();
		if (clip != null)
			canvas.restore();
		return tapped;
	}

	public void setScrollOffset(float f) {
		scrollOffset = f;
	}

	public void setRect(float x, float y, float width, float height) {
		originX = x;
		scaleW = width;
		originY = y;
		scaleH = height;
	}

	public void setFocusColor(int i) {
		focusColor = i;
	}

	public void setYUsesHeight(boolean flag) {
		yUsesHeight = flag;
	}

	/**
	 * The array is stored by reference, and getMargins returns that same array, so changes to it
	 * alter later draws.
	 */
	public void setMargins(float af[]) {
		margins = af;
	}

	/**
	 * Returns x, y, width and height as the stored fractions, not pixels.
	 */
	public float[] getLayout() {
		return (new float[] { originX, originY, scaleW, scaleH });
	}

	public void onFocusLost() {
	}

	public void setStrokeWidth(float f) {
		strokeWidth = f;
	}

	public void setSelectedColor(int i) {
		selectedColor = i;
	}

	public void setXUsesHeightFlag(boolean flag) {
		xUsesHeight = flag;
	}

	public void onMiss() {
	}

	public void setCanPress(boolean flag) {
		canPress = flag;
	}

	public boolean isYUsesHeight() {
		return yUsesHeight;
	}

	/**
	 * Enabling clears pressed. While disabled, draw reports no taps and skips state fills.
	 */
	public void setEnabled(boolean flag) {
		if (flag)
			pressed = false;
		enabled = flag;
	}

	public boolean isXUsesHeight() {
		return xUsesHeight;
	}

	/**
	 * pressTime is stamped only on a rising edge with canPress set. Without canPress the press
	 * fill is drawn unfaded, with strokeWidth as its alpha.
	 */
	public void setPressed(boolean flag) {
		if (!enabled)
			return;
		if (canPress && flag && !pressed)
			pressTime = System.currentTimeMillis();
		pressed = flag;
	}

	public float[] getMargins() {
		return margins;
	}

	public void setRounded(boolean flag) {
		rounded = flag;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public RectF getBounds() {
		return bounds;
	}

	protected float originX;
	protected float scaleW;
	protected float originY;
	protected float scaleH;
	/**
	 * A colour of 0 skips that fill or stroke in draw.
	 */
	public int fillColor;
	public int pressColor;
	public boolean noFill;
	protected int focusColor;
	protected int selectedColor;
	private long pressTime;
	private long focusTime;
	protected float margins[];
	protected float scrollOffset;
	private float cornerRadius;
	private Path clipPath;
	private RectF bounds;
	private boolean canPress;
	protected boolean yUsesHeight;
	protected boolean xUsesHeight;
	protected float strokeWidth;
	private boolean rounded;
	protected boolean enabled;
	protected boolean pressed;
	public int strokeColor;
	private Paint paint;
}
