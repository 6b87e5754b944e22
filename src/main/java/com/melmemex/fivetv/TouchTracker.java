/*
 * Keeps one shared, static record of pointer input. It holds a down point and a last point, each
 * stamped with the clock time when set to non-negative coordinates, plus second and third points,
 * zoom, offsets, scroll values, a mode, a lock and a pressed flag. Two switches filter most
 * setters and getters. While enabled is false those setters are ignored and the getters return
 * sentinels (-1, or 0 for zoom, offsetX and scrollY). While bounds are active, a point inside the
 * rectangle is not recorded, and a read succeeds only if the stored down or last point lies
 * outside it. setBounds turns that filter on and deactivate turns it off; mode, lock, pressed and
 * the two times bypass both switches.
 */
package com.melmemex.fivetv;

import android.graphics.RectF;

public class TouchTracker {
	/**
	 * -1 marks an unset coordinate, and the getters return the same value when a read is filtered
	 * out.
	 */
	private static float downX = -1;
	private static float downY = -1;
	private static long downTime;
	private static float lastX = -1;
	private static float lastY = -1;
	private static long lastTime;
	private static float x2 = -1;
	private static float y2 = -1;
	private static float scrollX = -1;
	private static float scrollY = 0;
	private static float x3 = -1;
	private static float y3 = -1;
	private static float zoom;
	private static float offsetX = 0;
	private static float offsetY = -1;
	private static boolean locked;
	private static boolean active;
	private static boolean enabled = true;
	private static RectF bounds = new RectF();
	private static int mode;
	private static boolean pressed;
	
	public static void setDownPoint(float x, float y) {
		if (!enabled) {
			return;
		}
		
		downX = x;
		downY = y;

		// Clearing the point with -1 leaves downTime at the previous press, so the time outlives
		// the point.
		if (downX >= 0 && downY >= 0) {
			downTime = System.currentTimeMillis();
		}
	}

	// while bounds are active, a point counts only when it lies outside them
	private static boolean isOutsideBounds(boolean last) {
		// When disabled this gives false, so every filtered getter yields its sentinel; when
		// enabled without active bounds it gives true.
		if (!enabled || !active) {
			return enabled;
		}
		
		if (last) {
			// An unset last point (-1, -1) fails here, so with bounds active x2, x3, the offsets
			// and the scroll values all read as unset until a last point outside the rectangle is
			// stored.
			return lastX >= 0 && lastY >= 0 && !bounds.contains(lastX, lastY);
		} else {
			return downX >= 0 && downY >= 0 && !bounds.contains(downX, downY);
		}
	}
	
	// while bounds are active, a new point inside them is not stored
	public static void setLastPoint(float x, float y) {
		// Parsed as !enabled || (active && inside), so with no active bounds every point is stored
		// while enabled.
		if (!enabled || active && bounds.contains(x, y)) {
			return;
		}
		
		lastX = x;
		lastY = y;

		if (lastX >= 0 && lastY >= 0) {
			lastTime = System.currentTimeMillis();
		}
	}
	
	public static void setSecondPoint(float x, float y) {
		// The test is on the stored last point, not on the new x and y, so whether these values
		// are kept depends on the last point already set.
		if (!isOutsideBounds(true)) {
			return;
		}
		
		x2 = x;
		y2 = y;
	}
	
	public static void setThirdPoint(float x, float y) {
		if (!isOutsideBounds(true)) {
			return;
		}

		x3 = x;
		y3 = y;
	}
	
	public static void setZoom(float zoom) {
		if (!enabled) {
			return;
		}
		
		TouchTracker.zoom = zoom;
	}
	
	public static void setOffsetX(float offsetX) {
		if (!isOutsideBounds(true)) {
			return;
		}

		TouchTracker.offsetX = offsetX;
	}
	
	public static void setOffsetY(float offsetY) {
		if (!isOutsideBounds(true)) {
			return;
		}

		TouchTracker.offsetY = offsetY;
	}
	
	public static void setScrollX(float scrollX) {
		if (!isOutsideBounds(true)) {
			return;
		}

		TouchTracker.scrollX = scrollX;
	}
	
	public static void setScrollY(float scrollY) {
		if (!isOutsideBounds(true)) {
			return;
		}

		TouchTracker.scrollY = scrollY;
	}
	
	public static void setPressed(boolean pressed) {
		TouchTracker.pressed = pressed;
	}
	
	/**
	 * Restores the initial defaults for everything except the down point, zoom, mode and flags; it
	 * goes through the filtered setters, so it changes nothing while tracking is disabled.
	 */
	public static void reset() {
		setLastPoint(-1, -1);
		setSecondPoint(-1, -1);
		setThirdPoint(-1, -1);
		setScrollX(-1);
		setScrollY(0);
		setOffsetX(0);
		setOffsetY(-1);
	}

	public static void setMode(int mode) {
		TouchTracker.mode = mode;
	}
	
	public static void setLocked(boolean locked) {
		TouchTracker.locked = locked;
	}

	public static void setBounds(float left, float top, float right, float bottom) {
		bounds.set(left, top, right, bottom);
		// The rectangle is updated in place and stays active until deactivate is called.
		active = true;
	}
	
	public static void setEnabled(boolean enabled) {
		TouchTracker.enabled = enabled;
	}

	public static void deactivate() {
		active = false;
	}
	
	public static boolean isPressed() {
		return pressed;
	}
	
	public static float getDownX() {
		// The down-point getters test the down point, while every other filtered getter tests the
		// last point.
		return isOutsideBounds(false) ? downX : -1;
	}
	
	public static float getDownY() {
		return isOutsideBounds(false) ? downY : -1;
	}

	public static long getDownTime() {
		return downTime;
	}
	
	public static float getLastX() {
		return isOutsideBounds(true) ? lastX : -1;
	}
	
	public static float getLastY() {
		return isOutsideBounds(true) ? lastY : -1;
	}

	public static float getX2() {
		return isOutsideBounds(true) ? x2 : -1;
	}
	
	public static float getY2() {
		return isOutsideBounds(true) ? y2 : -1;
	}
	
	public static long getLastTime() {
		return lastTime;
	}
	
	public static float getX3() {
		return isOutsideBounds(true) ? x3 : -1;
	}
	
	public static float getY3() {
		return isOutsideBounds(true) ? y3 : -1;
	}
	
	public static float getZoom() {
		// Only the enabled flag gates zoom; bounds never affect it.
		return enabled ? zoom : 0;
	}

	public static float getOffsetX() {
		return isOutsideBounds(true) ? offsetX : 0;
	}
	
	public static float getOffsetY() {
		return isOutsideBounds(true) ? offsetY : -1;
	}
	
	public static float getScrollX() {
		return isOutsideBounds(true) ? scrollX : -1;
	}
	
	public static float getScrollY() {
		return isOutsideBounds(true) ? scrollY : 0;
	}
	
	public static int getMode() {
		return mode;
	}
	
	public static boolean isLocked() {
		return locked;
	}
}
