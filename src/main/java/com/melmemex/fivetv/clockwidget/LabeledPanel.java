/*
 * Draws a highlight box with an optional title, progress ring, scrolling subtitle and a row of
 * images, placed side by side inside it. The public fields describe the content, and onFocusLost
 * turns them into child label, ring and image nodes, so field changes show only after that call.
 * draw positions those children each frame from the box's origin, scale, scroll offset and
 * margins, mirroring them when OverlayView.rtlLayout is set. onMiss releases the children's
 * resources.
 */
package com.melmemex.fivetv.clockwidget;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;

import com.melmemex.fivetv.OverlayView;
import com.melmemex.fivetv.overlay.HighlightBox;
import com.melmemex.fivetv.overlay.ImageItem;
import com.melmemex.fivetv.overlay.ProgressRing;
import com.melmemex.fivetv.overlay.TextLabel;

import java.util.ArrayList;

public class LabeledPanel extends HighlightBox {

    private static final float[] padding = {0.002f, 0.002f, 0.002f, 0.002f};

    /* attributes */

    private TextLabel subtitleLabel = null;

    private TextLabel titleLabel = null;

    // height of the title label
    public float textScale = OverlayView.unitHeight;

    // title text
    public String titleText = null;

    // title spacing
    public int titleSpacing = 0;

    // title size
    public int titleSize = 0;

    // subtext body
    public String subtitleText =  null;

    // subtitle spacing
    public int subtitleSpacing = 0;

    // subtitle size
    public int subtitleSize = 0;

    public boolean showIndicator = false;

    private ProgressRing indicator = null;

    // additional explicit graphics
    public ArrayList<Bitmap> images = null;

    // generated nodes for imageItems container
    private ArrayList<ImageItem> imageItems = null;

    /**
     * animate, animDuration and animDelay hold setAnimation's marquee settings until onFocusLost
     * applies them to the subtitle.
     */
    private boolean animate = false;

    private int animDuration = -1;

    private int animDelay = -1;

    // whether the subtitle animation follows the pressed state
    private boolean useDefaultAnim = true;

    public LabeledPanel() {}

    /**
     * Draw the view
     */
    @Override
    public int draw(Canvas canvas, RectF window) {

        final int result = super.draw(canvas, window);

        // A result of -1 from the base draw skips all child drawing and is passed on unchanged.
        if (result == -1) return result;

        // All four margins, left and right included, are scaled by canvas height; paddingWidth is
        // 1 % of that height, e.g. 10.8 px on a 1080 px canvas.
        float paddingTop = canvas.getHeight() * margins[0];
        float paddingRight = canvas.getHeight() * margins[1];
        float paddingBottom = canvas.getHeight() * margins[2];
        float paddingLeft = canvas.getHeight() * margins[3];

        float paddingWidth = canvas.getHeight() * 0.01f;

        float blockHeight = 0;

        if (titleLabel != null) {
            titleLabel.setBounds(originX,
                    originY - scrollOffset,
                    scaleW, textScale);
            titleLabel.setPadding(paddingWidth + paddingRight,
                    paddingWidth + paddingTop,
                    -paddingWidth*2 - (paddingRight + paddingLeft),
                    -paddingWidth*2 - (paddingTop + paddingBottom));
            titleLabel.setAlpha(strokeWidth);
            // blockHeight adds up the room taken by the title and the ring, each plus 1.5 ×
            // paddingWidth, so the subtitle can start after them.
            blockHeight = titleLabel.draw(canvas, window) + paddingWidth * 1.5f;
        }

        if (showIndicator && indicator != null) {

            if (OverlayView.rtlLayout) {

                // In right-to-left layout the ring is anchored at the right edge and moved left by
                // its width (scaleH times canvas height), the paddings and the title's room.
                indicator.setPosition(originX + scaleW, originY - scrollOffset, scaleH);

                indicator.setXOffset(- (scaleH * canvas.getHeight() - paddingWidth*4
                        + paddingLeft + paddingWidth + blockHeight));

            } else {

                indicator.setPosition(originX, originY - scrollOffset, scaleH);

                indicator.setXOffset(paddingRight + paddingWidth + blockHeight);

            }

            indicator.setPadding(0.02f);
            indicator.setAlpha(strokeWidth);

            float ringHeight = indicator.drawRing(canvas);

            if (ringHeight > 0) blockHeight += ringHeight + 1.5f*paddingWidth;

        }

        if (subtitleLabel != null) {

            subtitleLabel.setBounds(originX,
                    originY - scrollOffset,
                    scaleW, textScale);

            // Left-to-right adds blockHeight to the subtitle's start padding; right-to-left only
            // shrinks its width by blockHeight, leaving that room at the right edge where the ring
            // sits.
            subtitleLabel.setPadding(
                    (OverlayView.rtlLayout)
                            ? paddingRight + paddingWidth
                            : paddingRight + paddingWidth + blockHeight,
                    paddingWidth + paddingTop,
                    -paddingWidth*2 - (paddingRight + paddingLeft) - blockHeight,
                    -paddingWidth*2 - (paddingTop + paddingBottom));

            subtitleLabel.setAlpha(strokeWidth);

            // Unless setAnimation was called, the marquee runs with 2000/2000 settings only while
            // the panel is pressed and is turned off otherwise.
            if (useDefaultAnim) {
                if (pressed) subtitleLabel.setMarquee(true, 2000, 2000);
                else subtitleLabel.setMarquee(false, 0, 0);
            }

            subtitleLabel.draw(canvas, window);

        }

        if (imageItems != null) {

            float imageHeight;

            for (int i = 0; i < imageItems.size(); i++) {

                // Images are square, sized to the inner height divided by 2.2; their x positions
                // convert this height-based size to width units by canvas height / width.
                imageHeight = (scaleH - (margins[0] + margins[2]))/2.2f;

                if (OverlayView.rtlLayout) {

                    imageItems.get(i).setFactors(originX
                            + (canvas.getHeight() * (i * imageHeight + margins[1])) / canvas.getWidth(),
                            originY + margins[0], imageHeight, imageHeight);
                } else {

                    // Example: imageHeight 0.04, margins[3] 0 and a 1920×1080 canvas put the first
                    // image 0.04 × 1080 / 1920 = 0.0225 of the width before originX + scaleW, and
                    // each further image one step further left.
                    imageItems.get(i).setFactors(originX + scaleW
                            - (canvas.getHeight() * ((i+1) * imageHeight + margins[3]))
                            / canvas.getWidth(), originY + margins[0], imageHeight, imageHeight);
                }

                imageItems.get(i).setOffsetY(scrollOffset);

                imageItems.get(i).setScale(strokeWidth);

                imageItems.get(i).draw(canvas, window);
            }
        }

        return result;
    }

    public void setImages(ArrayList<Bitmap> images) {
        // The list is always stored, but existing nodes get new bitmaps only when the counts
        // match; since onFocusLost skips null bitmaps, a list with nulls may not match and then
        // waits for the next onFocusLost.
        this.images = images;
        if (imageItems != null && images != null) {
            if (imageItems.size() != images.size()) return;
            for (int i = 0; i < imageItems.size(); i++) {
                imageItems.get(i).setBitmap(images.get(i));
            }
        }
    }

    public void setAnimation(boolean anim, int duration, int delay) {
        animate = anim;
        animDuration = duration;
        animDelay = delay;
        // After this call the pressed-state marquee is no longer used, and these settings reach
        // the subtitle only at the next onFocusLost.
        useDefaultAnim = false;
    }

    /* CONTEXT SENSITIVE INTERFACE */

    @Override
    public void onFocusLost() {
        super.onFocusLost();
        if (titleText != null && titleSize != 0) {
            // Existing labels are reused with new text, and right-to-left gravity is set only when
            // a label is first created; null text or zero size drops the label.
            if (titleLabel == null) {
                titleLabel = new TextLabel();
                if (OverlayView.rtlLayout) titleLabel.setGravity(2);
            }
            titleLabel.setText(titleText, titleSize);
            titleLabel.setSpacing(titleSpacing);
        } else titleLabel = null;
        if (subtitleText != null && subtitleSize != 0) {
            if (subtitleLabel == null) {
                subtitleLabel = new TextLabel();
                if (OverlayView.rtlLayout) subtitleLabel.setGravity(2);
            }
            subtitleLabel.setText(subtitleText, subtitleSize);
            if (!useDefaultAnim) subtitleLabel.setMarquee(animate, animDuration, animDelay);
            subtitleLabel.setSpacing(subtitleSpacing);
        } else subtitleLabel = null;
        if (!showIndicator) indicator = null;
        else if (indicator == null) indicator = new ProgressRing();
        if (images == null || images.size() == 0) {
            imageItems = null;
        } else {
            // Image nodes are rebuilt on every call, skipping null bitmaps.
            imageItems = new ArrayList<>();
            for (int i = 0; i < images.size(); i++) {
                Bitmap bmp = images.get(i);
                if (bmp == null) continue;
                ImageItem item = new ImageItem(true);
                item.setRelativeToHeight(true);
                item.setMargins(padding);
                item.setBitmap(bmp);
                imageItems.add(item);
            }
        }
    }

    @Override
    public void onMiss() {
        super.onMiss();
        // Resources are released but the nodes are kept; only onFocusLost replaces or drops them.
        if (titleLabel != null) titleLabel.release();
        if (indicator != null) indicator.release();
        if (subtitleLabel != null) subtitleLabel.release();
        if (imageItems != null)  {
            for (int i = 0; i < imageItems.size(); i++) {
                imageItems.get(i).unload();
            }
        }
    }

    public void setIndicatorProgress(float progress) {

        // Progress is ignored until onFocusLost has created the ring with showIndicator set.
        if (showIndicator && indicator != null) indicator.setProgress(progress);
    }
}
