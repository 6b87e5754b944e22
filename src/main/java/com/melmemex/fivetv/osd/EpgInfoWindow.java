/*
 * Shows one channel's programme guide entry: a header pane with the time range, the title and a
 * progress indicator, an optional description bar, and up to 15 schedule rows. setProgram stores a
 * ChannelProgram, and offsetTime picks which event counts as current by being passed to
 * updateCurrent. updateState compares the current slot with the last one seen and records a
 * pending request. applyPendingChange consumes that request at the start of each draw and rebuilds
 * the header and rows. Selections reported by the base draw are turned back into offsetTime
 * changes, so a move shows up on the next frame.
 */
package com.melmemex.fivetv.osd;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.melmemex.fivetv.MainActivity;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

public class EpgInfoWindow extends com.melmemex.fivetv.overlay.WheelList {
    /**
     * Header item, kept as the active item; its title holds the "start - end" text and its
     * subtitle the event title.
     */
    private com.melmemex.fivetv.clockwidget.BadgeItem mainPane = null;
    /**
     * Description bar; it is put in the list, always as item 0, only when the event has a category
     * or a description.
     */
    private com.melmemex.fivetv.clockwidget.BarItem description = null;
    /**
     * Height of the description bar slot, three units tall; also used to size the bar's text
     * lines.
     */
    private float itemHeight;
    /**
     * Start and end in milliseconds of the shown slot; zero means unknown and turns the progress
     * indicator off.
     */
    private long progressStart = 0;
    private long progressEnd = 0;
    /**
     * Instance built by setProgram from the caller's program; updateCurrent(offsetTime) moves its
     * currentIndex and currentSlot.
     */
    private com.melmemex.fivetv.channel.ChannelProgram niceProgram = null;

        /**
         * Last currentSlot seen by updateState, compared with equals to detect a change of event.
         */
        private com.melmemex.fivetv.epg.EpgEvent program = null;
    /**
     * -100 means nothing pending, -1 means the programme data went away, 2 means the current slot
     * changed; applyPendingChange resets it to -100.
     */
    private int pendingRequest = -100;

        /**
         * Zero follows the present time; otherwise it is the start time of a chosen event, handed
         * to updateCurrent.
         */
        private long offsetTime = 0;
    private SimpleDateFormat timeFormatter = null;

        /**
         * Row position of the current event among the schedule rows (0 or 1), or -1 before rows
         * exist; draw uses it to turn a selected row into a relative move.
         */
        private int moveBy = -1;

    public EpgInfoWindow(com.melmemex.fivetv.OverlayView view) {
        super(view, 0, 0, 0, 0, 0, 0, 0);

        // Three unit heights tall.
        itemHeight = 3 * com.melmemex.fivetv.OverlayView.unitHeight;

        if (com.melmemex.fivetv.OverlayView.useTwentyFourHour) {
            timeFormatter = new SimpleDateFormat("HH:mm", Locale.US);
        } else {
            DateFormatSymbols symbols = new DateFormatSymbols(Locale.getDefault());
            // The am/pm markers are overridden to lower case, so "hh:mm a" prints for example
            // "07:30 pm".
            symbols.setAmPmStrings(new String[]{"am", "pm"});
            timeFormatter = new SimpleDateFormat("hh:mm a", Locale.US);
            timeFormatter.setDateFormatSymbols(symbols);
        }

        setMargins(new float[]{0.003f, 0, 0.003f, 0.006f});
        setAutoCenter(false);
        setInnerMargins(new float[]{0.003f, 0, 0.003f, 0.006f});
        // The overridden onChanged sets each item's rectangle itself.
        setLayoutEnabled(false);

        // Set up the time progress item
        mainPane = new com.melmemex.fivetv.clockwidget.BadgeItem();
        mainPane.fillColor = com.melmemex.fivetv.Theme.windowTitleBackground;
        mainPane.subtitleSize = com.melmemex.fivetv.Theme.windowTitle;
        mainPane.titleSize = com.melmemex.fivetv.Theme.epgTime;

        mainPane.showIndicator = true;
        mainPane.titleSpacing = 302;
        mainPane.subtitleSpacing = 303;

        mainPane.setAnimation(true, 2000, 2000);

        setActiveItem(mainPane);

        // Setup the description bar.
        description = new com.melmemex.fivetv.clockwidget.BarItem();
        description.noFill = false;
        description.textColor = com.melmemex.fivetv.Theme.windowItem;
        // Five text lines fit in the bar once the top and bottom margins and 0.02 of padding are
        // taken off; e.g. itemHeight 0.15 with margins 0.01 each gives (0.15 - 0.04) / 5 = 0.022.
        description.lineHeight  = (itemHeight - (description.getMargins()[0] + description.getMargins()[2] + 0.02f)) / 5.0f;
        description.styleId = 301;
    }

    /**
     * Moves the chosen event by the given number of places from the current one, by setting
     * offsetTime to that event's start time. A target outside the schedule is ignored. For
     * example, currentIndex 5 and by -1 selects event 4. The change shows after the next
     * updateState.
     */
    private void moveSelection(int by) {
        if (by == 0) {
            return;
        }

        // Refresh first so currentIndex matches the present offsetTime before it is used as the
        // base of the move.
        updateState();

        if (niceProgram != null && niceProgram.currentIndex >= 0  && niceProgram.schedule.events.size() > 0) {
            // Current selection can be moved
            int new_index = niceProgram.currentIndex + by;

            if (new_index >= 0 && new_index < niceProgram.schedule.events.size()) {
                offsetTime = niceProgram.schedule.events.get(new_index).startTime;
            }
        }
    }

    /**
     * Rebuilds the header and rows when a request is pending. updateState stores only results -1
     * and 2, so a request set by an earlier call, such as getSelectedProgram or moveSelection,
     * stays pending until this runs even if this call finds no change.
     */
    private void applyPendingChange() {
        updateState();

        if (pendingRequest == -100) {
            return;
        }

        // Stops draw from turning selections into moves until new rows exist.
        moveBy = -1;

        // Programme data is gone: clear the header text and remove all rows.
        if (pendingRequest == -1) {
            progressStart = progressEnd = 0;

            mainPane.titleText = null;
            mainPane.subtitleText = null;
            setActiveItem(mainPane);

            setItems((ArrayList<com.melmemex.fivetv.overlay.HighlightBox>) null);
        } else if (pendingRequest == 2) {
            // The current program has changed
            if (niceProgram.currentSlot.startTime == 0 || niceProgram.currentSlot.endTime == 0) {
                progressStart = progressEnd = 0;
                mainPane.titleText = null;
            } else {
                progressStart = niceProgram.currentSlot.startTime;
                progressEnd = niceProgram.currentSlot.endTime;

                // Gives for example "20:00 - 21:30".
                mainPane.titleText = timeFormatter.format(progressStart) + " - " + timeFormatter.format(progressEnd);
            }

            // desc ends up null when the slot has neither a category nor a description; otherwise
            // the category line comes first, then the description.
            String desc = null, category = null;
            mainPane.subtitleText = niceProgram.currentSlot.title;
            setActiveItem(mainPane);

            if (com.melmemex.fivetv.OverlayView.rtlLayout) {
                if (niceProgram.currentSlot.category != null) {
                    // In right-to-left layout the label is wrapped in U+202B (right-to-left
                    // embedding) and U+202C (pop directional formatting).
                    category = "\u202b{" + MainActivity.appContext.getString(br.com.alfadev.alfatv.R.string.osd_epg_info_window_category) + ": }\u202c" + niceProgram.currentSlot.category;
                }

                if (niceProgram.currentSlot.description != null) {
                    desc = (category == null ? "" : category + "\n") + "\u202b{" + MainActivity.appContext.getString(br.com.alfadev.alfatv.R.string.osd_epg_info_window_description) + ": }\u202c" + niceProgram.currentSlot.description;
                } else {
                    desc = category;
                }
            } else {
                if (niceProgram.currentSlot.category != null) {
                    category = "{" + MainActivity.appContext.getString(br.com.alfadev.alfatv.R.string.osd_epg_info_window_category) + ":} " + niceProgram.currentSlot.category;
                }

                if (niceProgram.currentSlot.description != null) {
                    desc = (category == null ? "" : category + "\n") + "{" + MainActivity.appContext.getString(br.com.alfadev.alfatv.R.string.osd_epg_info_window_description) + ":} " + niceProgram.currentSlot.description;
                } else {
                    desc = category;
                }
            }

            description.text = desc;

            // Generate the list of schedule entries around the current one
            int position = 0;
            // Room for 15 schedule rows plus the description bar.
            ArrayList<com.melmemex.fivetv.overlay.HighlightBox> items = new ArrayList<>(15 + (desc == null ? 0 : 1));

            if (desc != null) {
                items.add(description);
            }

            if (niceProgram.schedule != null && niceProgram.schedule.events != null && niceProgram.currentIndex >= 0) {
                // When an earlier event exists it is shown as the first row, so the current event
                // sits at row position 1.
                if (niceProgram.currentIndex > 0) {
                    ++position;
                }

                moveBy = position;

                boolean includeReminder = com.melmemex.fivetv.epg.ReminderStore.isEnabled();

                // Walks at most 15 schedule entries starting from position places before the
                // current one. For example, currentIndex 7 with position 1 covers entries 6 to 20,
                // cut short at the end of the schedule.
                for (int i = niceProgram.currentIndex - position; i < niceProgram.currentIndex - position + 15 && i < niceProgram.schedule.events.size();
                     ++i) {
                    // Check if the start time is known
                    if (niceProgram.schedule.events.get(i).startTime == 0) {
                        // No start time, ignore the entry
                        continue;
                    }

                    com.melmemex.fivetv.clockwidget.LabeledPanel item = new com.melmemex.fivetv.clockwidget.LabeledPanel();

                    item.setAnimation(false, 0, 0);
                    // Only the current event is filled, with a different colour while the view is
                    // shifted away from the present time.
                    item.fillColor = i == niceProgram.currentIndex ? (offsetTime == 0 ? com.melmemex.fivetv.Theme.epgProgrammeSelectedBackground : com.melmemex.fivetv.Theme.epgProgrammeShiftedSelectedBackground) : 0;
                    item.subtitleSize = com.melmemex.fivetv.Theme.windowItem;
                    item.titleSize = com.melmemex.fivetv.Theme.epgTime;
                    item.subtitleText = timeFormatter.format(niceProgram.schedule.events.get(i).startTime);
                    item.titleText = niceProgram.schedule.events.get(i).title;
                    item.titleSpacing = 302;
                    item.subtitleSpacing = 303;

                    // Try to fill in the reminder icon, if reminders are enabled
                    if (includeReminder && com.melmemex.fivetv.epg.ReminderStore.isScheduled(niceProgram.schedule.events.get(i), niceProgram)) {
                        ArrayList<Bitmap> images = new ArrayList<Bitmap>();
                        images.add(com.melmemex.fivetv.Theme.getIcon(3003));
                        item.setImages(images);
                    }

                    items.add(item);
                }
            }

            setItems(items);
        }

        // Marks the request as handled.
        pendingRequest = -100;
    }

    /**
     * Returns 0 when there is no slot now and there was none before, 1 when the slot is unchanged,
     * -1 when the slot disappeared, and 2 when it changed. Only -1 and 2 are stored as a pending
     * request.
     */
    private int updateState() {
        if (niceProgram != null) {
            // Recompute the current slot for the chosen time before comparing.
            niceProgram.updateCurrent(offsetTime);
        }

        int result;
        if (niceProgram == null || niceProgram.currentSlot == null) {
            if (program == null) {
                // No changes
                return 0;
            } else {
                // No program data any more
                program = null;
                result = -1;
            }
        } else if (!niceProgram.currentSlot.equals(program)) {
            // Current program has changed
            program = niceProgram.currentSlot;
            result = 2;
        } else {
            return 1;
        }

        pendingRequest = result;
        return result;
    }

    /**
     * Keeps a new ChannelProgram built from the argument, so updateCurrent runs on that instance.
     * offsetTime goes back to following the present time. program is not reset; the next
     * updateState detects the change through equals.
     */
    public void setProgram(com.melmemex.fivetv.channel.ChannelProgram niceProgram) {
        if (niceProgram == null) {
            this.niceProgram = null;
        } else {
            this.niceProgram = new com.melmemex.fivetv.channel.ChannelProgram(niceProgram);
        }

        offsetTime = 0;
    }

    @Override
    public int[] draw(Canvas canvas) {
        // Apply pending changes before drawing so the header and rows match the current slot.
        applyPendingChange();

        // Progress is shown only while following the present time with known, distinct times. For
        // example, a 20:00–21:00 slot at 20:15 gives 0.25.
        if (progressStart == 0 || progressEnd == 0 || progressStart == progressEnd || offsetTime != 0) {
            // Cannot compute a progress bar
            mainPane.setIndicatorProgress(-1.0f);
        } else {
            // Compute progress bar value
            mainPane.setIndicatorProgress((float)(System.currentTimeMillis() - progressStart) / (float)(progressEnd - progressStart));
        }

        // A null result means no input to handle this frame.
        int[] selection = super.draw(canvas);

        if (selection == null) {
            return null;
        }

        // No item chosen: selection[1] above 200 steps to the next event, 101 to 200 to the
        // previous one, and 100 or less is returned unchanged.
        if (selection[0] == -1) {
            int direction;

            if (selection[1] > 200) {
                direction = 1;
            } else if (selection[1] <= 100) {
                return selection;
            } else {
                direction = 2;
            }

            selectNeighbor(direction);
            return selection;
        }

        // Check if the box is selected and if a move in the list is needed
        int index = selection[0];

        // The description bar is item 0, so the index is shifted to count schedule rows only.
        if (items.get(0) instanceof com.melmemex.fivetv.clockwidget.BarItem) {
            --index;
        }

        // The move is relative to the current row. For example, with moveBy 1, choosing row 3
        // moves two events forward.
        if (moveBy >= 0 && index >= 0) {
            moveSelection(index - moveBy);
        }

        return selection;
    }

    /**
     * Stacks the items top to bottom. The description bar, when present, takes an itemHeight slot
     * and every other item one unit; with the bar, item i starts at relTop + topPadding +
     * itemHeight + unitHeight * (i - 1).
     */
    @Override
    public void onChanged() {
        // Handle custom layout stuff
        if (items == null || items.size() <= 0) {
            return;
        }

        boolean skipOne = false;

        for (int i = 0; i < items.size(); ++i) {
            if (i == 0 && items.get(i) instanceof com.melmemex.fivetv.clockwidget.BarItem) {
                // The description takes the first, taller slot
                skipOne = true;
                items.get(0).setRect(relLeft, relTop + topPadding, relWidth, itemHeight);
            } else {
                items.get(i).setRect(relLeft, relTop + topPadding + (skipOne ? itemHeight + com.melmemex.fivetv.OverlayView.unitHeight * (i - 1) : com.melmemex.fivetv.OverlayView.unitHeight * i),
                        relWidth, com.melmemex.fivetv.OverlayView.unitHeight);
            }
        }
    }

    /**
     * Direction 1 picks the next event and 2 the previous one, both stopping at the ends of the
     * schedule. Direction 0 returns to following the present time (offsetTime 0). Any other value
     * is ignored.
     */
    public void selectNeighbor(int direction) {
        long change = 0;

        switch(direction) {
            case 1:
                updateState();

                if (niceProgram == null || niceProgram.currentIndex < 0 || niceProgram.schedule.events.size() <= 0) {
                    return;
                }

                if (niceProgram.currentIndex >= niceProgram.schedule.events.size() - 1) {
                    // Don't allow further shifts
                    return;
                }

                change = niceProgram.schedule.events.get(niceProgram.currentIndex + 1).startTime;

                break;

            case 2:
                updateState();

                if (niceProgram == null || niceProgram.currentIndex < 0 || niceProgram.schedule.events.size() <= 0) {
                    return;
                }

                if (niceProgram.currentIndex <= 0) {
                    // Don't allow further shifts
                    return;
                }

                change = niceProgram.schedule.events.get(niceProgram.currentIndex - 1).startTime;

                break;

            case 0:
                break;

            default:
                return;
        }

        offsetTime = change;
    }

    /**
     * The value is forwarded as the header's duration.
     */
    public void setProgress(int value) {
        // Pass the duration to the time item
        if (mainPane != null) {
            mainPane.setDuration(value);
        }
    }

    /**
     * True while an event other than the live one is chosen.
     */
    public boolean isShifted() {
        return offsetTime != 0;
    }

    /**
     * Returns the current slot only when updateState reports it present (1 or 2). Because
     * updateState may record a pending request here, the next draw can rebuild the view.
     */
    public com.melmemex.fivetv.epg.EpgEvent getSelectedProgram() {
        int result = updateState();

        if (result != 1 && result != 2 || niceProgram == null) {
            return null;
        }

        return niceProgram.currentSlot;
    }
}
