package com.melmemex.fivetv.osd;

/** The owner of the channel rows: told which row the EPG grid picked. */
public interface ChannelPanel {
    /**
     * The index is the row the grid picked, in the panel's own row order.
     */
    void onProgramIndexSelected(int index);
}
