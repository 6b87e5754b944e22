package com.melmemex.fivetv.channel;

/**
 * A playlist source: a URL or a local file, in M3U or XSPF format. Rows with numPref -1 are the
 * default (provider) playlist, the others are the user's numbered playlists.
 */
public class Playlist
{
    public long id = 0;
    public int numPref = 0;
    public String url = null;
    // 1 = M3U, 2 = XSPF
    public int format = 1;
    public String name = null;
    public boolean vod = false;
    public boolean checked = true;

    // Set for each loading pass: the local file key, the charset, and whether a new copy came in.
    public String fileKey = null;
    public String encoding = "UTF8";
    public boolean updated = false;

    /** The settings the provider cache is keyed by. */
    public String getConfig(boolean withFormat)
    {
        // The format joins the key only on request: url "a.m3u" with format 2 gives "a.m3u;2",
        // without it just "a.m3u".
        return withFormat ? url + ";" + format : url;
    }
}
