/*
 * Runs a timed image with a progress bar: it fades in, holds, then fades out. start() arms the
 * timeline, and the first drawDefault after it stamps startTime. Each phase clears its duration
 * field when it ends, which moves the timeline to the next phase. Without enableLoop, the hold
 * timer restarts each holdTime and the image stays at full alpha. Once the fade-out ends, finished
 * is set. drawBar then uses the top-of-screen layout from OverlayView, and it draws only while
 * forced is set.
 */
package com.melmemex.fivetv.osd;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import com.melmemex.fivetv.OverlayView;
import com.melmemex.fivetv.Theme;
import com.melmemex.fivetv.overlay.GraphicsUtil;
import com.melmemex.fivetv.overlay.ImageItem;

public class ProgressBar extends ImageItem {
    /**
     * 0 together with a false startPending means the timeline has not started.
     */
    private long startTime = 0;
    private int fadeInTime = 0;
    private int fadeOutTime = 0;
    private int holdTime = 0;
    private boolean finished = false;
    private boolean startPending = false;
    private boolean started = false;
    private boolean looping = false;
    private boolean stopped = false;
    private boolean forced = false;
    private float progress = 0.0f;
    private RectF barRect = new RectF();
    private Paint barPaint = new Paint();

    public ProgressBar(float startX, float startY, float width, float height, boolean relative) {
        super(startX, startY, width, height, relative);
        setRelativeToHeight(false);
    }

    public void setDurations(int fadeInTime, int holdTime, int fadeOutTime) {
        this.fadeInTime = fadeInTime;
        this.holdTime = holdTime;
        this.fadeOutTime = fadeOutTime;
    }

    public void drawBar(Canvas canvas, float alpha) {
        float barLeft;
        float barTop;
        float barWidth;
        float barBottom;
        // After the timeline finishes, the bar is drawn only when setForced(true) has been called.
        if (this.finished && !this.forced) {
            return;
        }
        this.barPaint.setAntiAlias(true);
        RectF rectDst = getDstRect();
        // Before finishing, the bar is placed inside the image's rectangle. With a theme width w,
        // it starts at (1 - w) / 2 of the image width, so it is centred. Without a theme width, it
        // starts at 0.25 and spans 0.5: on an 800 px image that is left + 200 and 400 px wide.
        if (!this.finished) {
            // Splash layout: theme ratios of the image, with defaults when unset
            float startXRatio;
            if (Theme.splashProgressBarWidth > 0.0f) {
                startXRatio = (1.0f - Theme.splashProgressBarWidth) / 2.0f;
            } else {
                startXRatio = 0.25f;
            }
            barLeft = rectDst.left + (rectDst.width() * startXRatio);
            float yRatio;
            if (Theme.splashProgressBarY > 0.0f) {
                yRatio = Theme.splashProgressBarY;
            } else {
                yRatio = 0.75f;
            }
            barTop = rectDst.top + (rectDst.height() * yRatio);
            if (Theme.splashProgressBarWidth > 0.0f) {
                barWidth = Theme.splashProgressBarWidth;
            } else {
                barWidth = 0.5f;
            }
            barWidth *= rectDst.width();
            float heightRatio;
            if (Theme.splashProgressBarHeight > 0.0f) {
                heightRatio = Theme.splashProgressBarHeight;
            } else {
                heightRatio = 0.025f;
            }
            barBottom = (rectDst.height() * heightRatio) + barTop;
            // A background colour of 0 means no track is drawn under the splash bar.
            if (Theme.splashProgressBarBackground != 0) {
                this.barRect.set(barLeft, barTop, barLeft + barWidth, barBottom);
                GraphicsUtil.applyColorAlpha(Theme.splashProgressBarBackground, alpha, this.barPaint);
                this.barPaint.setStyle(Paint.Style.FILL);
                canvas.drawRect(this.barRect, this.barPaint);
            }
        } else if (OverlayView.rtlLayout) {
            // In the finished layout the bar is 0.006 of the canvas height tall, and its top sits
            // at topMargin + 0.007 of the height. RTL and LTR differ only in the left edge: LTR
            // moves it further right by unitHeight times the canvas height.
            barLeft = (((float) canvas.getWidth()) * OverlayView.leftMargin) + (((float) canvas.getHeight()) * 0.01f);
            barTop = (OverlayView.topMargin + 0.012999999f - 0.006f) * ((float) canvas.getHeight());
            barWidth = (((float) canvas.getWidth()) * OverlayView.infoBarWidth) - (((float) canvas.getHeight()) * (OverlayView.unitHeight + 0.025999999f));
            barBottom = barTop + ((float) canvas.getHeight()) * 0.006f;
            this.barRect.set(barLeft, barTop, barLeft + barWidth, barBottom);
            GraphicsUtil.applyColorAlpha(Theme.splashProgressBarBackgroundFinished, alpha, this.barPaint);
            this.barPaint.setStyle(Paint.Style.FILL);
            canvas.drawRect(this.barRect, this.barPaint);
        } else {
            barLeft = (((float) canvas.getWidth()) * OverlayView.leftMargin) + (((float) canvas.getHeight()) * (OverlayView.unitHeight + 0.01f));
            barTop = (OverlayView.topMargin + 0.012999999f - 0.006f) * ((float) canvas.getHeight());
            barWidth = (((float) canvas.getWidth()) * OverlayView.infoBarWidth) - (((float) canvas.getHeight()) * (OverlayView.unitHeight + 0.025999999f));
            barBottom = barTop + ((float) canvas.getHeight()) * 0.006f;
            this.barRect.set(barLeft, barTop, barLeft + barWidth, barBottom);
            GraphicsUtil.applyColorAlpha(Theme.splashProgressBarBackgroundFinished, alpha, this.barPaint);
            this.barPaint.setStyle(Paint.Style.FILL);
            canvas.drawRect(this.barRect, this.barPaint);
        }
        // The fill covers progress / 100 of the width: a 400 px bar at 25 progress fills 100 px.
        // The outline drawn after it always spans the full width.
        this.barRect.set(barLeft, barTop, ((this.progress / 100.0f) * barWidth) + barLeft, barBottom);
        GraphicsUtil.applyColorAlpha(this.finished ? Theme.splashProgressBarForegroundFinished : Theme.splashProgressBarForeground, alpha, this.barPaint);
        this.barPaint.setStyle(Paint.Style.FILL);
        canvas.drawRect(this.barRect, this.barPaint);
        this.barRect.set(barLeft, barTop, barWidth + barLeft, barBottom);
        GraphicsUtil.applyColorAlpha(Theme.splashProgressBarStroke, alpha, this.barPaint);
        this.barPaint.setStyle(Paint.Style.STROKE);
        canvas.drawRect(this.barRect, this.barPaint);
    }

    @Override
    public void drawDefault(Canvas canvas) {
        float alpha = 1.0f;
        if (this.finished) {
            return;
        }
        // Nothing is drawn after unload() or before start().
        if (this.stopped || (this.startTime == 0 && !this.startPending)) {
            return;
        }
        if (this.startPending) {
            this.startPending = false;
            this.startTime = System.currentTimeMillis();
        }
        long t = System.currentTimeMillis();
        if (this.fadeInTime != 0) {
            // Alpha rises linearly: 250 ms into a 500 ms fade-in gives 0.5. When the fade-in
            // completes, fadeInTime is cleared and the timer is restarted, so the hold is measured
            // from the end of the fade-in.
            alpha = ((float) (t - this.startTime)) / ((float) this.fadeInTime);
            if (alpha > 1.0f) {
                alpha = 1.0f;
                this.fadeInTime = 0;
                this.startTime = System.currentTimeMillis();
            }
        } else if (this.holdTime == 0) {
            if (this.fadeOutTime == 0) {
                // With both hold and fade-out done, the item becomes finished and drawDefault
                // stops drawing it from then on.
                this.startTime = 0;
                this.finished = true;
                return;
            }
            alpha = 1.0f - (((float) (t - this.startTime)) / ((float) this.fadeOutTime));
            if (alpha < 0.0f) {
                // Clearing fadeOutTime makes the next draw reach the finished branch above.
                this.fadeOutTime = 0;
                alpha = 0.0f;
            }
        } else if (((float) (t - this.startTime)) / ((float) this.holdTime) > 1.0f) {
            if (this.looping) {
                // Looping clears the hold after its first expiry, which lets the fade-out begin on
                // the next draw.
                this.holdTime = 0;
            }
            this.startTime = System.currentTimeMillis();
        }
        setScale(alpha);
        super.drawDefault(canvas);
        drawBar(canvas, alpha);
    }

    @Override
    public void unload() {
        super.unload();
        this.stopped = true;
    }

    public void setProgress(float progress) {
        // Clamped to 0..100, so -5 becomes 0 and 150 becomes 100.
        if (progress < 0.0f) {
            progress = 0.0f;
        }
        if (progress > 100.0f) {
            progress = 100.0f;
        }
        this.progress = progress;
    }

    public void setForced(boolean forced) {
        this.forced = forced;
    }

    public void start() {
        // Only the first call has any effect; a finished or stopped bar cannot be started again.
        if (this.started) {
            return;
        }
        this.startPending = true;
        this.started = true;
    }

    public void enableLoop() {
        this.looping = true;
    }

    public boolean isFinished() {
        return this.finished;
    }

    public boolean isStopped() {
        return this.stopped;
    }

    public boolean isActive() {
        // Returns false only when the bar is stopped and finished and not forced.
        return !this.stopped || !this.finished || this.forced;
    }
}
