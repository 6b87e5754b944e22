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
	 * Draws a square i x i ring into the cache, reusing the bitmap when the size matches.
	 * createBitmap throws for i <= 0.
	 */
	private void renderCache(int i) {
		if (cache == null || cache.getWidth() != i) {
			if (cache != null)
				cache.recycle();
			cache = Bitmap.createBitmap(i, i, android.graphics.Bitmap.Config.ARGB_8888);
		} else {
			cache.eraseColor(0);
		}
		Canvas canvas = new Canvas(cache);
		dstRect.set(0.0F, 0.0F, i, i);
		paint.setFlags(1);
		paint.setAlpha(255);
		paint.setStyle(android.graphics.Paint.Style.FILL);
		paint.setStrokeWidth(1.0F);
		if (Theme.listItemProgressBarBackground != 0) {
			paint.setColor(Theme.listItemProgressBarBackground);
			canvas.drawOval(dstRect, paint);
		}
		paint.setColor(Theme.listItemProgressBarForeground);
		// Before API 21 the wedge is built as a path; both branches sweep clockwise from the top.
		// Example: progress 0.25 sweeps 90 degrees.
		if (Build.VERSION.SDK_INT < 21) {
			arcPath.rewind();
			arcPath.moveTo((float) i / 2.0F, (float) i / 2.0F);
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

	/**
	 * A negative progress hides the ring and reports zero width. Otherwise returns the drawn
	 * width. Example: height 500, sizeFraction 0.1, padding 0.01 gives 50-10 = 40 px.
	 */
	public float drawRing(Canvas canvas) {
		if (progress < 0.0F)
			return 0.0F;
		float f = padding * (float) canvas.getHeight();
		float f1 = sizeFraction * (float) canvas.getHeight();
		int i = Math.round(f1 - 2.0F * f);
		// redraw the cached ring when its size changed, it is older than 3 s or the progress moved noticeably
		if (cache == null || cache.getWidth() != i
				|| cacheTime == 0L
				|| cacheTime < System.currentTimeMillis() - 3000L
				|| Math.abs(progress - cachedProgress) > 0.03F)
			renderCache(i);
		paint.setFlags(1);
		paint.setAlpha(Math.round(255F * alpha));
		float f2 = yFraction * (float) canvas.getHeight() + f;
		float f3 = (f1 + f2) - 2.0F * f;
		float f4 = canvas.getWidth() * xFraction + xOffset;
		float f5 = (f4 + f3) - f2;
		dstRect.set(f4, f2, f5, f3);
		srcRect.set(0, 0, i, i);
		canvas.drawBitmap(cache, srcRect, dstRect, paint);
		return f5 - f4;
	}

	/**
	 * The cache is recycled here, so drawRing after release rebuilds it.
	 */
	public void release() {
		if (cache != null) {
			cache.recycle();
			cache = null;
		}
	}

	public void setXOffset(float f) {
		xOffset = f;
	}

	public void setPosition(float f, float f1, float f2) {
		xFraction = f;
		yFraction = f1;
		sizeFraction = f2;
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
