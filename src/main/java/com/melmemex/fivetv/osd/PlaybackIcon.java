/*
 * Shows a playback-state indicator selected by mode, inside an ImageItem. loadImage stores the
 * mode and timeout and starts the timer. drawDefault first checks that timer, and an expired timer
 * resets mode to 0 so nothing is drawn. Mode 1 cycles four frames, mode 2 shows the idle bitmap,
 * and modes 3 and 4 show play and pause. If no play or pause bitmap was loaded, modes 3 and 4 fall
 * back to a theme file and cache the bitmap that results.
 */
package com.melmemex.fivetv.osd;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.melmemex.fivetv.Theme;
import com.melmemex.fivetv.overlay.ImageItem;

public class PlaybackIcon extends ImageItem {
    private Bitmap frame1FF = null;
    private Bitmap frame2FF = null;
    private Bitmap frame3FF = null;
    private Bitmap frame4FF = null;
    private Bitmap idleBitmap = null;
    private Bitmap playIcon = null;
    private Bitmap pauseIcon = null;
    private int mode = 0;
    private int lastMode = 0;
    private int timeoutMs = 0;
    private long startTime = 0;

    public PlaybackIcon(float startX, float startY, float width, float height, boolean isFastForward) {
        super(startX, startY, width, height, true);
        setAlignX(2);
        setRelativeToHeight(false);
        this.frame1FF = Theme.getIcon(isFastForward ? 1101 : 2200);
        this.frame2FF = Theme.getIcon(isFastForward ? 1102 : 2201);
        this.frame3FF = Theme.getIcon(isFastForward ? 1103 : 2202);
        this.frame4FF = Theme.getIcon(isFastForward ? 1104 : 2203);
        this.idleBitmap = Theme.getIcon(1100);
        // When themeModel is 2, play and pause are left null, which makes drawDefault use the
        // theme files instead.
        if (Theme.themeModel != 2) {
            this.playIcon = Theme.getIcon(isFastForward ? 1105 : 2204);
            this.pauseIcon = Theme.getIcon(isFastForward ? 1106 : 2205);
            return;
        }
        this.pauseIcon = null;
        this.playIcon = null;
    }

    public void loadImage(int mode, int timeoutMs) {
        this.mode = mode;
        this.timeoutMs = timeoutMs;
        this.startTime = System.currentTimeMillis();
    }

    @Override
    public void drawDefault(Canvas canvas) {
        // An expired timeout stops drawing here, before lastMode is updated or anything is
        // rendered.
        if (!checkTimeout()) {
            return;
        }
        long t = System.currentTimeMillis();
        switch (this.mode) {
            case 0:
                // Mode 0 returns before super.drawDefault, so nothing is drawn at all.
                return;
            case 1:
                // Cycles through the four animation frames every two seconds
                int i = (int) (t % 2000);
                if (i < 500) {
                    setBitmap(this.frame1FF);
                } else if (i < 1000) {
                    setBitmap(this.frame2FF);
                } else if (i < 1500) {
                    setBitmap(this.frame3FF);
                } else if (i < 2000) {
                    setBitmap(this.frame4FF);
                }
                break;
            case 2:
                setBitmap(this.idleBitmap);
                break;
            case 3:
                // lastMode, updated at the end of this method, makes this branch run only on the
                // first draw after a mode change.
                if (this.mode != this.lastMode) {
                    if (this.playIcon == null) {
                        setText(Theme.toThemeUri("play.png"));
                        break;
                    }
                    setBitmap(this.playIcon);
                    break;
                } else if (this.playIcon == null) {
                    // On later draws in the same mode, the bitmap produced from the theme file is
                    // cached, so later switches back to this mode use setBitmap.
                    this.playIcon = getBitmap();
                    break;
                }
                break;
            case 4:
                if (this.mode != this.lastMode) {
                    if (this.pauseIcon == null) {
                        setText(Theme.toThemeUri("pause.png"));
                        break;
                    }
                    setBitmap(this.pauseIcon);
                    break;
                } else if (this.pauseIcon == null) {
                    this.pauseIcon = getBitmap();
                    break;
                }
                break;
        }
        this.lastMode = this.mode;
        super.drawDefault(canvas);
    }

    public int getMode() {
        return this.mode;
    }

    public boolean checkTimeout() {
        long t = System.currentTimeMillis();
        // A timeout of 0 never expires, and -1 expires at once. Otherwise the icon stays valid
        // while elapsed time is at most timeoutMs: with 3000 ms from a start at 10000, it is valid
        // at 13000 and invalid at 13001.
        if (this.timeoutMs == 0 || (this.timeoutMs != -1 && t - this.startTime <= ((long) this.timeoutMs))) {
            return true;
        }
        // Clearing mode keeps the icon hidden until loadImage is called again.
        this.mode = 0;
        return false;
    }
}
