/*
 * Lays out an info bar in the bottom barRatio fraction of the screen. It fills the fractional
 * layout fields and badge bitmaps that OsdView draws from, then overrides its per-frame hooks to
 * place the source, title, next-item and clock labels, the playback icon and the badge images.
 * Each hook has a right-to-left branch, chosen by OverlayView.rtlLayout, that mirrors the
 * left-to-right placement. The clock width that drawBackground stores in offsetY is read by
 * drawBar as label padding, so drawBar uses whatever the latest drawBackground call left there.
 */
package com.melmemex.fivetv.g.infobar;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;

import com.melmemex.fivetv.OverlayView;
import com.melmemex.fivetv.Theme;
import com.melmemex.fivetv.osd.OsdView;
import com.melmemex.fivetv.osd.PlaybackIcon;
import com.melmemex.fivetv.overlay.Dimension;
import com.melmemex.fivetv.overlay.ImageItem;
import com.melmemex.fivetv.overlay.TextLabel;
import com.melmemex.fivetv.overlay.widget.ActionRenderer;
import com.melmemex.fivetv.player.PlayerController;

import java.util.Date;

public class InfoBarRenderer extends OsdView {

    /**
     * Static, so each construction replaces the value seen by every instance; it is subtracted at
     * the far edge in several bound computations below.
     */
    private static Dimension axisDimension;
    /**
     * Start of the whole second, in epoch milliseconds, when the clock text was last refreshed; 0
     * forces a refresh on the next drawBackground call.
     */
    private long lastClockTime = 0;

    public InfoBarRenderer(PlayerController pc) {
        super(pc);
        marginLeft = 0f;
        marginTop = 1 - barRatio;
        barWidthRatio = 1f;
        axisDimension = new Dimension(0.01f, 3);
        titleLayer = new Dimension(0.01f, 3);
        boxX = 0f;
        boxY = 1.0f - barRatio;
        unitSize = barRatio;
        stateLayer = new Dimension(0.01f, 3);
        stateTop = 0.855f;
        stateY = 0.045f;
        stateRight = 0.70f;
        contentTop = 0.95f;
        contentRight = 0.91f;
        contentBottom = 0.04f;
        progressLayer = new Dimension(contentBottom, 3);
        trackLayer = new Dimension(0.01f, 3);
        iconGap = 0.90f;
        iconWidth = 0.05f;
        gapT = 0.95f;
        panelLeft = 0f;
        panelTop = 1 - barRatio;
        panelHeight = 0.06375f;
        panelRight = 1.0f;
        progressValue = 0.045f;
        panelRtlX = 0f;
        timeLayer = new Dimension(0.01f, 3);
        textY = 0.95f;
        textHeight = 0.045f;
        textWidth = 0.1f;
        leftGap = 0.95f;
        rightGap = 0.045f;
        epgLayer = new Dimension(0.01f, 3);
        topGap = 0.95f;
        bottomGap = 0.045f;
        leftInset = 0.12f;
        // Badge row top: the bar top pushed down by the gap between panelHeight and progressValue, 0.01875
        // with these values.
        rightInset = 1 - barRatio + (panelHeight - progressValue);
        badgeHeight = 0.04f;
        badgeWidth = 0.08f;
        badgeGap = 0.01f;
        infoLayer = new Dimension(0.01f, 3);
        spanX = 0.90f;
        spanY = 0.05f;
        spanWidth = 0.93f;
        // With density 2 this gives (3 + 40) / 100 = 0.43, so slideInOffset is 0.57 and
        // panelOffset below is (3 + 25) / 100 = 0.28.
        slideOutRange = (OverlayView.density * 1.5f + 40.0f) / 100.0f;
        slideInOffset = 1 - slideOutRange;
        panelOffset = (OverlayView.density * 1.5f + 25.0f) / 100.0f;
        panelWidth = 0.975f - barRatio - panelOffset;
        hdBitmap = Theme.decodeThemeBitmap("infobar_hw.png");
        bitmapUhd = Theme.decodeThemeBitmap("infobar_uhd.png");
        bitmapFullHd = Theme.decodeThemeBitmap("infobar_1080.png");
        bitmapHd = Theme.decodeThemeBitmap("infobar_720.png");
        defaultBitmap = Theme.decodeThemeBitmap("infobar_hd.png");
        bitmapSd = Theme.decodeThemeBitmap("infobar_sd.png");
        audioBitmap = Theme.decodeThemeBitmap("infobar_audio_tracks.png");
        subtitleBitmap = Theme.decodeThemeBitmap("infobar_subtitles.png");
        initLayers();
        logoView.setMargins(new float[]{0f, 0f, 0f, 0f});
    }

    @Override
    protected float drawBadge(Canvas canvas, ImageItem layer, float offset) {
        // The badge is scaled by the bar's current animationFactor before its rectangle is laid
        // out.
        layer.setScale(animationFactor);
        layer.layout(canvas);
        RectF dst = layer.getDstRect();
        // The laid-out rectangle is shifted sideways. In RTL it moves right by the progress bar's
        // left width, a gap of badgeGap times canvas height and the caller's offset; in LTR it
        // moves left by the right width plus the same gap and offset. A progress bar that is not
        // an ActionRenderer adds zero width.
        if (OverlayView.rtlLayout) {
            float lw = 0;
            if (progressBar instanceof ActionRenderer) {
                lw = ((ActionRenderer) progressBar).getLeftWidth();
            }
            dst.set(dst.left + (canvas.getHeight() * badgeGap + lw + offset),
                    dst.top,
                    dst.right + (lw + canvas.getHeight() * badgeGap + offset),
                    dst.bottom);
        } else {
            float rw = 0;
            if (progressBar instanceof ActionRenderer) {
                rw = ((ActionRenderer) progressBar).getRightWidth();
            }
            dst.set(dst.left - (canvas.getHeight() * badgeGap + rw + offset),
                    dst.top,
                    dst.right - (rw + canvas.getHeight() * badgeGap + offset),
                    dst.bottom);
        }
        // The returned value is the badge width plus 0.4% of canvas height; on a 1080 px canvas a
        // badge 86.4 px wide returns 86.4 + 4.32 = 90.72.
        float newOffset = dst.width() + canvas.getHeight() * 0.4f / 100.0f;

        layer.drawInto(canvas, null, dst);
        return newOffset;
    }

    /**
     * On first use the layer is built at height rightInset. In RTL it is anchored at panelRtlX
     * with alignX 0; otherwise it ends at panelRight with alignX 2. An existing layer gets the new
     * bitmap only when wasRel is true; otherwise it is returned unchanged.
     */
    @Override
    protected ImageItem createBadgeLayer(ImageItem layer, Bitmap bitmap, boolean wasRel) {
        if (layer == null) {
            if (OverlayView.rtlLayout) {
                layer = new ImageItem(panelRtlX, rightInset,
                        badgeWidth, badgeHeight, true);
                layer.setAlignX(0);
            } else {
                layer = new ImageItem(panelRight - badgeWidth, rightInset,
                        badgeWidth, badgeHeight, true);
                layer.setAlignX(2);
            }
            layer.setMargins(new float[]{0.004f, 0.002f, 0f, 0.002f});
            layer.setRelativeToHeight(false);
        } else if (!wasRel) {
            return layer;
        }
        layer.setBitmap(bitmap);
        return layer;
    }

    /**
     * In RTL the source label starts after the title, progress and axis widths, and its width
     * leaves room for a unitSize * scale block. In LTR it starts at the info width, gives up the
     * progress width and two axis gaps, and its text is shifted by newOffset through opposite left
     * and right padding.
     */
    @Override
    protected void drawLayers(Canvas canvas, float newOffset) {
        if (OverlayView.rtlLayout) {
            float startX = titleLayer.resolve(canvas) + progressLayer.resolve(canvas) + axisDimension.resolve(canvas);
            sourceLabel.setBounds(startX, spanX,
                    1 - startX - unitSize * scale - axisDimension.resolve(canvas),
                    spanY);
        } else {
            sourceLabel.setBounds(infoLayer.resolve(canvas), spanX,
                    1 - infoLayer.resolve(canvas) - progressLayer.resolve(canvas)
                            - axisDimension.resolve(canvas) * 2,
                    spanY);
            sourceLabel.setPadding(newOffset, 0, -newOffset, 0);
        }
    }

    /**
     * The next-item label sits on the leftGap row with height rightGap. Its padding comes from pos
     * + width and the clock width offsetY: in LTR the left padding is pos + width and the right
     * padding subtracts offsetY as well.
     */
    @Override
    protected void drawBar(Canvas canvas, float pos, float d, float width) {
        if (OverlayView.rtlLayout) {
            nextLabel.setBounds(titleLayer.resolve(canvas)
                            + epgLayer.resolve(canvas),
                    leftGap,
                    1 - titleLayer.resolve(canvas)
                            - epgLayer.resolve(canvas)
                            - timeLayer.resolve(canvas),
                    rightGap);
            nextLabel.setPadding(offsetY, 0, -(pos + width + offsetY), 0);
        } else {
            nextLabel.setBounds(timeLayer.resolve(canvas),
                    leftGap,
                    1 - epgLayer.resolve(canvas)
                            - timeLayer.resolve(canvas)
                            - axisDimension.resolve(canvas),
                    rightGap);
            nextLabel.setPadding(pos + width, 0, -(offsetY + pos + width), 0);
        }
    }

    @Override
    protected void drawBackground(Canvas canvas) {
        // The refresh test also fires when the clock moves backwards, so a wall-clock change
        // cannot hold the old text until the stored second comes round again.
        long currentTime = System.currentTimeMillis();
        // refresh the clock text at most once per second
        if (lastClockTime == 0 || currentTime < lastClockTime || currentTime - lastClockTime > 1000) {
            // Rounded down to the whole second: at 12345678 ms this stores 12345000, so the next
            // refresh comes just after 12346000.
            lastClockTime = currentTime / 1000 * 1000;
            String s = longTimeFormat.format(new Date(currentTime));
            if (extraLabel == null) {
                extraLabel = new TextLabel(s, Theme.infoBarNowDate);
                extraLabel.setGravity(OverlayView.rtlLayout ? 0 : 2);
            }
            extraLabel.setText(s, Theme.infoBarNowDate);
        }
        if (OverlayView.rtlLayout) {
            extraLabel.setBounds(titleLayer.resolve(canvas),
                    topGap,
                    leftInset,
                    bottomGap);
        } else {
            // In LTR the clock box ends one axis gap short of panelRight; its width is leftInset
            // in both directions.
            extraLabel.setBounds(panelRight - leftInset - axisDimension.resolve(canvas),
                    topGap,
                    leftInset,
                    bottomGap);
        }
        extraLabel.setAlpha(animationFactor);
        offsetY = extraLabel.draw(canvas);
    }

    /**
     * Mirrors drawLayers for the title label on the iconGap row with height iconWidth, but in LTR
     * it starts at trackLayer instead of infoLayer.
     */
    @Override
    protected void drawContent(Canvas canvas, float newOffset) {
        if (OverlayView.rtlLayout) {
            float startX = titleLayer.resolve(canvas) + progressLayer.resolve(canvas) + axisDimension.resolve(canvas);
            titleLabel.setBounds(startX, iconGap,
                    1 - startX - unitSize * scale - axisDimension.resolve(canvas),
                    iconWidth);
        } else {
            titleLabel.setBounds(trackLayer.resolve(canvas), iconGap,
                    1 - trackLayer.resolve(canvas) - progressLayer.resolve(canvas)
                            - axisDimension.resolve(canvas) * 2,
                    iconWidth);
            titleLabel.setPadding(newOffset, 0, -newOffset, 0);
        }
    }

    @Override
    protected void drawInfo(Canvas canvas) {
        float startX;
        // The icon is created, and its image loaded with mode and timeout, only once. Its factors
        // start at zero because the real position is set on every frame below.
        if (playbackIcon == null) {
            if (OverlayView.rtlLayout) {
                playbackIcon = new PlaybackIcon(0f, 0f,
                        0f, 0f, false);
                playbackIcon.setAlignX(0);
            } else {
                playbackIcon = new PlaybackIcon(0f, 0f,
                        0f, 0f, false);
            }
            playbackIcon.loadImage(mode, timeout);
        }
        if (OverlayView.rtlLayout) {
            startX = titleLayer.resolve(canvas);
            playbackIcon.setFactors(startX
                    , contentRight, contentBottom * scale, contentBottom);
        } else {
            // In LTR the left edge is 1 - contentBottom * scale - axis, so the right edge sits one
            // axis gap from the screen edge; RTL puts the left edge at the title width.
            playbackIcon.setFactors(1 - contentBottom * scale - axisDimension.resolve(canvas)
                    , contentRight, contentBottom * scale, contentBottom);
        }
        playbackIcon.setScale(animationFactor);
        playbackIcon.drawDefault(canvas);
    }

}
