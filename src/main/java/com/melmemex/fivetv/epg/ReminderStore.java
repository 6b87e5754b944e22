package com.melmemex.fivetv.epg;

import com.melmemex.fivetv.MainActivity;
import com.melmemex.fivetv.channel.ChannelProgram;

import java.util.HashSet;
import java.util.Set;

/** Reminders for coming programmes, kept in the preferences: one per channel and start time. */
public class ReminderStore
{
    private static final String KEY = "pref_key_reminders";

    private static String key(EpgEvent event, ChannelProgram channel)
    {
        // A channel and start time make one key, so adding a reminder twice keeps one. A programme
        // whose start time moves no longer matches its reminder.
        return channel.name + "|" + event.startTime;
    }

    // The stored set, only to be read; a copy to change.
    private static Set<String> stored()
    {
        return MainActivity.prefs.getStringSet(KEY, new HashSet<String>());
    }

    private static Set<String> reminders()
    {
        return new HashSet<>(stored());
    }

    /** True while any reminder is set. */
    public static boolean isEnabled()
    {
        return !stored().isEmpty();
    }

    public static boolean isScheduled(EpgEvent event, ChannelProgram channel)
    {
        // This check takes null. add and remove read the event's fields directly.
        return event != null && channel != null && stored().contains(key(event, channel));
    }

    /** Sets a reminder for a programme that has not started yet; false for one that has. */
    public static boolean add(EpgEvent event, ChannelProgram channel)
    {
        // The check uses the clock at call time. A programme starting this very millisecond counts
        // as started.
        if (event.startTime <= System.currentTimeMillis()) return false;
        Set<String> set = reminders();
        set.add(key(event, channel));
        MainActivity.prefs.edit().putStringSet(KEY, set).apply();
        return true;
    }

    public static void remove(EpgEvent event, ChannelProgram channel)
    {
        Set<String> set = reminders();
        // Removing a reminder that was never set still writes the set back.
        set.remove(key(event, channel));
        MainActivity.prefs.edit().putStringSet(KEY, set).apply();
    }
}
