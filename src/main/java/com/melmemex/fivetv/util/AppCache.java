package com.melmemex.fivetv.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;

import com.melmemex.fivetv.overlay.ImageItem;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Loads the images that ImageItems show: files, URLs, and letter tiles for items without an
 * image. Each item owns the bitmap it is given here, and releaseImage frees it.
 */
public class AppCache {

    private static final Set<Bitmap> loaded = Collections.newSetFromMap(new WeakHashMap<Bitmap, Boolean>());

    private static Bitmap decode(InputStream in) throws IOException {
        try {
            return BitmapFactory.decodeStream(in);
        } finally {
            in.close();
        }
    }

    private static Bitmap letterTile(char initial, int w, int h) {
        Bitmap bitmap = Bitmap.createBitmap(Math.max(w, 1), Math.max(h, 1), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // A hue per letter tells channels apart at a glance.
        canvas.drawColor(Color.HSVToColor(new float[] {(initial * 47) % 360, 0.5f, 0.55f}));
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);
        paint.setTextSize(bitmap.getHeight() * 0.6f);
        paint.setTextAlign(Paint.Align.CENTER);
        Paint.FontMetrics fm = paint.getFontMetrics();
        canvas.drawText(String.valueOf(initial), bitmap.getWidth() / 2f,
                (bitmap.getHeight() - fm.ascent - fm.descent) / 2f, paint);
        return bitmap;
    }

    private static Bitmap circle(Bitmap source) {
        int size = Math.min(source.getWidth(), source.getHeight());
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(source, (size - source.getWidth()) / 2f, (size - source.getHeight()) / 2f, paint);
        return bitmap;
    }

    private static boolean deliver(Bitmap bitmap, ImageItem item, boolean circle) {
        if (bitmap == null)
            return false;
        bitmap = circle ? circle(bitmap) : bitmap;
        synchronized (loaded) {
            loaded.add(bitmap);
        }
        item.setBitmap(bitmap);
        return true;
    }

    /**
     * path is a file path or a URL string. When it gives no image, a tile with the initial is
     * drawn instead, if there is one.
     */
    public static boolean loadTextImage(String path, ImageItem item, int w, int h, boolean circle,
                                        Character initial) {
        Bitmap bitmap = null;
        if (path != null) {
            try {
                bitmap = decode(new URL(path).openStream());
            } catch (MalformedURLException e) {
                bitmap = BitmapFactory.decodeFile(path);
            } catch (IOException ignored) {
            }
        }
        if (bitmap == null && initial != null)
            bitmap = letterTile(initial, w, h);
        return deliver(bitmap, item, circle);
    }

    public static boolean loadUrlImage(URL url, ImageItem item, int w, int h, boolean circle) {
        try {
            return deliver(decode(url.openStream()), item, circle);
        } catch (IOException e) {
            return false;
        }
    }

    public static void releaseImage(ImageItem item) {
        Bitmap bitmap = item.getBitmap();
        synchronized (loaded) {
            // Bitmaps handed to the item from elsewhere are shared, and stay.
            if (bitmap != null && loaded.remove(bitmap))
                bitmap.recycle();
        }
    }
}
