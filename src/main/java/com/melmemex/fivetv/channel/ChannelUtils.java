package com.melmemex.fivetv.channel;

import com.melmemex.fivetv.UpdateThread;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

public class ChannelUtils
{
    /**
     * Drops entries without a stream URL. A fresh load also drops repeats of the same channel (same
     * URL and title). The marks the user gave the channels are put back on them.
     */
    public static void normalize(ArrayList<ChannelProgram> channels, boolean groupsManagementMode, boolean fresh)
    {
        HashSet<String> seen = new HashSet<>();
        for (Iterator<ChannelProgram> it = channels.iterator(); it.hasNext(); )
        {
            ChannelProgram channel = it.next();
            // The first channel with a given name and signature is kept. seen.add returns false
            // for each later repeat.
            if (channel.name == null || channel.name.isEmpty() || (fresh && !seen.add(channel.name + "\n" + channel.signature)))
                it.remove();
        }
        // Marks are applied after the removals, so only to the channels that remain.
        if (UpdateThread.playlistDb != null)
            UpdateThread.playlistDb.applyChannelMarks(channels);
    }

    /** The EPG shift of the channel in hours, -10 to 10. */
    public static int getEpgShift(ChannelProgram channel)
    {
        // Clamped to the range. For example, 12 becomes 10 and -15 becomes -10.
        return Math.max(-10, Math.min(10, channel.tvgShift));
    }

    /** Whether the channel is hidden from the lists. */
    public static boolean isHidden(ChannelProgram channel)
    {
        return channel.hidden;
    }

    /** Whether the channel is left out of the channel search: hidden or locked. */
    public static boolean isExcluded(ChannelProgram channel)
    {
        return channel.hidden || channel.locked;
    }
}
