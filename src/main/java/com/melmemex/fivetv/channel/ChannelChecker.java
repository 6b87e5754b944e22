package com.melmemex.fivetv.channel;

import com.melmemex.fivetv.MainActivity;
import com.melmemex.fivetv.UpdateThread;
import com.melmemex.fivetv.util.ProgressReporter;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Keeps the local copy of each playlist that comes from a URL, in the app's files folder under
 * the playlist's file key.
 */
public class ChannelChecker
{
    public ChannelChecker(UpdateThread thread)
    {
    }

    static File localCopy(Playlist p)
    {
        return new File(MainActivity.appContext.getFilesDir(), p.fileKey + ".playlist");
    }

    private static boolean sameContent(File a, File b) throws IOException
    {
        // Files of different lengths differ, so no bytes need reading.
        if (a.length() != b.length()) return false;
        InputStream x = new BufferedInputStream(new FileInputStream(a));
        InputStream y = new BufferedInputStream(new FileInputStream(b));
        try
        {
            for (int c; (c = x.read()) != -1; )
                if (c != y.read()) return false;
            return true;
        }
        finally
        {
            x.close();
            y.close();
        }
    }

    /** Downloads the playlist; true when its content is new. A local file is read in place. */
    public boolean update(Playlist p)
    {
        // A playlist without a scheme is a local file and is read in place. Nothing is downloaded.
        if (!p.url.contains("://")) return false;
        File copy = localCopy(p);
        // Downloading into a side file leaves the old copy intact when the download fails.
        File fresh = new File(copy.getPath() + ".new");
        if (!ProgressReporter.downloadFile(fresh.getAbsolutePath(), p.url, 8000, 15000)) return false;
        try
        {
            // If the comparison fails with an IOException, the download counts as new content.
            if (copy.isFile() && sameContent(copy, fresh))
            {
                fresh.delete();
                return false;
            }
        }
        catch (IOException ignored)
        {
        }
        // How renameTo treats an existing target differs by platform, so the old copy goes first.
        // True only if the rename succeeded.
        copy.delete();
        return fresh.renameTo(copy);
    }
}
