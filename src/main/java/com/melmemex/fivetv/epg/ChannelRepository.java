package com.melmemex.fivetv.epg;

import android.text.TextUtils;

import com.melmemex.fivetv.UpdateThread;
import com.melmemex.fivetv.channel.ChannelProgram;
import com.melmemex.fivetv.channel.ChannelUtils;

import java.util.ArrayList;

/**
 * Gives channels their programmes: each channel's EPG channel is found by its tvg-id, else by its
 * tvg-name or title as the XMLTV display name, and the programmes are moved by the channel's EPG
 * shift.
 */
public class ChannelRepository
{
    // How far back programmes are kept, for catch-up.
    private static final long HISTORY = 7 * 86400000L;
    private static ArrayList<CatchupSettings> channels = null;

    public ChannelRepository(UpdateThread thread)
    {
    }

    /** All EPG channels in their natural order, or null before an EPG was read. */
    public static ArrayList<CatchupSettings> getChannels()
    {
        return channels;
    }

    public static void setChannels(ArrayList<CatchupSettings> list)
    {
        channels = list;
    }

    static String displayName(String name)
    {
        return name == null ? null : name.replace(' ', '_').toUpperCase();
    }

    /**
     * Returns the number of programmes given out. The flags are the ones the loader passes (first
     * display, single channel); every pass reads the programmes the same way.
     */
    public int assignPrograms(ArrayList<ChannelProgram> list, boolean useCache, boolean firstDisplay, boolean single)
    {
        if (UpdateThread.epgDb == null || list == null) return 0;
        int count = 0;
        // Programmes that started more than seven days ago are skipped. The cut-off is moved back
        // by each channel's shift below, so the window still holds after shifting.
        long after = System.currentTimeMillis() - HISTORY;
        for (ChannelProgram channel : list)
        {
            // The tvg-id is tried first. The name falls back to the signature when tvg-name is
            // empty and is put into the stored display name form.
            CatchupSettings epg = UpdateThread.epgDb.findChannel(channel.epgId,
                    displayName(!TextUtils.isEmpty(channel.tvgName) ? channel.tvgName : channel.signature));
            if (epg == null)
            {
                // A channel with no match loses any schedule left from an earlier pass.
                channel.schedule = null;
                continue;
            }
            // The shift is in hours. For example, 2 adds 7,200,000 ms to each start and end.
            long shift = ChannelUtils.getEpgShift(channel) * 3600000L;
            epg.events = UpdateThread.epgDb.getEvents(epg, after - shift);
            for (EpgEvent event : epg.events)
            {
                event.startTime += shift;
                event.endTime += shift;
            }
            channel.schedule = epg;
            channel.updateCurrent();
            // This counts programmes, not channels.
            count += epg.events.size();
        }
        return count;
    }

    /** The same for the EPG assign mode, where each channel shows the EPG channel it got. */
    public int assignEpgs(ArrayList<ChannelProgram> list, boolean useCache)
    {
        return assignPrograms(list, useCache, false, false);
    }
}
