package com.melmemex.fivetv.catchup;

import com.melmemex.fivetv.channel.ChannelProgram;

import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Archive (catch-up) playback of a channel: the archive URL for a time span, from the channel's
 * catch-up type and source template. The span is the channel's startTime to endTime; the player
 * plays archiveUrl while it is set.
 */
public class Catchup
{
    /** 0 when the channel has no archive, 1 when it has one. */
    public static int getArchiveState(ChannelProgram channel)
    {
        CatchupBuilder catchup = channel.channelInfo;
        // url() also returns null for an unknown type, or a type that needs a source when none is
        // set. Either way the channel counts as having no archive.
        return (catchup != null && catchup.getType() != null && url(channel, 0, 0) != null) ? 1 : 0;
    }

    /**
     * Plays the archive from time to end. False when the channel has no archive or the time is
     * outside it; the channel is then left as it was.
     */
    public static boolean seek(ChannelProgram channel, int mode, long time, long end)
    {
        // The start must come before both the span end and the present time.
        if (getArchiveState(channel) == 0 || time >= end || time >= System.currentTimeMillis()) return false;
        long depth = channel.channelInfo.timeshiftMillis;
        // A depth of 0 puts no lower bound on the start. Otherwise the start must lie within depth
        // milliseconds of now.
        if (depth > 0 && time < System.currentTimeMillis() - depth) return false;
        // Fields change only after every check has passed, so a false return leaves the channel
        // untouched.
        channel.startTime = time;
        channel.endTime = end;
        channel.archiveUrl = url(channel, time, end);
        return true;
    }

    /** Plays the archive of the channel's span from its start. */
    public static void start(ChannelProgram channel)
    {
        // A startTime of 0 means no span. archiveUrl is then cleared, and the channel plays live.
        channel.archiveUrl = (getArchiveState(channel) != 0 && channel.startTime != 0)
                ? url(channel, channel.startTime, channel.endTime) : null;
    }

    private static String url(ChannelProgram channel, long start, long end)
    {
        // Locale.US keeps the match independent of the device locale, such as its rules for i and
        // I.
        String type = channel.channelInfo.getType().toLowerCase(Locale.US);
        String source = channel.channelInfo.source;
        String live = channel.name;
        String template;
        // Uses & when the live URL already carries a query.
        if (type.equals("shift") || type.equals("timeshift"))
            template = live + (live.contains("?") ? "&" : "?") + "utc={utc}&lutc={lutc}";
        else if (type.equals("append"))
            template = (source == null) ? null : live + source;
        else if (type.equals("default"))
            template = (source == null) ? null : source.contains("://") ? source : live + source;
        else
            template = null;
        return (template == null) ? null : fill(template, start, end);
    }

    private static String fill(String template, long start, long end)
    {
        // All values are whole seconds. For example, start 1000000 ms and end 4600000 ms give
        // utc=1000, utcend=4600 and duration=3600.
        long now = System.currentTimeMillis() / 1000;
        long from = start / 1000;
        long to = end / 1000;
        // The date fields are in UTC, not local time. A start of 0 gives Y=1970, m=01, d=01, H=00.
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"), Locale.US);
        c.setTimeInMillis(start);
        String[][] values = {
                {"utcend", Long.toString(to)}, {"end", Long.toString(to)},
                {"utc", Long.toString(from)}, {"start", Long.toString(from)}, {"timestamp", Long.toString(from)},
                {"lutc", Long.toString(now)}, {"now", Long.toString(now)},
                {"duration", Long.toString(to - from)}, {"offset", Long.toString(now - from)},
                {"Y", String.format(Locale.US, "%04d", c.get(Calendar.YEAR))},
                {"m", String.format(Locale.US, "%02d", c.get(Calendar.MONTH) + 1)},
                {"d", String.format(Locale.US, "%02d", c.get(Calendar.DAY_OF_MONTH))},
                {"H", String.format(Locale.US, "%02d", c.get(Calendar.HOUR_OF_DAY))},
                {"M", String.format(Locale.US, "%02d", c.get(Calendar.MINUTE))},
                {"S", String.format(Locale.US, "%02d", c.get(Calendar.SECOND))}};
        String url = template;
        for (String[] v : values)
            url = url.replace("${" + v[0] + "}", v[1]).replace("{" + v[0] + "}", v[1]);
        return url;
    }
}
