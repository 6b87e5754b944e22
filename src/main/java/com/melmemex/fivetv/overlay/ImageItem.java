/*
 * Draws a bitmap that is either given directly or loaded through AppCache from text, an initial or
 * a URL. Setting a source clears the bitmap and marks a reload. drawInto then requests a bitmap
 * sized from the canvas, and AppCache hands it back through setBitmap. Before drawing, layout
 * turns the position and size factors, margins and alignment into dstRect, either stretched or
 * aspect-fitted. Drawing applies alpha from scale or a 250 ms fade-in, plus an optional tint.
 */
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

public class ImageItem {
	/**
	 * The x and y factors are position fractions. sizeFactor scales the width base and
	 * heightFactor scales canvas height.
	 */
	private float xFactor;
	private float yFactor;
	protected float sizeFactor;
	protected float heightFactor;

	/**
	 * keepAspect selects aspect-ratio fitting in layout instead of stretching to the box.
	 */
	public ImageItem(float xf, float yf, float sf, float hf, boolean keepAspect) {
		xFactor = xf;
		yFactor = yf;
		sizeFactor = sf;
		heightFactor = hf;
		this.keepAspect = keepAspect;
	}

	public ImageItem(boolean keepAspect) {
		this.keepAspect = keepAspect;
	}

	/**
	 * Text or an initial takes precedence over a URL. The AppCache result decides whether drawInto
	 * continues this frame.
	 */
	private boolean loadImage(int width, int height) {
		if (text != null || initial != null)
			return AppCache.loadTextImage(text, this, width, height, circleMask, initial);
		if (url != null)
			return AppCache.loadUrlImage(url, this, width, height, circleMask);
		else
			return false;
	}

	/**
	 * Gives the pixel size to request from the loader. Rotated items ignore margins. For example,
	 * on a 1920x1080 canvas with relativeToHeight, sizeFactor 0.1 and zero margins, the request is
	 * 108 px wide.
	 */
	private int[] computeDrawSize(Canvas canvas) {
		float right;
		float top;
		if (rotated)
			top = 0.0F;
		else
			top = margins[0] * canvas.getHeight();
		float left;
		float bottom;
		float base;
		if (rotated)
			left = top;
		else
			left = margins[1] * canvas.getHeight();
		if (rotated)
			bottom = left;
		else
			bottom = margins[2] * canvas.getHeight();
		if (rotated)
			right = bottom;
		else
			right = margins[3] * canvas.getHeight();
		if (relativeToHeight)
			base = canvas.getHeight();
		else
			base = canvas.getWidth();
		float width = base * sizeFactor - (left + right);
		float height = canvas.getHeight() * heightFactor - (top + bottom);
		return (new int[] { Math.round(width), Math.round(height) });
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

	public void setTint(int color) {
		// A changed tint drops the cached filter so drawInto rebuilds it, and tint 0 leaves the
		// paint without a filter.
		if (tint != color) {
			tintFilter = null;
			paint.setColorFilter(null);
			tint = color;
		}
	}

	/**
	 * Clears the reload flag and any fade. setBitmapAnimated sets the fade start after this call.
	 */
	public void setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
		needsReload = false;
		fadeStartTime = 0L;
	}

	public void draw(Canvas canvas, RectF clip) {
		drawInto(canvas, clip, null);
	}

	public void drawInto(Canvas canvas, RectF clip, RectF destination) {
		// The flag is cleared before loading, so a load that returns false is not requested again
		// on later frames until a new source or unload.
		if (needsReload) {
			int size[] = computeDrawSize(canvas);
			needsReload = false;
			if (!loadImage(size[0], size[1]))
				return;
		}
		if (bitmap == null)
			return;
		// With an explicit destination, layout is skipped and dstRect is left as it was.
		if (destination == null)
			layout(canvas);
		paint.setFlags(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
		if (clip != null) {
			canvas.save();
			canvas.clipRect(clip);
		}
		srcRect.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
		// Without a fade, alpha comes from scale, so 0.5 gives round(127.5) = 128. A running fade
		// ignores scale.
		if (fadeStartTime == 0L) {
			paint.setAlpha(Math.round(255F * scale));
		} else {
			// fade in over 250 ms after an animated bitmap change
			float progress = (System.currentTimeMillis() - fadeStartTime) / 250F;
			if (progress < 0.0F)
				progress = 0.0F;
			else if (progress > 1.0F) {
				fadeStartTime = 0L;
				progress = 1.0F;
			}
			paint.setAlpha(Math.round(255F * progress));
		}
		if (tint != 0) {
			if (tintFilter == null)
				tintFilter = new PorterDuffColorFilter(tint, PorterDuff.Mode.SRC_ATOP);
			paint.setColorFilter(tintFilter);
		}
		if (destination == null)
			canvas.drawBitmap(bitmap, srcRect, dstRect, paint);
		else
			canvas.drawBitmap(bitmap, srcRect, destination, paint);
		if (clip != null)
			canvas.restore();
	}

	public void setText(String s) {
		setTextWithInitial(s, null);
	}

	/**
	 * The initial is the first letter or digit of name, upper-cased, or its first character if it
	 * has none. A reload is scheduled only when there is text or an initial to render.
	 */
	public void setTextWithInitial(String text, String name) {
		bitmap = null;
		this.text = text;
		initial = null;
		if (name != null && name.length() > 0) {
			int i = 0;
			do {
				if (i >= name.length())
					break;
				if (Character.isLetterOrDigit(name.charAt(i))) {
					initial = Character.toUpperCase(name.charAt(i));
					break;
				}
				i++;
			} while (true);
			if (initial == null)
				initial = Character.toUpperCase(name.charAt(0));
		}
		// The URL is dropped so loadImage takes the text path.
		url = null;
		needsReload = text != null || initial != null;
	}

	/**
	 * Clearing text and initial makes loadImage use the URL. A null URL schedules no reload.
	 */
	public void setUrl(URL url) {
		bitmap = null;
		this.url = url;
		text = null;
		initial = null;
		needsReload = url != null;
	}

	public void setRelativeToHeight(boolean flag) {
		relativeToHeight = flag;
	}

	public void setMargins(float af[]) {
		margins = af;
	}

	/**
	 * Returns the same buffer on every call, overwritten each time.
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

	public void setBitmapAnimated(Bitmap bitmap) {
		setBitmap(bitmap);
		fadeStartTime = System.currentTimeMillis();
	}

	public void drawDefault(Canvas canvas) {
		drawInto(canvas, null, null);
	}

	public void setXUsesHeight(boolean flag) {
		xUsesHeight = flag;
	}

	public boolean isKeepAspect() {
		return keepAspect;
	}

	/**
	 * Acts only when a source exists and its image is not already pending. It releases the cached
	 * image and makes the next draw load it again.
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
	 * Reads bitmap dimensions when keepAspect is set, so it needs a bitmap; drawInto checks this
	 * before calling.
	 */
	public void layout(Canvas canvas) {
		float top = margins[0] * canvas.getHeight();
		float left = margins[1] * canvas.getHeight();
		float bottom = margins[2] * canvas.getHeight();
		float right = margins[3] * canvas.getHeight();
		float x;
		// alignY, not alignX, picks the starting x: 0 adds no margin, 2 adds both side margins,
		// and anything else adds the left margin.
		if (alignY == 0)
			x = 0.0F;
		else if (alignY == 2)
			x = left + right;
		else
			x = left;
		if (keepAspect) {
			// fit the bitmap into the box keeping its aspect ratio
			float bitmapWidth = bitmap.getWidth();
			float bitmapHeight = bitmap.getHeight();
			float box[] = computeSize(canvas);
			float boxWidth = box[0] - (left + right);
			float boxHeight = box[1] - (bottom + top);
			// For a 200x100 box and a 400x100 bitmap, the fitted height is 50, so the image fills
			// the width and sits 25 px down.
			float fittedHeight = (boxWidth / bitmapWidth) * bitmapHeight;
			float offsetTop;
			float width;
			float height;
			float offsetLeft;
			if (fittedHeight <= boxHeight) {
				offsetTop = (boxHeight - fittedHeight) / 2.0F;
				width = boxWidth;
				height = fittedHeight;
				offsetLeft = 0.0F;
			} else {
				// For a 100x200 bitmap in the same box, the fitted width is 50 and the centring
				// offset 75. alignX 0 sets it to 0, alignX 2 doubles it to 150, and any other
				// value keeps it centred.
				float fittedWidth = (boxHeight / bitmapHeight) * bitmapWidth;
				offsetLeft = (boxWidth - fittedWidth) / 2.0F;
				height = boxHeight;
				width = fittedWidth;
				offsetTop = 0.0F;
				if (alignX != 0) {
					if (alignX == 2)
						offsetLeft *= 2.0F;
				} else
					offsetLeft = 0.0F;
			}
			float base;
			if (xUsesHeight)
				base = canvas.getHeight();
			else
				base = canvas.getWidth();
			x += base * xFactor + offsetLeft;
			// offsetY shifts the item up in canvas-height units, and the top margin and vertical
			// centring offset are added after.
			float y = (yFactor - offsetY) * canvas.getHeight() + offsetTop + top;
			dstRect.set(x, y, x + width, y + height);
			return;
		} else {
			float base;
			if (xUsesHeight)
				base = canvas.getHeight();
			else
				base = canvas.getWidth();
			x += base * xFactor;
			float y = top + (yFactor - offsetY) * canvas.getHeight();
			float sizeBase;
			if (relativeToHeight)
				sizeBase = canvas.getHeight();
			else
				sizeBase = canvas.getWidth();
			// Stretch mode fills the margin-reduced box, ignoring the bitmap's aspect ratio.
			dstRect.set(x, y, sizeBase * sizeFactor + x - (left + right),
					canvas.getHeight() * heightFactor + y - (top + bottom));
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
	 * Returns one reused array of left, top, width and height, rounded to pixels.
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
	private boolean keepAspect = true;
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
	/**
	 * Set when a source is assigned or the item is unloaded, and cleared when a load is attempted
	 * or a bitmap arrives.
	 */
	private boolean needsReload = false;
	private boolean circleMask = false;
}
