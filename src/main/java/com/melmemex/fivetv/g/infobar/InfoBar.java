/*
 * Lays out and draws an on-screen info bar over playback as a subclass of OsdView. The constructor
 * sets placement ratios, mostly fractions of the canvas, loads theme bitmaps and then calls
 * initLayers(). The overridden hooks position the source, next, title and clock labels, the badges
 * and a playback icon. Each hook mirrors its placement when OverlayView.rtlLayout is set.
 * drawBackground writes offsetY from the clock label's drawn width, and drawBadge and drawBar read
 * it, so those two use the width from the most recent drawBackground call.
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
import com.melmemex.fivetv.player.PlayerController;

import java.util.Date;

public class InfoBar extends OsdView {
    /**
     * Last clock refresh time in milliseconds, rounded down to a whole second; 0 means the clock
     * label has not been built yet.
     */
    private long lastClockUpdate;

    public InfoBar(PlayerController activity) {
        super(activity);
        this.lastClockUpdate = 0;
        this.marginLeft = 0.0f;
        // barRatio is read here as the superclass constructor left it, so the bar's top edge sits
        // that fraction above the bottom; with barRatio 0.25 the top is 0.75.
        this.marginTop = 1.0f - this.barRatio;
        this.barWidthRatio = 1.0f;
        this.titleLayer = new Dimension(0.05f);
        this.boxX = 0.05f;
        this.boxY = 0.775f;
        this.unitSize = 0.2f;
        this.stateLayer = new Dimension(0.07f);
        this.stateTop = 0.79f;
        this.stateY = 0.04f;
        this.stateRight = 0.6f;
        this.contentTop = 0.9f;
        this.contentRight = 0.79f;
        this.contentBottom = 0.04f;
        this.progressLayer = new Dimension(0.05f);
        this.trackLayer = new Dimension(0.07f);
        this.iconGap = 0.83f;
        this.iconWidth = 0.055f;
        this.gapT = 0.95f;
        this.panelLeft = 0.07f;
        this.panelTop = 0.885f;
        this.panelHeight = 0.04f;
        this.panelRight = 0.95f;
        this.progressValue = 0.04f;
        this.panelRtlX = 0.05f;
        this.timeLayer = new Dimension(0.07f);
        this.textY = 0.925f;
        this.textHeight = 0.04f;
        this.textWidth = 0.1f;
        this.leftGap = 0.925f;
        this.rightGap = 0.04f;
        this.epgLayer = new Dimension(0.05f);
        this.topGap = 0.925f;
        this.bottomGap = 0.04f;
        this.leftInset = 0.12f;
        this.rightInset = 0.925f;
        this.badgeHeight = 0.04f;
        this.badgeWidth = 0.08f;
        this.badgeGap = 0.015f;
        this.infoLayer = new Dimension(0.07f);
        this.spanX = 0.83f;
        this.spanY = 0.055f;
        this.spanWidth = 0.95f;
        // Grows with screen density: at density 2 this is (3 + 40) / 100 = 0.43, which makes
        // slideInOffset 0.57.
        this.slideOutRange = ((OverlayView.density * 1.5f) + 40.0f) / 100.0f;
        this.slideInOffset = 1.0f - this.slideOutRange;
        // At density 2 this is (3 + 25) / 100 = 0.28, so panelWidth becomes 0.975 - barRatio -
        // 0.28.
        this.panelOffset = ((OverlayView.density * 1.5f) + 25.0f) / 100.0f;
        this.panelWidth = (0.975f - this.barRatio) - this.panelOffset;
        // Badge bitmaps come from the theme by numeric id; each one is fetched once here and
        // reused on every frame.
        this.hdBitmap = Theme.getIcon(1001);
        this.bitmapUhd = Theme.getIcon(1002);
        this.bitmapFullHd = Theme.getIcon(1003);
        this.bitmapHd = Theme.getIcon(1004);
        this.defaultBitmap = Theme.getIcon(1005);
        this.bitmapSd = Theme.getIcon(1006);
        this.audioBitmap = Theme.getIcon(1007);
        this.subtitleBitmap = Theme.getIcon(1008);
        initLayers();
        this.logoView.setMargins(new float[]{0.0025f, 0.0025f, 0.0025f, 0.0025f});
    }

    @Override
    protected float drawBadge(Canvas c, ImageItem item, float offsetX) {
        // Scales the item by the current animation factor before layout, so the destination
        // rectangle already reflects the animated size before it is shifted.
        item.setScale(this.animationFactor);
        item.layout(c);
        RectF dstRect = item.getDstRect();
        if (OverlayView.rtlLayout) {
            // Moves the rectangle sideways by the clock width (offsetY), plus a gap of badgeGap
            // times the canvas height, plus offsetX. The move is rightward in RTL and leftward
            // otherwise. For example, a 1080 px canvas gives a 16.2 px gap, so with offsetY 100
            // and offsetX 0 the rectangle moves by 116.2 px.
            dstRect.set(dstRect.left + (this.offsetY + (((float) c.getHeight()) * this.badgeGap) + offsetX), dstRect.top, dstRect.right + (this.offsetY + (((float) c.getHeight()) * this.badgeGap) + offsetX), dstRect.bottom);
        } else {
            dstRect.set(dstRect.left - (this.offsetY + (((float) c.getHeight()) * this.badgeGap) + offsetX), dstRect.top, dstRect.right - (this.offsetY + (((float) c.getHeight()) * this.badgeGap) + offsetX), dstRect.bottom);
        }
        // Both edges move by the same amount, so this width is the laid-out width and is not
        // changed by the shift.
        float width = dstRect.width();
        item.drawInto(c, null, dstRect);
        return width;
    }

    @Override
    protected ImageItem createBadgeLayer(ImageItem relayer, Bitmap badge, boolean isLast) {
        // The item is built only on the first call. It is anchored at panelRtlX with alignment 0
        // in RTL, or at panelRight - badgeWidth (0.95 - 0.08 = 0.87) with alignment 2 otherwise.
        if (relayer == null) {
            if (OverlayView.rtlLayout) {
                relayer = new ImageItem(this.panelRtlX, this.rightInset, this.badgeWidth, this.badgeHeight, true);
                relayer.setAlignX(0);
            } else {
                relayer = new ImageItem(this.panelRight - this.badgeWidth, this.rightInset, this.badgeWidth, this.badgeHeight, true);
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
            // The RTL width also subtracts unitSize scaled by scale, and no padding is applied on
            // this path.
            this.sourceLabel.setBounds(this.titleLayer.resolve(canvas), this.spanX, (this.spanWidth - this.infoLayer.resolve(canvas)) - (this.unitSize * this.scale), this.spanY);
            return;
        }
        // infoLayer is resolved twice, so the icon's width and its offset from spanWidth always
        // match.
        this.sourceLabel.setBounds(this.infoLayer.resolve(canvas), this.spanX, this.spanWidth - this.infoLayer.resolve(canvas), this.spanY);
        this.sourceLabel.setPadding(offset, 0.0f, -offset, 0.0f);
    }

    @Override
    protected void drawBar(Canvas canvas, float textWidth, float log, float leftInset) {
        // The leftInset parameter hides the field of the same name, so every use of leftInset
        // below refers to the argument.
        if (OverlayView.rtlLayout) {
            this.nextLabel.setBounds(this.titleLayer.resolve(canvas) + this.epgLayer.resolve(canvas), this.leftGap, ((1.0f - this.titleLayer.resolve(canvas)) - this.epgLayer.resolve(canvas)) - this.timeLayer.resolve(canvas), this.rightGap);
            // Padding reserves space on both sides for textWidth + leftInset, the clock width
            // offsetY and log, and the left and right sides take different shares in RTL and LTR.
            this.nextLabel.setPadding(this.offsetY + log, 0.0f, -(((textWidth + leftInset) + this.offsetY) + log), 0.0f);
            return;
        }
        this.nextLabel.setBounds(this.timeLayer.resolve(canvas), this.leftGap, (this.panelRight - this.epgLayer.resolve(canvas)) - this.timeLayer.resolve(canvas), this.rightGap);
        this.nextLabel.setPadding(textWidth + leftInset, 0.0f, -(((this.offsetY + textWidth) + leftInset) + log), 0.0f);
    }

    @Override
    protected void drawBackground(Canvas canvas) {
        // Rebuilds the clock text when more than a second has passed, but applies alpha and draws
        // on every call.
        long now = System.currentTimeMillis();
        // Refresh the clock text at most once per second
        if (this.lastClockUpdate == 0 || now - this.lastClockUpdate > 1000) {
            // Rounding down aligns refreshes to whole seconds: with now = 12345 the stored value
            // is 12000, and the next refresh happens once now exceeds 13000.
            this.lastClockUpdate = (now / 1000) * 1000;
            String text = this.longTimeFormat.format(new Date(now));
            if (this.extraLabel == null) {
                this.extraLabel = new TextLabel(text, Theme.infoBarNowDate);
                if (OverlayView.rtlLayout) {
                    this.extraLabel.setGravity(0);
                    this.extraLabel.setBounds(this.titleLayer.resolve(canvas), this.topGap, this.leftInset, this.bottomGap);
                } else {
                    this.extraLabel.setGravity(2);
                    this.extraLabel.setBounds(this.panelRight - this.leftInset, this.topGap, this.leftInset, this.bottomGap);
                }
            }
            this.extraLabel.setText(text, Theme.infoBarNowDate);
        }
        this.extraLabel.setAlpha(this.animationFactor);
        // The drawn clock width is stored in offsetY so that badges and the next label keep clear
        // of the clock.
        this.offsetY = this.extraLabel.draw(canvas);
    }

    @Override
    protected void drawContent(Canvas canvas, float offset) {
        if (OverlayView.rtlLayout) {
            // Same scheme as drawLayers, using trackLayer and gapT; the RTL path again subtracts
            // unitSize times scale and sets no padding.
            this.titleLabel.setBounds(this.titleLayer.resolve(canvas), this.iconGap, (this.gapT - this.trackLayer.resolve(canvas)) - (this.unitSize * this.scale), this.iconWidth);
            return;
        }
        this.titleLabel.setBounds(this.trackLayer.resolve(canvas), this.iconGap, this.gapT - this.trackLayer.resolve(canvas), this.iconWidth);
        this.titleLabel.setPadding(offset, 0.0f, -offset, 0.0f);
    }

    @Override
    protected void drawInfo(Canvas canvas) {
        // The playback icon is created lazily on the first draw, because its placement needs
        // resolved canvas dimensions.
        if (this.playbackIcon == null) {
            if (OverlayView.rtlLayout) {
                this.playbackIcon = new PlaybackIcon(this.titleLayer.resolve(canvas), this.contentRight, this.progressLayer.resolve(canvas), this.contentBottom, false);
                this.playbackIcon.setAlignX(0);
            } else {
                this.playbackIcon = new PlaybackIcon(this.contentTop, this.contentRight, this.progressLayer.resolve(canvas), this.contentBottom, false);
            }
            // mode and timeout reach the icon only at creation, so later changes to those fields
            // do not affect this icon.
            this.playbackIcon.loadImage(this.mode, this.timeout);
        }
        this.playbackIcon.setScale(this.animationFactor);
        this.playbackIcon.drawDefault(canvas);
    }
}
