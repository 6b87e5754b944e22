/*
 * Holds a value and a pinned flag, each with an optional timeout, for subclasses to draw. isActive
 * compares elapsed time since the last timed set against timeout. -1, the default, means inactive,
 * and 0 means active without limit. setTimeout leaves startTime unchanged.
 */
package com.melmemex.fivetv.osd;

import android.graphics.Canvas;

public abstract class TimedValue {
    protected int timeout = -1;
    protected float value = 0.0f;
    protected boolean pinned = false;
    protected long startTime = 0;

    public abstract void draw(Canvas canvas);

    public TimedValue(float value, boolean pinned) {
        this.value = value;
        this.pinned = pinned;
    }

    /**
     * Also clears pinned and restarts the timer.
     */
    public void setValueTimed(float value, int timeout) {
        this.value = value;
        this.timeout = timeout;
        this.startTime = System.currentTimeMillis();
        this.pinned = false;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public void setPinnedTimed(boolean pinned, int timeout) {
        this.pinned = pinned;
        this.timeout = timeout;
        this.startTime = System.currentTimeMillis();
    }

    public boolean isActive() {
        long t = System.currentTimeMillis();
        // With timeout 2000, the value becomes inactive once exactly 2000 ms have passed.
        if (this.timeout == -1 || (this.timeout != 0 && t - this.startTime >= ((long) this.timeout))) {
            return false;
        }
        return true;
    }
}
