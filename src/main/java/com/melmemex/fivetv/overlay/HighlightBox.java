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

	public HighlightBox(float f, float f1, float f2, float f3) {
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
		setRect(f, f1, f2, f3);
	}

	/**
	 * Linear 0..1 over 400 ms from start time l; 0 means no fade started and yields 0.
	 */
	private float getFadeProgress(long l) {
		if (l == 0L)
			return 0.0F;
		float f = ((float) (System.currentTimeMillis() - l)) / 400F;
		if (f < 0.0F)
			return 0.0F;
		if (f > 1.0F)
			return 1.0F;
		else
			return f;
	}

	/**
	 * A coordinate of -1 means no touch point. On a rounded box the path is only populated during
	 * draw, so hits elsewhere test an empty path.
	 */
	private boolean isHit(float f, float f1) {
		if (f == -1F || f1 == -1F)
			return false;
		if (rounded)
			return GraphicsUtil.pathContains(clipPath, f, f1);
		else
			return bounds.contains(f, f1);
	}

	/**
	 * The loop body runs at most once. With no colour or noFill nothing is drawn and the return is
	 * 0 if flag is false, otherwise 1 or the current fade progress. An unfaded fill uses
	 * strokeWidth as its alpha factor and returns 0.
	 */
	protected float drawFill(Canvas canvas, int i, long l, boolean flag) {
		while (i == 0 || noFill) {
			if (!flag)
				return 0.0F;
			if (l == 0L)
				return 1.0F;
			else
				return getFadeProgress(l);
		}
		paint.setStyle(android.graphics.Paint.Style.FILL);
		float f;
		if (l == 0L) {
			GraphicsUtil.applyColorAlpha(i, strokeWidth, paint);
			f = 0.0F;
		} else {
			f = getFadeProgress(l);
			GraphicsUtil.applyColorAlpha(i, f, paint);
		}
		if (rounded)
			canvas.drawRoundRect(bounds, cornerRadius, cornerRadius, paint);
		else
			canvas.drawRect(bounds, paint);
		return f;
	}

	// Returns 1 when a tap landed inside the box, -1 when the box is outside the clip.
	public int draw(Canvas canvas, RectF rectf) {
		int i = 0;
		float f = margins[0] * (float) canvas.getHeight();
		float f1 = margins[1] * (float) canvas.getHeight();
		float f2 = margins[2] * (float) canvas.getHeight();
		float f3 = margins[3] * (float) canvas.getHeight();
		float f4 = scaleH * (float) canvas.getHeight() - (f2 + f);
		float f5;
		float f6;
		if (xUsesHeight)
			f5 = canvas.getHeight();
		else
			f5 = canvas.getWidth();
		f5 = f5 * originX + f1;
		f6 = f + (originY - scrollOffset)
				* (float) canvas.getHeight();
		float f7;
		if (yUsesHeight)
			f7 = canvas.getHeight();
		else
			f7 = canvas.getWidth();
		bounds.set(f5, f6, f7 * scaleW + f5 - (f1 + f3), f6 + f4);
		if (rectf != null && !RectF.intersects(rectf, bounds)) {
			onMiss();
			return -1;
		}
		paint.setAntiAlias(true);
		if (rectf != null) {
			canvas.save();
			canvas.clipRect(rectf);
		}
		if (rounded) {
			clipPath.rewind();
			// The corner radius is a sixth of the box height after margins.
			cornerRadius = f4 / 6F;
			clipPath.addRoundRect(bounds, cornerRadius, cornerRadius,
					android.graphics.Path.Direction.CW);
		}
		// A tap counts only if both touch points fall inside the box and the clip, and the drag
		// offset stays within the threshold.
		if (enabled && TouchTracker.getOffsetX() <= OverlayView.getDragThreshold()
				&& isHit(TouchTracker.getLastX(), TouchTracker.getLastY())
				&& isHit(TouchTracker.getX2(), TouchTracker.getY2())
				&& (rectf == null
						|| rectf.contains(TouchTracker.getLastX(), TouchTracker.getLastY())
						&& rectf.contains(TouchTracker.getX2(), TouchTracker.getY2())))
			i = 1;
		if (fillColor != 0 || noFill)
			drawFill(canvas, fillColor, 0L, false);
		// Priority is pressed, then selected, then focused; only one of these overlays draws per
		// frame.
		if (enabled) {
			if (pressed && pressColor != 0) {
				drawFill(canvas, pressColor, pressTime, true);
			} else
			if (selectedColor != 0 && isHit(TouchTracker.getLastX(), TouchTracker.getLastY())
					&& TouchTracker.getOffsetX() <= OverlayView.getDragThreshold()
					&& (TouchTracker.getX3() == -1F && TouchTracker.getY3() == -1F
							|| isHit(
									TouchTracker.getX3(),
									TouchTracker.getY3()))) {
				drawFill(canvas, selectedColor, 0L, true);
			} else
			if (focusColor != 0) {
				// Focus shows for 6 s after a touch down inside the box, except in mode 1. Leaving
				// focus draws one last frame in mode 1 and resets the fade.
				if (TouchTracker.getMode() != 1
						&& isHit(TouchTracker.getDownX(), TouchTracker.getDownY())
						&& TouchTracker.getDownTime() >= System.currentTimeMillis()
								- 6000L) {
					if (focusTime == 0L)
						focusTime = System.currentTimeMillis();
					drawFill(canvas, focusColor, focusTime, true);
				} else
				if (focusTime != 0L) {
					if (TouchTracker.getMode() == 1)
						drawFill(canvas, focusColor, focusTime, true);
					focusTime = 0L;
				}
			}
		}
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
		if (rectf != null)
			canvas.restore();
		return i;
	}

	public void setScrollOffset(float f) {
		scrollOffset = f;
	}

	public void setRect(float f, float f1, float f2, float f3) {
		originX = f;
		scaleW = f2;
		originY = f1;
		scaleH = f3;
	}

	public void setFocusColor(int i) {
		focusColor = i;
	}

	public void setYUsesHeight(boolean flag) {
		yUsesHeight = flag;
	}

	public void setMargins(float af[]) {
		margins = af;
	}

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
	 * Enabling always clears pressed; disabling leaves it unchanged.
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
	 * Ignored while disabled. The fade restarts only on the transition to pressed and only when
	 * canPress is set.
	 */
	public void setPressed(boolean flag) {
		if (!enabled)
			return;
		if (canPress && flag && !pressed)
			pressTime = System.currentTimeMillis();
		pressed = flag;
	}

	/**
	 * Returns the live array, so changes to it alter this box's margins.
	 */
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
