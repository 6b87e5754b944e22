/*
 * Draws a pie-style progress ring from a cached square bitmap. drawRing sizes the ring from canvas
 * height and padding, re-renders the cache when needed, then scales it into place. A negative
 * progress hides the ring. release frees the cache, and the next drawRing recreates it.
 */
package com.melmemex.fivetv.overlay;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;

import com.melmemex.fivetv.Theme;

public class ProgressRing {
	public ProgressRing() {
		xOffset = 0.0F;
		padding = 0.0F;
		// -1 makes drawRing skip drawing until setProgress gives a value of 0 or more.
		progress = -1F;
		alpha = 1.0F;
		cache = null;
		cacheTime = 0L;
		cachedProgress = -1F;
		arcPath = new Path();
		srcRect = new Rect();
		dstRect = new RectF();
		paint = new Paint();
	}

	/**
	 * Draws a square size x size ring into the cache, reusing the bitmap when the size matches.
	 * createBitmap throws for size <= 0.
	 */
	private void renderCache(int size) {
		// Only the width is compared, because the bitmap is always square.
		if (cache == null || cache.getWidth() != size) {
			if (cache != null)
				cache.recycle();
			cache = Bitmap.createBitmap(size, size, android.graphics.Bitmap.Config.ARGB_8888);
		} else {
			cache.eraseColor(0);
		}
		Canvas canvas = new Canvas(cache);
		dstRect.set(0.0F, 0.0F, size, size);
		paint.setFlags(Paint.ANTI_ALIAS_FLAG);
		paint.setAlpha(255);
		paint.setStyle(android.graphics.Paint.Style.FILL);
		paint.setStrokeWidth(1.0F);
		if (Theme.listItemProgressBarBackground != 0) {
			paint.setColor(Theme.listItemProgressBarBackground);
			canvas.drawOval(dstRect, paint);
		}
		paint.setColor(Theme.listItemProgressBarForeground);
		// The sweep starts at 270 degrees, the top, and runs clockwise, so 0.25 fills a quarter.
		// Before API 21 a closed path from the centre stands in for drawArc with useCenter.
		if (Build.VERSION.SDK_INT < 21) {
			arcPath.rewind();
			arcPath.moveTo(size / 2.0F, size / 2.0F);
			arcPath.arcTo(dstRect, 270F, 360F * progress);
			arcPath.close();
			canvas.drawPath(arcPath, paint);
		} else {
			canvas.drawArc(dstRect, 270F, 360F * progress, true, paint);
		}
		if (Theme.listItemProgressBarStroke != 0) {
			paint.setColor(Theme.listItemProgressBarStroke);
			paint.setStyle(android.graphics.Paint.Style.STROKE);
			paint.setStrokeWidth(2.0F);
			canvas.drawOval(dstRect, paint);
		}
		cachedProgress = progress;
		cacheTime = System.currentTimeMillis();
	}

	public float drawRing(Canvas canvas) {
		if (progress < 0.0F)
			return 0.0F;
		float pad = padding * canvas.getHeight();
		float size = sizeFraction * canvas.getHeight();
		// The cache edge is the ring size minus padding on both sides: height 1080, sizeFraction
		// 0.05 and padding 0.005 give round(54 - 10.8) = 43 px.
		int pixels = Math.round(size - 2.0F * pad);
		// redraw the cached ring when its size changed, it is older than 3 s or the progress moved noticeably
		if (cache == null || cache.getWidth() != pixels
				|| cacheTime == 0L
				|| cacheTime < System.currentTimeMillis() - 3000L
				|| Math.abs(progress - cachedProgress) > 0.03F)
			renderCache(pixels);
		paint.setFlags(Paint.ANTI_ALIAS_FLAG);
		paint.setAlpha(Math.round(255F * alpha));
		float top = yFraction * canvas.getHeight() + pad;
		float bottom = (size + top) - 2.0F * pad;
		float left = canvas.getWidth() * xFraction + xOffset;
		// The right edge is left plus the on-screen height, keeping the drawn ring square.
		float right = (left + bottom) - top;
		dstRect.set(left, top, right, bottom);
		srcRect.set(0, 0, pixels, pixels);
		canvas.drawBitmap(cache, srcRect, dstRect, paint);
		// Returns the drawn width so callers can place content after the ring.
		return right - left;
	}

	public void release() {
		if (cache != null) {
			cache.recycle();
			cache = null;
		}
	}

	public void setXOffset(float f) {
		xOffset = f;
	}

	public void setPosition(float x, float y, float size) {
		xFraction = x;
		yFraction = y;
		sizeFraction = size;
	}

	public void setAlpha(float f) {
		alpha = f;
	}

	public void setPadding(float f) {
		padding = f;
	}

	public void setProgress(float f) {
		progress = f;
	}

	private float xFraction;
	private float yFraction;
	private float sizeFraction;
	private float xOffset;
	private float padding;
	private float progress;
	private float alpha;
	private Bitmap cache;
	private long cacheTime;
	private float cachedProgress;
	private Path arcPath;
	private Rect srcRect;
	private RectF dstRect;
	private Paint paint;
}
