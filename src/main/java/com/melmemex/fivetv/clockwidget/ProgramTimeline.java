package com.melmemex.fivetv.clockwidget;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;

import com.melmemex.fivetv.OverlayView;
import com.melmemex.fivetv.Theme;
import com.melmemex.fivetv.channel.ChannelProgram;
import com.melmemex.fivetv.epg.ReminderStore;
import com.melmemex.fivetv.epg.EpgEvent;
import com.melmemex.fivetv.overlay.HighlightBox;

import java.util.ArrayList;

/**
 *  Widget to display programme entries in a timeline.
 */
public class ProgramTimeline extends HighlightBox {


    // constants
    private static final long WINDOW_WIDTH = 60*60*2*1000;

    // adapted items
    private TextItem items[] = null;

    // data source
    private ArrayList<EpgEvent> itemData = null;

    // temp. objects
    private RectF bounds3 = new RectF();
    private RectF clipBounds = new RectF();

    // offset from current time
    private int offset = 0;

    // scroll update method
    private int mode = 1;

    // to be copied to the generated view nodes
    public int styleA = 0;

    public int styleB = 0;

    // data container
    public ChannelProgram dataSource = null;

    private EpgEvent activeItem = null;


    /**
     * Draw the visible programme entries
     */
    @Override
    public int draw(Canvas canvas, RectF box)
    {
        activeItem = null;

        if (items == null) return 0;

        // current wall time
        long currentTime = System.currentTimeMillis() + (long)offset;

        // the visible window starts half an hour before the current time
        long startTime = currentTime - WINDOW_WIDTH/4;
        long endTime = startTime + WINDOW_WIDTH;

        // X coordinate of the current time
        float focusX = (OverlayView.rtlLayout)
                ? originX + scaleW - scaleW * (currentTime - startTime)/(float) WINDOW_WIDTH
                : originX + scaleW * (currentTime - startTime)/(float) WINDOW_WIDTH;

        long sourceStart = 0;

        long easeStart = 0;

        boolean shiftView = false;

        int result = 0, newOffset = 0;
        boolean selectionMade = false;

        // items and itemData are index-aligned, both built in onFocusLost.
        for (int i=0; i < items.length; i++) {

            // do not display items lacking required properties
            if (itemData.get(i).startTime == 0
                    || itemData.get(i).endTime == 0)
                continue;

            long itemStart, itemEnd;
            itemStart = (itemData.get(i).startTime );
            // A pending shift from mode 2 moves the offset onto the start of the programme that
            // follows the selected one.
            if (shiftView && easeStart > 0) {
                offset += (int) (itemStart - easeStart);
                shiftView = false;
            }
            itemEnd = (itemData.get(i).endTime );

            // fast-forward to the first observable programme in range
            if (itemStart < startTime && itemEnd < startTime) {
                sourceStart = itemStart;
                continue;
            }

            // skip items lying entirely after the end of range
            if (itemStart > endTime && itemEnd > endTime) continue;

            // item bounds in container-relative coordinates
            float left, right, top, bottom;

            if (OverlayView.rtlLayout) {
                right = originX + scaleW - (scaleW * (itemStart - startTime) / (float) WINDOW_WIDTH);
                left = right - (scaleW * (itemEnd - itemStart) / (float) WINDOW_WIDTH);
            } else {

                left = originX + (scaleW * (itemStart - startTime) / (float) WINDOW_WIDTH);

                right = left + (scaleW * (itemEnd - itemStart) / (float) WINDOW_WIDTH);

            }

            // y coordinates:
            top = originY - scrollOffset;
            bottom = top + scaleH;

            bounds3.set(left, top, right, bottom);
            clipBounds.set(bounds3.left * canvas.getWidth(),
                           bounds3.top * canvas.getHeight(),
                           bounds3.right * canvas.getWidth(),
                           bounds3.bottom * canvas.getHeight());

            // break if *entire* element is outside of visible range
            if (box.top > clipBounds.bottom || box.bottom < clipBounds.top) {
                onMiss();
                break;
            }

            // adjust generated item's drawing size and coordinates
            if (RectF.intersects(box, clipBounds)) {

                int itemResult;

                items[i].setMargins(getMargins());

                items[i].setRect(bounds3.left, bounds3.top, bounds3.width(), bounds3.height());

                // Only the first visible entry that covers the current-time line is selected and
                // reported by getActiveItem().
                if (!selectionMade && pressed &&
                        (bounds3.left <= focusX && (bounds3.left + bounds3.width() >= focusX))) {
                    items[i].setPressed(true);
                    items[i].fillColor = (offset == 0)
                            ? Theme.epgProgrammeSelectedBackground
                            : Theme.epgProgrammeShiftedSelectedBackground;
                    activeItem = itemData.get(i);
                    selectionMade = true;
                    // Mode 3 moves the view back to the start of the previous programme, and mode
                    // 2 forwards to the next one. Both then drop back to mode 1.
                    if (mode == 3  && sourceStart > 0) {
                        offset += (int) (sourceStart - currentTime);
                        mode = 1;
                    } else if (mode == 2) {
                        mode = 1;
                        shiftView = true;
                        easeStart = currentTime;
                    }
                } else {
                    items[i].setPressed(false);
                    items[i].fillColor = Theme.epgProgrammeBackground;
                }

                // adjust for offscreen items
                if (clipBounds.left < box.left && clipBounds.right < box.right) {

                    items[i].setRect(originX, bounds3.top,
                            bounds3.width()- (originX - bounds3.left), bounds3.height());

                } else if (clipBounds.right > box.right && clipBounds.left > box.left) {

                    items[i].setRect(bounds3.left, bounds3.top,
                            originX + scaleW - bounds3.left, bounds3.height());

                } else if (clipBounds.left < box.left && clipBounds.right > box.right) {

                    items[i].setRect(originX, bounds3.top, scaleW, bounds3.height());

                }

                // draw the child
                itemResult = items[i].draw(canvas, box);
                if (itemResult > 0) {
                    // When a child reports an action, the view is re-anchored so that its
                    // programme start becomes the offset from now. For example, a start 20 minutes
                    // ago gives -1,200,000.
                    newOffset = - (int)(System.currentTimeMillis() - itemStart);
                    result = itemResult;
                }
                sourceStart = itemStart;

            } else {
                items[i].onMiss();
            }



        }

        // Scroll modes only apply for a single frame.
        mode = 1;

        // A zero newOffset means "no child fired", so jumping exactly to the present cannot be
        // told apart from that.
        if (newOffset != 0) offset = newOffset;

        return result;

    }


    /**
     * (Re)Generate item view nodes and focus lost rendering params
     */
    @Override
    public void onFocusLost()
    {
        // sanity checks
        if (dataSource == null || dataSource.schedule == null) {
            items = null;
            return;
        }

        if (dataSource.schedule.events == null) {
            items = null;
            return;
        }

        if (dataSource.schedule.events.size() == 0) {
            items = null;
            return;
        }

        itemData = dataSource.schedule.events;

        items = new TextItem[itemData.size()];

        boolean epgAvailable = ReminderStore.isEnabled();
        for (int i = 0; i < itemData.size(); i++) {
            items[i] = new TextItem();
            items[i].text = (itemData.get(i).title != null) ?
                    itemData.get(i).title : "";
            items[i].styleA = this.styleA;
            items[i].textColor = this.styleB;
            items[i].align = 1; // centred text
            items[i].fillColor = Theme.epgProgrammeBackground;
            // The reminder icon marks programmes with a reminder set.
            if (epgAvailable && ReminderStore.isScheduled(itemData.get(i), dataSource)) {
                ArrayList<Bitmap> images = new ArrayList<>();
                images.add(Theme.getIcon(3003));
                items[i].setImages(images);
            }
            items[i].onFocusLost();
        }

    }

    /**
     * Handle view leaving the visible area
     */
    @Override
    public void onMiss() {
        super.onMiss();
        if (items != null) for (TextItem i : items) i.onMiss();
    }

    /**
     * Set the view scroll update mode
     * @param mode
     */
    public void setMode(int mode) {this.mode = mode;}

    /**
     * Set the viewport offset from current wall time
     * @param originTime
     */
    public void setOffset(int originTime) {offset = originTime; onMiss();}

    /**
     * Get the viewport's current real-time offset
     */
    public int getOffset() {return  offset;}

    /**
     * Get the currently centered data entry
     */
    public EpgEvent getActiveItem() {return activeItem;}
}
