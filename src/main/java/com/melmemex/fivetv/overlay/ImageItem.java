package com.melmemex.fivetv.overlay;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.RectF;

import com.melmemex.fivetv.util.AppCache;

import java.net.URL;

/**
 * Positions and sizes are fractions of the canvas; margins are fractions of canvas height, applied
 * when the image is laid out.
 */
public class ImageItem {
	private float xFactor;
	private float yFactor;
	protected float sizeFactor;
	protected float heightFactor;

	/**
	 * btnHeight sets enabled, which in layout selects aspect-ratio fitting instead of stretching
	 * to the box.
	 */
	public ImageItem(float xf, float yf, float sf, float hf, boolean btnHeight) {
		xFactor = xf;
		yFactor = yf;
		sizeFactor = sf;
		heightFactor = hf;
		enabled = btnHeight;
	}

	public ImageItem(boolean btnHeight) {
		enabled = btnHeight;
	}

	private boolean loadImage(int i, int j) {
		if (text != null || initial != null)
			return AppCache.loadTextImage(text, this, i, j, circleMask, initial);
		if (url != null)
			return AppCache.loadUrlImage(url, this, i, j, circleMask);
		else
			return false;
	}

	/**
	 * Pixel size to request from the cache: the box minus margins. With rotated set, all margins
	 * count as zero. Example: 1000x500 canvas, relativeToHeight, sizeFactor 0.2, margins 0.01 each
	 * gives 500*0.2-10 = 90 px wide.
	 */
	private int[] computeDrawSize(Canvas canvas) {
		float f = 0.0F;
		float f4;
		if (rotated)
			f4 = 0.0F;
		else
			f4 = margins[0] * (float) canvas.getHeight();
		float f5;
		float f6;
		float f7;
		if (rotated)
			f5 = f4;
		else
			f5 = margins[1] * (float) canvas.getHeight();
		if (rotated)
			f6 = f5;
		else
			f6 = margins[2] * (float) canvas.getHeight();
		if (rotated)
			f = f6;
		else
			f = margins[3] * (float) canvas.getHeight();
		if (relativeToHeight)
			f7 = canvas.getHeight();
		else
			f7 = canvas.getWidth();
		float f1 = f7 * sizeFactor - (f5 + f);
		float f2 = (float) canvas.getHeight() * heightFactor - (f4 + f6);
		return (new int[] { Math.round(f1), Math.round(f2) });
	}

	public Bitmap getBitmap() {
		return bitmap;
	}

	public void setScale(float f) {
		scale = f;
	}

	public void setFactors(float xf, float yf, float sf, float hf) {
		xFactor = xf;
		yFactor = yf;
		sizeFactor = sf;
		heightFactor = hf;
	}

	/**
	 * Dropping the cached filter forces a new one for the new colour on the next draw. Setting 0
	 * removes tinting, because draw only applies a filter for a nonzero tint.
	 */
	public void setTint(int i) {
		if (tint != i) {
			tintFilter = null;
			paint.setColorFilter(null);
			tint = i;
		}
	}

	/**
	 * A bitmap set directly cancels any pending reload and any fade in progress.
	 */
	public void setBitmap(Bitmap bitmap1) {
		bitmap = bitmap1;
		needsReload = false;
		fadeStartTime = 0L;
	}

	public void draw(Canvas canvas, RectF rectf) {
		drawInto(canvas, rectf, null);
	}

	public void drawInto(Canvas canvas, RectF rectf, RectF rectf1) {
		if (needsReload) {
			int ai[] = computeDrawSize(canvas);
			// Cleared before loading so a failed load is not retried on every frame; a failure
			// skips drawing this frame.
			needsReload = false;
			if (!loadImage(ai[0], ai[1]))
				return;
		}
		if (bitmap == null)
			return;
		// An explicit destination bypasses layout and dstRect is left unchanged.
		if (rectf1 == null)
			layout(canvas);
		// 3 is ANTI_ALIAS_FLAG | FILTER_BITMAP_FLAG.
		paint.setFlags(3);
		if (rectf != null) {
			canvas.save();
			canvas.clipRect(rectf);
		}
		srcRect.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
		if (fadeStartTime == 0L) {
			// Outside a fade, scale controls opacity; during a fade, scale is ignored.
			paint.setAlpha(Math.round(255F * scale));
		} else {
			// fade in over 250 ms after an animated bitmap change
			float f = ((float) (System.currentTimeMillis() - fadeStartTime))
					/ 250F;
			// A negative elapsed time, from the clock moving back, is treated as the start of the
			// fade.
			if (f < 0.0F)
				f = 0.0F;
			else if (f > 1.0F) {
				fadeStartTime = 0L;
				f = 1.0F;
			}
			paint.setAlpha(Math.round(255F * f));
		}
		if (tint != 0) {
			if (tintFilter == null)
				tintFilter = new PorterDuffColorFilter(tint, PorterDuff.Mode.SRC_ATOP);
			paint.setColorFilter(tintFilter);
		}
		if (rectf1 == null)
			canvas.drawBitmap(bitmap, srcRect, dstRect, paint);
		else
			canvas.drawBitmap(bitmap, srcRect, rectf1, paint);
		if (rectf != null)
			canvas.restore();
	}

	public void setText(String s) {
		setTextWithInitial(s, null);
	}

	/**
	 * The initial is the first letter or digit of s1, upper-cased, or its first character if it
	 * has none. A reload is scheduled only when there is text or an initial to render.
	 */
	public void setTextWithInitial(String s, String s1) {
		boolean flag = true;
		bitmap = null;
		text = s;
		initial = null;
		if (s1 != null && s1.length() > 0) {
			int i = 0;
			do {
				if (i >= s1.length())
					break;
				if (Character.isLetterOrDigit(s1.charAt(i))) {
					initial = Character.valueOf(Character.toUpperCase(s1
							.charAt(i)));
					break;
				}
				i++;
			} while (true);
			if (initial == null)
				initial = Character.valueOf(Character.toUpperCase(s1.charAt(0)));
		}
		url = null;
		if (s == null && initial == null)
			flag = false;
		needsReload = flag;
	}

	/**
	 * A null URL clears the image and schedules no reload.
	 */
	public void setUrl(URL url1) {
		boolean flag = true;
		bitmap = null;
		url = url1;
		text = null;
		initial = null;
		if (url1 == null)
			flag = false;
		needsReload = flag;
	}

	public void setRelativeToHeight(boolean flag) {
		relativeToHeight = flag;
	}

	public void setMargins(float af[]) {
		margins = af;
	}

	/**
	 * Returns a shared buffer that the next call overwrites; copy the values if they must be kept.
	 */
	public float[] computeSize(Canvas canvas) {
		float f;
		if (relativeToHeight)
			f = canvas.getHeight();
		else
			f = canvas.getWidth();
		sizeBuffer[0] = f * sizeFactor;
		sizeBuffer[1] = (float) canvas.getHeight() * heightFactor;
		return sizeBuffer;
	}

	public void setOffsetY(float f) {
		offsetY = f;
	}

	public void setAlignX(int i) {
		alignX = i;
	}

	public void setBitmapAnimated(Bitmap bitmap1) {
		setBitmap(bitmap1);
		fadeStartTime = System.currentTimeMillis();
	}

	public void drawDefault(Canvas canvas) {
		drawInto(canvas, null, null);
	}

	public void setXUsesHeight(boolean flag) {
		xUsesHeight = flag;
	}

	public boolean isEnabled() {
		return enabled;
	}

	/**
	 * Only cache-sourced images (text, initial or URL) are released; a bitmap from setBitmap alone
	 * is kept. Skipped while a reload is already pending, so the release happens at most once per
	 * load.
	 */
	public void unload() {
		if ((text != null || initial != null || url != null) && !needsReload) {
			AppCache.releaseImage(this);
			bitmap = null;
			needsReload = true;
			fadeStartTime = 0L;
		}
	}

	public void setAlignY(int i) {
		alignY = i;
	}

	/**
	 * Reads bitmap dimensions when enabled, so it needs a non-null bitmap; drawInto checks this
	 * before calling.
	 */
	public void layout(Canvas canvas) {
		float f = margins[0] * (float) canvas.getHeight();
		float f1 = margins[1] * (float) canvas.getHeight();
		float f2 = margins[2] * (float) canvas.getHeight();
		float f3 = margins[3] * (float) canvas.getHeight();
		float f4;
		// alignY 0 drops the left margin, 2 doubles it with the right margin, any other value uses
		// the left margin.
		if (alignY == 0)
			f4 = 0.0F;
		else if (alignY == 2)
			f4 = f1 + f3;
		else
			f4 = f1;
		if (enabled) {
			// fit the bitmap into the box keeping its aspect ratio
			int i = bitmap.getWidth();
			int j = bitmap.getHeight();
			float af[] = computeSize(canvas);
			float f5 = af[0] - (f1 + f3);
			float f6 = af[1] - (f2 + f);
			float f7 = j;
			float f8 = i;
			float f9 = (f5 / f8) * f7;
			float f10;
			float f11;
			float f12;
			float f13;
			// Width-limited when the scaled height fits; otherwise height-limited. Example: a
			// 100x50 box with a 200x200 bitmap gives a 50x50 image, offset 25 when centred (alignX
			// 1), 0 for alignX 0, 50 for alignX 2.
			if (f9 <= f6) {
				f10 = (f6 - f9) / 2.0F;
				f11 = f5;
				f12 = f9;
				f13 = 0.0F;
			} else {
				float f14 = (f6 / f7) * f8;
				f13 = (f5 - f14) / 2.0F;
				f12 = f6;
				f11 = f14;
				f10 = 0.0F;
				if (alignX != 0) {
					if (alignX == 2)
						f13 *= 2.0F;
				} else
					f13 = 0.0F;
			}
			float f15;
			if (xUsesHeight)
				f15 = canvas.getHeight();
			else
				f15 = canvas.getWidth();
			f4 += f15 * xFactor + f13;
			f10 = (yFactor - offsetY) * (float) canvas.getHeight() + f10 + f;
			dstRect.set(f4, f10, f4 + f11, f10 + f12);
			return;
		} else {
			float f16;
			if (xUsesHeight)
				f16 = canvas.getHeight();
			else
				f16 = canvas.getWidth();
			f4 += f16 * xFactor;
			float f17 = f + (yFactor - offsetY)
					* (float) canvas.getHeight();
			float f18;
			if (relativeToHeight)
				f18 = canvas.getHeight();
			else
				f18 = canvas.getWidth();
			dstRect
					.set(f4, f17,
							f18 * sizeFactor + f4 - (f1 + f3),
							(float) canvas.getHeight() * heightFactor + f17 - (f + f2));
			return;
		}
	}

	public void setRotated(boolean flag) {
		rotated = flag;
	}

	public RectF getDstRect() {
		return dstRect;
	}

	public void setCircleMask(boolean flag) {
		circleMask = flag;
	}

	/**
	 * Reuses one array across calls; values are left, top, width and height rounded to pixels.
	 */
	public int[] getBoundsArray() {
		if (boundsArray == null)
			boundsArray = new int[4];
		boundsArray[0] = Math.round(dstRect.left);
		boundsArray[1] = Math.round(dstRect.top);
		boundsArray[2] = Math.round(dstRect.width());
		boundsArray[3] = Math.round(dstRect.height());
		return boundsArray;
	}

	private int boundsArray[];
	private boolean enabled = true;
	private Bitmap bitmap = null;
	private String text = null;
	private Character initial = null;
	private URL url = null;
	private int tint = 0;
	private ColorFilter tintFilter = null;
	private long fadeStartTime = 0L;
	protected float margins[] = { 0.0F, 0.0F, 0.0F, 0.0F };
	private float offsetY = 0.0F;
	private int alignX = 1;
	private int alignY = 1;
	private boolean relativeToHeight = true;
	private boolean xUsesHeight = false;
	private boolean rotated = false;
	private float sizeBuffer[] = new float[2];
	protected float scale = 1.0F;
	private Rect srcRect = new Rect();
	protected RectF dstRect = new RectF();
	private Paint paint = new Paint();
	private boolean needsReload = false;
	private boolean circleMask = false;
}
