package com.melmemex.fivetv.epg;

import com.melmemex.fivetv.UpdateThread;

/** Imports the sources that come as an archive (a .zip URL): their XMLTV is read from it. */
public class EpgDownloader
{
    public static int download(EpgSource source, UpdateThread thread)
    {
        // This only hands the source to the XMLTV importer and returns its result.
        return new EpgXmltvParser(thread).importXmltv(source);
    }
}
