package com.melmemex.fivetv.epg;

/** One programme. Times are epoch milliseconds. */
public class EpgEvent
{
    /**
     * These are changed in place when ChannelRepository adds a channel's EPG shift.
     */
    public long startTime = 0;
    public long endTime = 0;
    public String title = null;
    public String description = null;
    public String category = null;
    // The EPG channel's xmltv id, filled when the programme is read back.
    public String channelId = null;
}
