package com.melmemex.fivetv.epg;

/**
 * An EPG source: an XMLTV file at a URL or a local path. index -1 is the default (provider)
 * source, positive indexes are the user's.
 */
public class EpgSource
{
    public long id = 0;
    public int index = 0;
    public String code = null;
    public String path = null;
    // 1 = XMLTV, 2 = an archive of it (a .zip URL)
    public int type = 1;
    public int kind = 0;
    // Days between downloads.
    public int interval = 1;
    public int enabled = 0;

    // Set for each loading pass: the local file key, and whether the source changed since the last one.
    public String name = null;
    public boolean changed = false;

    /** The bare name of the local copy in the app's files folder. */
    public String fileName()
    {
        // Without a pass name the key comes from code. For example, code "3" gives "epg3.xmltv",
        // and a null code gives "epgnull.xmltv".
        return (name != null ? name : "epg" + code) + ".xmltv";
    }

    public String getConfig()
    {
        return path;
    }
}
