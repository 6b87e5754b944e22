package com.melmemex.fivetv.overlay;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;

import com.melmemex.fivetv.Theme;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Random;

/**
 * A class to display a light snowfall over an area of the screen. The
 * Theme.getSnowflake() image is used as the snowflake texture.
 *
 * Only 5 different rotations of the snowflake are used, instead of rotating
 * it for each flake.
 *
 */
public class Snowfall {
    // rectangle coordinates, in percentages (0.0 to 1.0)
    private float areaX = 0, areaY = 0, areaWidth = 0, areaHeight = 0;

    /**
     * Five prerotated copies; these stay null when the theme has no snowflake image.
     */
    private Bitmap[] flakeBitmaps = new Bitmap[5];

    private RectF dest = new RectF();
    private RectF clip = new RectF();

    private long startTime = 0;

    // the number of snowflakes to animate at once.
    private Flake[] flakes = new Flake[40];

    private Random random = new Random();
    private Paint paint = new Paint();

    public Snowfall(float x, float y, float width, float height) {
        this.areaX = x;
        this.areaY = y;
        this.areaWidth = width;
        this.areaHeight = height;

        // This will initialize a bunch of defaults
        for (int i = 0; i < this.flakes.length; i++) {
            this.flakes[i] = new Flake();
        }

        Bitmap flake = Theme.getSnowflake();
        if (flake != null) {
            Matrix matrix = new Matrix();
            for (int i = 0; i < flakeBitmaps.length; i++) {
                matrix.reset();
                // Each copy gets a random rotation once, so no per-flake rotation is done while
                // drawing.
                matrix.postRotate(random.nextInt(360));
                flakeBitmaps[i] = Bitmap.createBitmap(flake, 0, 0, flake.getWidth(), flake.getHeight(), matrix, true);
            }
        }
    }

    /**
     * According to the system date, are we in the holiday season?
     *
     * Returns true from December 25th to January 7th, if a snowflake image
     * is available.
     */
    public static boolean isHolidaySeason() {
        Calendar cal = GregorianCalendar.getInstance();
        int year = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH);
        int day = cal.get(Calendar.DAY_OF_MONTH);


        if (year >= 2016
                && ((month == Calendar.DECEMBER && day >= 25) || (month == Calendar.JANUARY && day <= 7))
                ) {
            return Theme.getSnowflake() != null;
        }

        return false;
    }

    public void draw(Canvas canvas, float alpha) {
        // Always false for this fixed-size array; the draw still runs when bitmaps are null, so
        // callers should gate on isHolidaySeason.
        if (flakeBitmaps.length < 5) return;
        // The save/restore pair undoes the clip below.
        canvas.save();
        paint.setFlags(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

        float pixelSize = canvas.getHeight() * 0.025f;

        // startTime of 0 means not started and -1 means the fade-in has finished.
        if (startTime == 0) startTime = System.currentTimeMillis();
        if (startTime > 0) {
            // fade in over the first four seconds
            long now = System.currentTimeMillis();
            long maxTime = now - startTime;
            if (maxTime > 4000) {
                startTime = -1;
            } else {
                // Scales alpha linearly, e.g. 1 s into the fade gives 0.25.
                alpha *= ((now - startTime) / 4000.0f);
            }
        }

        // calculate area rect
        float x = canvas.getWidth() * this.areaX;
        float y = canvas.getHeight() * this.areaY;
        clip.set(x, y, x + canvas.getWidth() * areaWidth,
                y + canvas.getHeight() * areaHeight);
        canvas.clipRect(clip);

        for (Flake flake : this.flakes) {
            flake.update();

            // don't draw invisible ones
            if (flake.x < 0) continue;
            if (flake.x > 1) continue;
            if (flake.y < 0) continue;
            if (flake.y > 1.0f) continue;
            

            x = canvas.getWidth() * (this.areaX + (flake.x * this.areaWidth));
            y = canvas.getHeight() * (this.areaY + (flake.y * this.areaHeight));

            // fade out at bottom of screen
            float fadeMultiplier = 1.0f - flake.y + 0.35f;
            if (fadeMultiplier > 1.0f) fadeMultiplier = 1.0f;

            paint.setAlpha(Math.round(flake.alpha * alpha * fadeMultiplier * 255));

            float size = flake.size * pixelSize;
            
            
            dest.set(x, y, x + size, y + size);
            canvas.drawBitmap(flakeBitmaps[flake.bitmapIndex], null, dest, paint);
        }

        canvas.restore();
    }

    private class Flake {
        // position in the area, percentages
        float x = -1; float y = -1;
        // speed, in percentage of the area per millisecond
        float fallSpeed = 0, driftSpeed = 0;
        // the time remaining drifting in the current direction, in milliseconds
        int remainingMs = 0;
        // opacity and size of this snowflake; faster flakes are larger and more opaque
        float alpha = 1.0f;
        float size = 1.0f;
        int bitmapIndex = 0; // the bitmap:rotation combination to use for this flake
        long lastUpdate = 0;

        public Flake() {
            reset(false, true);
        }

        private void reset(boolean driftDirectionChangeOnly, boolean randomY) {
            // Drift lies in [0.000004, 0.00004) per ms, scaled by the previous alpha; on first
            // construction that alpha is still 1.
            driftSpeed = random.nextFloat() * 3.5999998e-05f + 0.000004f;
            driftSpeed = driftSpeed * alpha; // smaller (further away) flakes drift less
            remainingMs = random.nextInt(2900) + 100;
            // faster drifting flakes change direction sooner
            if (driftSpeed != 0) remainingMs = (int)(remainingMs / (driftSpeed / 0.000004f));
            if (remainingMs < 100) remainingMs = 100;

            // 50-50 chance for drift possibilities
            if (random.nextBoolean()) this.driftSpeed = -this.driftSpeed;

            if (driftDirectionChangeOnly) return;

            this.fallSpeed = random.nextFloat() * 0.00036f + 0.00004f;

            // smaller flakes fall slower
            float bias = ((this.fallSpeed - 0.00004f) / 0.00036f);
            this.alpha = 0.35f + bias * 0.65f;
            if (this.alpha > 1.0f) this.alpha = 1.0f;
            this.size = 0.75f + bias * 0.25f;
            if (this.size > 1.0f) this.size = 1.0f;
            this.x = random.nextFloat();
            // Only the initial spawn or a long pause scatters flakes vertically; otherwise they
            // restart at the top.
            this.y = randomY ? random.nextFloat() : 0;
            this.bitmapIndex = random.nextInt(5);
        }

        /**
         * Moves the flake by the time elapsed since the last update, and
         * respawns it or changes its drift direction when needed.
         */
        void update() {
            long time = System.currentTimeMillis();
            // The first call only records the time, so a flake does not jump by the time since the
            // epoch.
            if (lastUpdate == 0) {
                lastUpdate = time;
                return;
            }
            long delta = time - lastUpdate;
            this.x += (this.driftSpeed * delta);
            this.y += (this.fallSpeed * delta);

            // reset's the flake to the top of the screen
            if (this.y > 1.0f) {
                // Compared before lastUpdate is updated, so this is the frame delta; a gap over 1
                // s restarts the flake at a random height.
                boolean longGap = time - lastUpdate > 1000;
                reset(false, longGap);
            } else {
                // update how much time remaining we are drifting this way
                if (delta > remainingMs) {
                    reset(true, false);
                } else {
                    remainingMs -= delta;
                }
            }
            lastUpdate = time;
        }
    }
}
