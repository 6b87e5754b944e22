/*
 * Shows one ProgramTimeline row per channel under a TimeScale header, with every row and the
 * header kept at one shared time offset. Each draw reports a changed selected event to the
 * listener, draws a "now" marker, and copies the chosen row's offset to the other rows. A clicked
 * row is passed to ChannelPanel, and left and right moves go to config. adjustOffset either resets
 * all rows or sets a mode on the selected row and lets the next draw copy its offset to the
 * others.
 */
package com.melmemex.fivetv.osd;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import java.util.ArrayList;

public class TimeshiftWindow extends com.melmemex.fivetv.overlay.WheelList {
       /**
        * Receives the index of each row the user picks.
        */
       private ChannelPanel controller = null;
    /**
     * Shared shift in milliseconds from the present; zero means live.
     */
    private int offset = 0;
    private static final long HALF_HOUR_MS = 1800000;
        private Paint paint = new Paint();
    /**
     * Row whose offset is copied to the others on the next draw, or -1 for none; set by
     * adjustOffset.
     */
    private int index = -1;
    private RectF rect = new RectF();

    public TimeshiftWindow(com.melmemex.fivetv.OverlayView panelController, ChannelPanel ctrl) {
        super(panelController, 0, 0, 0, 0, 0, 0, 0);
        controller = ctrl;
        setMargins(new float[]{0.003f, 0, 0.003f, 0.006f});
        setAutoCenter(false);
        setInnerMargins(new float[]{0.003f, 0, 0.003f, 0.006f});

        // draw keeps this header's offset equal to the rows' offset.
        com.melmemex.fivetv.clockwidget.TimeScale title = new com.melmemex.fivetv.clockwidget.TimeScale();
        title.fillColor = com.melmemex.fivetv.Theme.windowTitleBackground;
        setActiveItem(title);
    }

    @Override
    public int[] draw(Canvas canvas) {
        // Keep the time scale in sync with the offset of the items
        if (activeItem != null) {
            ((com.melmemex.fivetv.clockwidget.TimeScale) activeItem).setOffset(offset);
        }

        int[] selection = super.draw(canvas);

        com.melmemex.fivetv.epg.EpgEvent p = getSelectedProgram();

        // The listener fires only when the selected event object changes, not on every frame;
        // clearLastProgram clears lastProgram so the next draw reports again.
        if (lastProgram != p) {
            if (listener != null) {
                listener.onProgramSelected(p);
            }

            lastProgram = p;
        }

        // Draw the now playing marker
        long time_now = System.currentTimeMillis() + offset;
        long time1 = time_now - HALF_HOUR_MS;

        paint.setAntiAlias(true);

        float posToTime;
        if (com.melmemex.fivetv.OverlayView.rtlLayout) {
            //noinspection SuspiciousNameCombination
            posToTime = relLeft + relWidth - (time_now - time1) * relWidth / 7.2E06F;
        } else {
            posToTime = relLeft + (time_now - time1) * relWidth / 7.2E06F;
        }

        // Bar and marker sizes scale with the canvas height.
        float barWidth = 0.003f * canvas.getHeight();
        float triMarkWidth = 0.0028f * canvas.getHeight();
        float triMarkHeight = 0.0042f * canvas.getHeight();

        // Draw the progress bar
        float left = posToTime * canvas.getWidth() - barWidth;
        float top = (relTop + com.melmemex.fivetv.OverlayView.unitSize) * canvas.getHeight();
        float bottom = top + (relHeight - com.melmemex.fivetv.OverlayView.unitSize) * canvas.getHeight();
        float right = left + triMarkHeight / 2.0f + triMarkWidth;

        rect.set(left, top, right, bottom);
        com.melmemex.fivetv.overlay.GraphicsUtil.applyColorAlpha(com.melmemex.fivetv.Theme.barColor, animProgress, paint);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawRect(rect, paint);

        // Draw the outer marker
        left = rect.left - triMarkHeight / 2.0f;
        right = left + triMarkHeight;

        rect.set(left, top, right, bottom);
        // Shifted views use separate marker colours.
        com.melmemex.fivetv.overlay.GraphicsUtil.applyColorAlpha(offset == 0 ? com.melmemex.fivetv.Theme.epgNow2 : com.melmemex.fivetv.Theme.epgNow2Shifted, animProgress, paint);

        canvas.drawRect(rect,  paint);

        // Draw the inner marker
        left = posToTime * canvas.getWidth() - triMarkWidth / 2.0f - barWidth;
        right = left + triMarkWidth;

        rect.set(left, top, right, bottom);
        com.melmemex.fivetv.overlay.GraphicsUtil.applyColorAlpha(offset == 0 ? com.melmemex.fivetv.Theme.epgNow1 : com.melmemex.fivetv.Theme.epgNow1Shifted, animProgress, paint);
        canvas.drawRect(rect, paint);

        // Finishes an adjustOffset request: the row given the new mode now has its own offset,
        // which is copied to every row.
        if (index >= 0) {
            syncItemOffset(index);
            index = -1;
        }

        if (selection == null) {
            return null;
        }

        // A row was chosen: align all rows to its offset and pass its index on.
        if (selection[0] != -1) {
            int item_index = selection[0];
            syncItemOffset(item_index);
            controller.onProgramIndexSelected(item_index);
            return selection;
        }

        // Above 200 goes right; 101 to 200 goes left.
        if (selection[1] > 200) {
            config.onRightKey(0, false);
        } else if (selection[1] > 100) {
            config.onLeftKey(0, false);
        }

        return selection;
    }

    /**
     * Builds one timeline row per programme in list order; null clears the list.
     */
    public void setPrograms(ArrayList<com.melmemex.fivetv.channel.ChannelProgram> programs) {
        if (programs == null) {
            setItems((ArrayList<com.melmemex.fivetv.overlay.HighlightBox>) null);
            return;
        }

        ArrayList<com.melmemex.fivetv.overlay.HighlightBox> boxes = new ArrayList<>(programs.size());

        // Create new items for each program
        for (int i = 0; i < programs.size(); ++i) {
            com.melmemex.fivetv.clockwidget.ProgramTimeline box = new com.melmemex.fivetv.clockwidget.ProgramTimeline();

            box.styleA = 201;
            box.styleB  = com.melmemex.fivetv.Theme.epgProgramme;
            box.dataSource = programs.get(i);
            boxes.add(box);
        }

        setItems(boxes);
    }

    /**
     * Reads the given row's offset and applies it to every row, that row included; every item is
     * expected to be a ProgramTimeline.
     */
    private void syncItemOffset(int item_index) {
        offset = ((com.melmemex.fivetv.clockwidget.ProgramTimeline) items.get(item_index)).getOffset();

        //Apply the new offset to all the other items
        for (com.melmemex.fivetv.overlay.HighlightBox box : items) {
            ((com.melmemex.fivetv.clockwidget.ProgramTimeline)box).setOffset(offset);
        }
    }

    /**
     * The active event of the selected row, or null when nothing is selected.
     */
    public com.melmemex.fivetv.epg.EpgEvent getSelectedProgram() {
        if (items != null) {
            int index = getSelectedIndex();

            if (index >= 0) {
                return ((com.melmemex.fivetv.clockwidget.ProgramTimeline) items.get(index)).getActiveItem();
            }
        }

        return null;
    }

    /**
     * Makes the next draw report the selection again, even if it has not changed.
     */
    public void clearLastProgram() {
        lastProgram = null;
    }

    /**
     * Mode 0 resets every row and the shared offset at once. Any other mode goes to the selected
     * row, and the other rows follow on the next draw through index. With no rows or no selection
     * nothing happens.
     */
    public void adjustOffset(int mode) {
        if (items == null) {
            // If no programs are available, no offset can be set
            return;
        }

        // Set the offset
        if (mode == 0) {
            // No offset, apply it to all items immediately
            for (com.melmemex.fivetv.overlay.HighlightBox box : items) {
                ((com.melmemex.fivetv.clockwidget.ProgramTimeline) box).setOffset(0);
            }

            offset = 0;
        } else if (getSelectedIndex() >= 0) {
            // Update the selected item, the other items follow on the next draw
            index = getSelectedIndex();
            ((com.melmemex.fivetv.clockwidget.ProgramTimeline) items.get(index)).setMode(mode);
        }
    }

    /**
     * Only has an effect when the active item is a TimedBadgeWrapper.
     */
    public void setLevel(int level) {
        // Pass the duration to the title item
        if (activeItem != null && activeItem instanceof com.melmemex.fivetv.clockwidget.TimedBadgeWrapper) {
            ((com.melmemex.fivetv.clockwidget.TimedBadgeWrapper) activeItem).setDuration(level);
        }
    }

    /**
     * True while the shared offset is not zero.
     */
    public boolean isShifted() {
        return offset != 0;
    }

    public void setProgramSelectListener(ProgramSelectListener l) {
        listener = l;
    }

        /**
         * Called from draw with the selected event whenever it differs from lastProgram.
         */
        private ProgramSelectListener listener = null;
    private com.melmemex.fivetv.epg.EpgEvent lastProgram = null;

}
