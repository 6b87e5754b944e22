package com.melmemex.fivetv.catchup;

/**
 * The catch-up settings of a channel, from the M3U attributes catchup (the type),
 * catchup-source (the archive URL template) and catchup-days.
 */
public class CatchupBuilder
{
    private final String type;
    public String source = null;
    // Archive depth in days.
    public int duration = 0;
    public long timeshiftMillis = 0;

    public CatchupBuilder(String type)
    {
        this.type = type;
    }

    public CatchupBuilder build()
    {
        // The long literal keeps the product in long. For example, 7 days gives 604800000. Until
        // build runs, the value stays 0, which puts no depth limit on seek.
        timeshiftMillis = duration * 86400000L;
        return this;
    }

    public String getType()
    {
        return type;
    }
}
