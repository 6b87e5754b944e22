package com.melmemex.fivetv.epg;

import com.melmemex.fivetv.MainActivity;
import com.melmemex.fivetv.UpdateThread;
import com.melmemex.fivetv.util.ProgressReporter;

import java.io.File;

/** Keeps the local copy of each EPG source fresh, by its update interval in days. */
public class EpgChecker
{
    public EpgChecker(UpdateThread thread)
    {
    }

    /** Downloads the source when it is due, changed or forced; true when a new copy is there. */
    public boolean update(EpgSource source, boolean force)
    {
        File file = new File(MainActivity.appContext.getFilesDir(), source.fileName());
        long age = System.currentTimeMillis() - file.lastModified();
        // An interval below 1 counts as one day. A missing file fails isFile, so it is always
        // fetched, as is a changed source.
        if (!force && !source.changed && file.isFile() && age < Math.max(1, source.interval) * 86400000L)
            return false;
        // A path without a scheme is a local file. It becomes a file: URI so the same download
        // call reads it.
        String url = source.path.contains("://") ? source.path : new File(source.path).toURI().toString();
        return ProgressReporter.downloadFile(file.getAbsolutePath(), url, 8000, 30000);
    }
}
