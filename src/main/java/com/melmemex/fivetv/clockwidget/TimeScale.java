/*
 * Draws time labels every 30 minutes across a two-hour window that starts half an hour before the
 * current time plus an adjustable offset, on top of the base class drawing. The labels are created
 * once and refilled with text and positions on each draw; onMiss releases them.
 */
package com.melmemex.fivetv.clockwidget;

import android.graphics.Canvas;
import android.graphics.RectF;

import com.melmemex.fivetv.OverlayView;
import com.melmemex.fivetv.Theme;
import com.melmemex.fivetv.overlay.TextLabel;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class TimeScale extends TimedBadgeWrapper {

    private static final String patternH24 = "HH:mm";

    private static final String patternH12 = "hh:mm a";

    private static final long INTERVAL = 1000 * 60 * 30;

    private static final long WINDOW = 1000 * 60 * 60 * 2;

    /**
     * Four intervals span the window and the grid is rounded down to a half hour, so 4 + 2 labels
     * cover it.
     */
    private TextLabel[] timeViews = new TextLabel[(int)(WINDOW/INTERVAL + 2)];

    private SimpleDateFormat formatter = null;

    private int offsetMillis = 0;

    public TimeScale() {
        super(false);
        if (OverlayView.useTwentyFourHour)
            formatter = new SimpleDateFormat(patternH24, Locale.US);
        else {
            DateFormatSymbols symbols = new DateFormatSymbols(Locale.getDefault());
            // The 12-hour formatter keeps Locale.US formatting but uses lower-case am/pm symbols.
            symbols.setAmPmStrings(new String[] {"am", "pm"});
            formatter = new SimpleDateFormat(patternH12, Locale.US);
            formatter.setDateFormatSymbols(symbols);
        }
        createSegments();
    }

    private void createSegments()
    {
        for (int i = 0; i < timeViews.length; i++)
            timeViews[i] = new TextLabel();
    }

    @Override
    public int draw(Canvas canvas, RectF box) {
        // The scale's bar goes under the times, not over them.
        final int result = super.draw(canvas, box);

        final float textSize = canvas.getHeight() * 0.015f;
        final float paddingTop = canvas.getHeight() * 0.003f;
        final float paddingRight = textSize * 2;

        // start of the visible window
        long currentTime = System.currentTimeMillis() + (long)offsetMillis - WINDOW/4;

        // start time of grid
        long gridStartTime = currentTime - (currentTime % INTERVAL);

        Date genDate = new Date();

        for (TextLabel timeView : timeViews) {
            // Example: at 10:10 with no offset the window starts at 09:40 and the grid at 09:30,
            // so the labels read 09:30 to 12:00; the first sits 10/120 of scaleW before originX,
            // moved left by 0.06 to centre its 0.12-wide box.
            genDate.setTime(gridStartTime);
            timeView.setText(formatter.format(genDate), Theme.windowTitle);
            timeView.setGravity(1);

            if (OverlayView.rtlLayout) {
                timeView.setBounds(originX + scaleW - (scaleW * (gridStartTime - currentTime) / (float)WINDOW) - 0.06f,
                        originY, 0.12f, scaleH);
            } else {
                timeView.setBounds(originX + (scaleW * (gridStartTime - currentTime) / (float) WINDOW) - 0.06f,
                        originY, 0.12f, scaleH);
            }

            timeView.setPadding(textSize - paddingTop, textSize, -paddingRight, -paddingRight);
            timeView.draw(canvas, getBounds());

            gridStartTime += INTERVAL;

        }

        return result;
    }

    @Override
    public void onMiss() {
        super.onMiss();
        for (TextLabel timeView : timeViews) timeView.release();
    }

    /**
     * Offset in milliseconds, added to the current time on the next draw.
     */
    public void setOffset(int offset) {this.offsetMillis = offset;}
}
