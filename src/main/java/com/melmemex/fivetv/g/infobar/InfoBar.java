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
import com.melmemex.fivetv.player.PlayerController;

import java.util.Date;

/**
 * Infobar laid out along the bottom of the screen; every value set below is a fraction of the
 * canvas size.
 */
public class InfoBar extends OsdView {
    private long lastClockUpdate;

    public InfoBar(PlayerController activity) {
        super(activity);
        this.lastClockUpdate = 0;
        this.marginLeft = 0.0f;
        this.marginTop = 1.0f - this.barRatio;
        this.barWidthRatio = 1.0f;
        this.titleLayer = new Dimension(0.05f);
        this.logoOffset = 0.05f;
        this.bannerRatio = 0.775f;
        this.spacingFactor = 0.2f;
        this.stateLayer = new Dimension(0.07f);
        this.titleTop = 0.79f;
        this.stateY = 0.04f;
        this.widthHint = 0.6f;
        this.iconX = 0.9f;
        this.iconY = 0.79f;
        this.iconSpacing = 0.04f;
        this.progressLayer = new Dimension(0.05f);
        this.trackLayer = new Dimension(0.07f);
        this.statusX = 0.83f;
        this.statusHeight = 0.055f;
        this.statusY = 0.95f;
        this.statusGap = 0.07f;
        this.sizeRatio = 0.885f;
        this.sizePad = 0.04f;
        this.rightEdge = 0.95f;
        this.bottomPad = 0.04f;
        this.leftEdge = 0.05f;
        this.timeLayer = new Dimension(0.07f);
        this.textY = 0.925f;
        this.textHeight = 0.04f;
        this.textWidth = 0.1f;
        this.timelineTop = 0.925f;
        this.timelineHeight = 0.04f;
        this.epgLayer = new Dimension(0.05f);
        this.timeTop = 0.925f;
        this.timeHeight = 0.04f;
        this.timeWidth = 0.12f;
        this.badgeTop = 0.925f;
        this.badgeHeight = 0.04f;
        this.badgeWidth = 0.08f;
        this.badgeGap = 0.015f;
        this.infoLayer = new Dimension(0.07f);
        this.iconLeft = 0.83f;
        this.iconHeight = 0.055f;
        this.iconBottom = 0.95f;
        // The left column widens with screen density: a density of 2 gives (3 + 40) / 100 = 0.43
        // of the width.
        this.leftWidth = ((OverlayView.density * 1.5f) + 40.0f) / 100.0f;
        this.textWidthRatio = 1.0f - this.leftWidth;
        this.rightSpace = ((OverlayView.density * 1.5f) + 25.0f) / 100.0f;
        this.rightWidth = (0.975f - this.barRatio) - this.rightSpace;
        this.badgeIcon1 = Theme.getIcon(1001);
        this.badgeIcon2 = Theme.getIcon(1002);
        this.badgeIcon3 = Theme.getIcon(1003);
        this.badgeIcon4 = Theme.getIcon(1004);
        this.badgeIcon5 = Theme.getIcon(1005);
        this.badgeIcon6 = Theme.getIcon(1006);
        this.badgeIcon7 = Theme.getIcon(1007);
        this.badgeIcon8 = Theme.getIcon(1008);
        // initLayers must run after every ratio above is set, because it builds the layers from
        // them.
        initLayers();
        this.logoView.setMargins(new float[]{0.0025f, 0.0025f, 0.0025f, 0.0025f});
    }

    @Override
    protected float drawBadge(Canvas c, ImageItem item, float offsetX) {
        item.setScale(this.currentScale);
        item.layout(c);
        RectF dstRect = item.getDstRect();
        if (OverlayView.rtlLayout) {
            // Each badge is shifted by the clock width, the badge gap and the width of earlier
            // badges: right in right-to-left layouts, left otherwise.
            dstRect.set(dstRect.left + (this.offsetY + (((float) c.getHeight()) * this.badgeGap) + offsetX), dstRect.top, dstRect.right + (this.offsetY + (((float) c.getHeight()) * this.badgeGap) + offsetX), dstRect.bottom);
        } else {
            dstRect.set(dstRect.left - (this.offsetY + (((float) c.getHeight()) * this.badgeGap) + offsetX), dstRect.top, dstRect.right - (this.offsetY + (((float) c.getHeight()) * this.badgeGap) + offsetX), dstRect.bottom);
        }
        float width = dstRect.width();
        item.drawInto(c, null, dstRect);
        return width;
    }

    @Override
    protected ImageItem createBadgeLayer(ImageItem relayer, Bitmap badge, boolean isLast) {
        if (relayer == null) {
            if (OverlayView.rtlLayout) {
                relayer = new ImageItem(this.leftEdge, this.badgeTop, this.badgeWidth, this.badgeHeight, true);
                relayer.setAlignX(0);
            } else {
                relayer = new ImageItem(this.rightEdge - this.badgeWidth, this.badgeTop, this.badgeWidth, this.badgeHeight, true);
                relayer.setAlignX(2);
            }
            relayer.setRelativeToHeight(false);
        } else if (!isLast) {
            return relayer;
        }
        relayer.setBitmap(badge);
        return relayer;
    }

    @Override
    protected void drawLayers(Canvas canvas, float offset) {
        if (OverlayView.rtlLayout) {
            this.mainIcon.setFactors(this.titleLayer.resolve(canvas), this.iconLeft, (this.iconBottom - this.infoLayer.resolve(canvas)) - (this.spacingFactor * this.scale), this.iconHeight);
            return;
        }
        // infoLayer is resolved twice, so the icon's width and its offset from iconBottom always
        // match.
        this.mainIcon.setFactors(this.infoLayer.resolve(canvas), this.iconLeft, this.iconBottom - this.infoLayer.resolve(canvas), this.iconHeight);
        this.mainIcon.setOffsets(offset, 0.0f, -offset, 0.0f);
    }

    @Override
    protected void drawBar(Canvas canvas, float textWidth, float log, float timeWidth) {
        if (OverlayView.rtlLayout) {
            this.timelineLabel.setFactors(this.titleLayer.resolve(canvas) + this.epgLayer.resolve(canvas), this.timelineTop, ((1.0f - this.titleLayer.resolve(canvas)) - this.epgLayer.resolve(canvas)) - this.timeLayer.resolve(canvas), this.timelineHeight);
            this.timelineLabel.setOffsets(this.offsetY + log, 0.0f, -(((textWidth + timeWidth) + this.offsetY) + log), 0.0f);
            return;
        }
        this.timelineLabel.setFactors(this.timeLayer.resolve(canvas), this.timelineTop, (this.rightEdge - this.epgLayer.resolve(canvas)) - this.timeLayer.resolve(canvas), this.timelineHeight);
        // The timeline's right offset leaves room for the clock width (offsetY) and the log value,
        // so the timeline text does not overlap the clock.
        this.timelineLabel.setOffsets(textWidth + timeWidth, 0.0f, -(((this.offsetY + textWidth) + timeWidth) + log), 0.0f);
    }

    @Override
    protected void drawBackground(Canvas canvas) {
        long now = System.currentTimeMillis();
        // Refresh the clock text at most once per second
        if (this.lastClockUpdate == 0 || now - this.lastClockUpdate > 1000) {
            // Rounds down to a whole second, so later refreshes land near second boundaries.
            this.lastClockUpdate = (now / 1000) * 1000;
            String text = this.longTimeFormat.format(new Date(now));
            // The label is built and laid out only once; later refreshes only change its text.
            if (this.dateLabel == null) {
                this.dateLabel = new TextLabel(text, Theme.infoBarNowDate);
                if (OverlayView.rtlLayout) {
                    this.dateLabel.setAlignY(0);
                    this.dateLabel.setFactors(this.titleLayer.resolve(canvas), this.timeTop, this.timeWidth, this.timeHeight);
                } else {
                    this.dateLabel.setAlignY(2);
                    this.dateLabel.setFactors(this.rightEdge - this.timeWidth, this.timeTop, this.timeWidth, this.timeHeight);
                }
            }
            this.dateLabel.setTextWithInitial(text, Theme.infoBarNowDate);
        }
        this.dateLabel.setScale(this.currentScale);
        // offsetY holds the measured clock width, which badge and timeline placement depend on, so
        // drawBackground must run before them.
        this.offsetY = this.dateLabel.computeSize(canvas);
    }

    @Override
    protected void drawContent(Canvas canvas, float offset) {
        if (OverlayView.rtlLayout) {
            this.trackIcon.setFactors(this.titleLayer.resolve(canvas), this.statusX, (this.statusY - this.trackLayer.resolve(canvas)) - (this.spacingFactor * this.scale), this.statusHeight);
            return;
        }
        this.trackIcon.setFactors(this.trackLayer.resolve(canvas), this.statusX, this.statusY - this.trackLayer.resolve(canvas), this.statusHeight);
        this.trackIcon.setOffsets(offset, 0.0f, -offset, 0.0f);
    }

    @Override
    protected void drawInfo(Canvas canvas) {
        // The icon is created lazily because its size needs a resolved canvas, and loadImage is
        // called only then, so later changes to mode or timeout do not reach it.
        if (this.playbackIcon == null) {
            if (OverlayView.rtlLayout) {
                this.playbackIcon = new PlaybackIcon(this.titleLayer.resolve(canvas), this.iconY, this.progressLayer.resolve(canvas), this.iconSpacing, false);
                this.playbackIcon.setAlignX(0);
            } else {
                this.playbackIcon = new PlaybackIcon(this.iconX, this.iconY, this.progressLayer.resolve(canvas), this.iconSpacing, false);
            }
            this.playbackIcon.loadImage(this.mode, this.timeout);
        }
        this.playbackIcon.setScale(this.currentScale);
        this.playbackIcon.drawDefault(canvas);
    }
}
