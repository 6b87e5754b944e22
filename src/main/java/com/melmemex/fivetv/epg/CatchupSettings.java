package com.melmemex.fivetv.epg;

import java.util.ArrayList;

/**
 * An EPG channel: an XMLTV channel and its programmes, ordered by start time. The display name is
 * stored upper case with '_' for ' '.
 */
public class CatchupSettings implements Comparable<CatchupSettings>
{
    public long id = 0;
    public String xmltvId = null;
    public String displayName = null;
    public ArrayList<EpgEvent> events = new ArrayList<>();

    public String getName()
    {
        return displayName != null ? displayName : xmltvId;
    }

    public String getSubtitle()
    {
        return xmltvId;
    }

    @Override
    public int compareTo(CatchupSettings other)
    {
        // A null name or id is compared as the text "null" rather than throwing. Equal names are
        // ordered by xmltv id, so channels sharing a display name still sort the same way every
        // time.
        int byName = String.valueOf(getName()).compareTo(String.valueOf(other.getName()));
        return byName != 0 ? byName : String.valueOf(xmltvId).compareTo(String.valueOf(other.xmltvId));
    }
}
