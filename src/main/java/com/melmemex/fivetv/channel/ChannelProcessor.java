package com.melmemex.fivetv.channel;

import com.melmemex.fivetv.UpdateThread;

import java.util.ArrayList;
import java.util.HashMap;

public class ChannelProcessor
{
    /**
     * In the channels management mode the user's own order, the one stored from the last pass,
     * is kept: stored channels come first in their stored order, new ones follow as loaded.
     */
    public static ArrayList<ChannelProgram> process(ArrayList<ChannelProgram> channels, boolean manualMode, UpdateThread thread)
    {
        if (!manualMode || UpdateThread.playlistDb == null) return channels;
        ArrayList<ChannelProgram> stored = UpdateThread.playlistDb.getChannels(false, false, null);
        if (stored == null) return channels;
        HashMap<String, ChannelProgram> loaded = new HashMap<>();
        // Channels are matched by name and signature. A repeated key keeps the last channel in the
        // map.
        for (ChannelProgram channel : channels) loaded.put(channel.name + "\n" + channel.signature, channel);
        ArrayList<ChannelProgram> result = new ArrayList<>(channels.size());
        for (ChannelProgram channel : stored)
        {
            // Removing the match places each loaded channel at most once, even if the stored list
            // repeats it.
            ChannelProgram match = loaded.remove(channel.name + "\n" + channel.signature);
            if (match != null) result.add(match);
        }
        for (ChannelProgram channel : channels)
            if (loaded.containsKey(channel.name + "\n" + channel.signature)) result.add(channel);
        return result;
    }
}
