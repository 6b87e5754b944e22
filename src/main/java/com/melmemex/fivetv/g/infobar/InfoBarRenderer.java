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

/**
 * Bottom-anchored info bar. The constructor sets the layout factors the shared OSD drawing reads,
 * as fractions of the canvas, then loads the theme badges before building the layers.
 */
public class InfoBarRenderer extends OsdView {

    private static Dimension axisDimension;
    private long lastClockTime = 0;

    public InfoBarRenderer(PlayerController pc) {
        super(pc);
        marginLeft = 0f;
        // The bar sits flush with the bottom edge: its top is one bar height above the canvas
        // bottom.
        marginTop = 1 - barRatio;
        barWidthRatio = 1f;
        axisDimension = new Dimension(0.01f, 3);
        totalDimension = new Dimension(0.01f, 3);
        offsetX = 0f;
        shift = 1.0f - barRatio;
        ratio = barRatio;
        progressFontDimension = new Dimension(0.01f, 3);
        maxTextRatio = 0.855f;
        textOriginY = 0.045f;
        textMinRatio = 0.70f;
        textRatio = 0.95f;
        playerY = 0.91f;
        recorderRatio = 0.04f;
        fillwidthDimension = new Dimension(recorderRatio, 3);
        volumeDimension = new Dimension(0.01f, 3);
        barY = 0.90f;
        outerHeight = 0.05f;
        stateScale = 0.95f;
        imgHeight = 0f;
        complementRatio = 1 - barRatio;
        sideRatio = 0.06375f;
        overlayWidth = 1.0f;
        factor = 0.045f;
        progressOriginX = 0f;
        progressDimension = new Dimension(0.01f, 3);
        outerWidth = 0.95f;
        optionY = 0.045f;
        infoX = 0.1f;
        progressOriginY = 0.95f;
        progressMinRatio = 0.045f;
        titleDimension = new Dimension(0.01f, 3);
        outerY = 0.95f;
        progressRatio = 0.045f;
        progressMaxRatio = 0.12f;
        // Badge row top: the bar top pushed down by the gap between sideRatio and factor, 0.01875
        // with these values.
        layoutRatio = 1 - barRatio + (sideRatio - factor);
        badgeHeight = 0.04f;
        badgeWidth = 0.08f;
        imageMinRatio = 0.01f;
        infoDimension = new Dimension(0.01f, 3);
        infoY = 0.90f;
        infoHeight = 0.05f;
        maxInfoRatio = 0.93f;
        // Scales with density index: density 0 gives 0.40 and density 2 gives 0.43.
        leftMargin = (OverlayView.density * 1.5f + 40.0f) / 100.0f;
        scaleY = 1 - leftMargin;
        rightMargin = (OverlayView.density * 1.5f + 25.0f) / 100.0f;
        contentRatio = 0.975f - barRatio - rightMargin;
        hwLogo = Theme.decodeThemeBitmap("infobar_hw.png");
        uhdLogo = Theme.decodeThemeBitmap("infobar_uhd.png");
        logo1080 = Theme.decodeThemeBitmap("infobar_1080.png");
        logo720 = Theme.decodeThemeBitmap("infobar_720.png");
        hdLogo = Theme.decodeThemeBitmap("infobar_hd.png");
        sdLogo = Theme.decodeThemeBitmap("infobar_sd.png");
        audioLogo = Theme.decodeThemeBitmap("infobar_audio_tracks.png");
        subtitleLogo = Theme.decodeThemeBitmap("infobar_subtitles.png");
        // initLayers runs after every factor and bitmap above is set, so the layers are built from
        // these values.
        initLayers();
        logoView.setMargins(new float[]{0f, 0f, 0f, 0f});
    }

    @Override
    protected float drawBadge(Canvas canvas, ImageItem layer, float offset) {
        layer.setScale(animationFactor);
        layer.layout(canvas);
        RectF dst = layer.getDstRect();
        if (OverlayView.rtlLayout) {
            float lw = 0;
            if (progressBar instanceof ActionRenderer) {
                lw = ((ActionRenderer) progressBar).getLeftWidth();
            }
            dst.set(dst.left + (canvas.getHeight() * imageMinRatio + lw + offset),
                    dst.top,
                    dst.right + (lw + canvas.getHeight() * imageMinRatio + offset),
                    dst.bottom);
        } else {
            float rw = 0;
            if (progressBar instanceof ActionRenderer) {
                rw = ((ActionRenderer) progressBar).getRightWidth();
            }
            dst.set(dst.left - (canvas.getHeight() * imageMinRatio + rw + offset),
                    dst.top,
                    dst.right - (rw + canvas.getHeight() * imageMinRatio + offset),
                    dst.bottom);
        }
        // Badge width plus a gap of 0.4% of the canvas height. On a 1080 px canvas that gap is
        // 4.32 px.
        float newOffset = dst.width() + canvas.getHeight() * 0.4f / 100.0f;

        layer.drawInto(canvas, null, dst);
        return newOffset;
    }

    @Override
    protected ImageItem createBadgeLayer(ImageItem layer, Bitmap bitmap, boolean wasRel) {
        if (layer == null) {
            if (OverlayView.rtlLayout) {
                layer = new ImageItem(progressOriginX, layoutRatio,
                        badgeWidth, badgeHeight, true);
                layer.setAlignX(0);
            } else {
                layer = new ImageItem(overlayWidth - badgeWidth, layoutRatio,
                        badgeWidth, badgeHeight, true);
                layer.setAlignX(2);
            }
            layer.setMargins(new float[]{0.004f, 0.002f, 0f, 0.002f});
            // Badge width and height are fractions of canvas width, not height.
            layer.setRelativeToHeight(false);
        } else if (!wasRel) {
            return layer;
        }
        layer.setBitmap(bitmap);
        return layer;
    }

    @Override
    protected void drawLayers(Canvas canvas, float newOffset) {
        if (OverlayView.rtlLayout) {
            // In RTL the info line starts after the side insets and leaves room for the scaled bar
            // on the far side.
            float startX = totalDimension.resolve(canvas) + fillwidthDimension.resolve(canvas) + axisDimension.resolve(canvas);
            infoLabel.setBounds(startX, infoY,
                    1 - startX - ratio * scale - axisDimension.resolve(canvas),
                    infoHeight);
        } else {
            infoLabel.setBounds(infoDimension.resolve(canvas), infoY,
                    1 - infoDimension.resolve(canvas) - fillwidthDimension.resolve(canvas)
                            - axisDimension.resolve(canvas) * 2,
                    infoHeight);
            // In LTR the badge offset is reserved on the left and given up on the right, so the
            // text clears the badges.
            infoLabel.setShift(newOffset, 0, -newOffset, 0);
        }
    }

    @Override
    protected void drawBar(Canvas canvas, float pos, float d, float width) {
        if (OverlayView.rtlLayout) {
            titleLabel.setBounds(totalDimension.resolve(canvas)
                            + titleDimension.resolve(canvas),
                    progressOriginY,
                    1 - totalDimension.resolve(canvas)
                            - titleDimension.resolve(canvas)
                            - progressDimension.resolve(canvas),
                    progressMinRatio);
            // The title keeps clear of the clock width (offsetY, measured in drawBackground) and
            // of the bar segment pos+width. That measurement must come first, or the previous
            // frame's width is used.
            titleLabel.setShift(offsetY, 0, -(pos + width + offsetY), 0);
        } else {
            titleLabel.setBounds(progressDimension.resolve(canvas),
                    progressOriginY,
                    1 - titleDimension.resolve(canvas)
                            - progressDimension.resolve(canvas)
                            - axisDimension.resolve(canvas),
                    progressMinRatio);
            titleLabel.setShift(pos + width, 0, -(offsetY + pos + width), 0);
        }
    }

    @Override
    protected void drawBackground(Canvas canvas) {
        long currentTime = System.currentTimeMillis();
        // refresh the clock text at most once per second
        if (lastClockTime == 0 || currentTime < lastClockTime || currentTime - lastClockTime > 1000) {
            // Rounds down to a whole second, so the next refresh falls at least one second after
            // that boundary.
            lastClockTime = currentTime / 1000 * 1000;
            String s = longTimeFormat.format(new Date(currentTime));
            if (timeLabel == null) {
                timeLabel = new TextLabel(s, Theme.infoBarNowDate);
                timeLabel.setAlignX(OverlayView.rtlLayout ? 0 : 2);
            }
            timeLabel.setText(s, Theme.infoBarNowDate);
        }
        if (OverlayView.rtlLayout) {
            timeLabel.setBounds(totalDimension.resolve(canvas),
                    outerY,
                    progressMaxRatio,
                    progressRatio);
        } else {
            timeLabel.setBounds(overlayWidth - progressMaxRatio - axisDimension.resolve(canvas),
                    outerY,
                    progressMaxRatio,
                    progressRatio);
        }
        timeLabel.setScale(animationFactor);
        // The measured clock width is stored for drawBar's title shift.
        offsetY = timeLabel.measure(canvas);
    }

    @Override
    protected void drawContent(Canvas canvas, float newOffset) {
        if (OverlayView.rtlLayout) {
            float startX = totalDimension.resolve(canvas) + fillwidthDimension.resolve(canvas) + axisDimension.resolve(canvas);
            stateLabel.setBounds(startX, barY,
                    1 - startX - ratio * scale - axisDimension.resolve(canvas),
                    outerHeight);
        } else {
            stateLabel.setBounds(volumeDimension.resolve(canvas), barY,
                    1 - volumeDimension.resolve(canvas) - fillwidthDimension.resolve(canvas)
                            - axisDimension.resolve(canvas) * 2,
                    outerHeight);
            stateLabel.setShift(newOffset, 0, -newOffset, 0);
        }
    }

    @Override
    protected void drawInfo(Canvas canvas) {
        float startX;
        if (playIcon == null) {
            if (OverlayView.rtlLayout) {
                playIcon = new PlaybackIcon(0f, 0f,
                        0f, 0f, false);
                playIcon.setAlignX(0);
            } else {
                playIcon = new PlaybackIcon(0f, 0f,
                        0f, 0f, false);
            }
            // The icon image is loaded once, from the mode and timeout current at creation.
            playIcon.loadImage(mode, timeout);
        }
        if (OverlayView.rtlLayout) {
            startX = totalDimension.resolve(canvas);
            playIcon.setFactors(startX
                    , playerY, recorderRatio * scale, recorderRatio);
        } else {
            playIcon.setFactors(1 - recorderRatio * scale - axisDimension.resolve(canvas)
                    , playerY, recorderRatio * scale, recorderRatio);
        }
        playIcon.setScale(animationFactor);
        playIcon.drawDefault(canvas);
    }

}
