/*
 * Walks a channel list, downloads each channel's logo URL into the logos folder under a name made
 * from the URL, and sets the channel's logoUrl to that bare file name. download and
 * downloadSupposed differ only in where the URL comes from. Both clear the stop flag on entry and
 * check it before each channel, so stop ends a pass after the channel in hand.
 */
package com.melmemex.fivetv.logo;

import android.text.TextUtils;

import com.melmemex.fivetv.UpdateThread;
import com.melmemex.fivetv.channel.ChannelProgram;
import com.melmemex.fivetv.util.ProgressReporter;

import java.io.File;
import java.util.ArrayList;

/**
 * Downloads channel logos into the logos folder, on the loader's thread, and points each channel
 * at its file.
 */
public class LogoDownloader
{
    private final UpdateThread thread;
    private volatile boolean stopped = false;

    public LogoDownloader(UpdateThread thread)
    {
        this.thread = thread;
    }

    private void fetch(ChannelProgram channel, String url, boolean forTv, File dir)
    {
        String name = LogoUtils.getFileName(url);
        File file = new File(dir, name);
        // An existing file counts as downloaded, so a URL already stored is not fetched again; a
        // failed download leaves the channel unchanged.
        if (file.isFile() || ProgressReporter.downloadFile(file.getAbsolutePath(), url, 4000, 8000))
        {
            // With forTv, a logoUrl that is already a local name is kept in channelLogo before
            // being replaced.
            if (forTv && channel.logoUrl != null && !channel.logoUrl.contains("://"))
                channel.channelLogo = channel.logoUrl;
            channel.logoUrl = name;
        }
    }

    /**
     * The logo of each channel comes from its playlist (tvg-logo), or with supposed set from a
     * supposed URL that replaced it.
     */
    public void download(ArrayList<ChannelProgram> channels, boolean supposed, boolean forTv)
    {
        stopped = false;
        File dir = new File(ProgressReporter.getLogoDir());
        for (int i = 0; i < channels.size() && !stopped; i++)
        {
            ChannelProgram channel = channels.get(i);
            // After a fetch, logoUrl holds a bare file name without "://", so a later supposed
            // pass uses tvgLogo instead.
            String url = (supposed && channel.logoUrl != null && channel.logoUrl.contains("://"))
                    ? channel.logoUrl : channel.tvgLogo;
            if (!TextUtils.isEmpty(url) && url.contains("://")) fetch(channel, url, forTv, dir);
            // Progress is the percent of channels done: after the 2nd of 4, it reports 50.
            ProgressReporter.report(100f * (i + 1) / channels.size(), false, thread);
        }
    }

    public void downloadSupposed(ArrayList<ChannelProgram> channels, boolean forTv)
    {
        stopped = false;
        File dir = new File(ProgressReporter.getLogoDir());
        for (int i = 0; i < channels.size() && !stopped; i++)
        {
            String url = LogoUtils.getLogoUrl(channels.get(i).signature);
            if (!TextUtils.isEmpty(url)) fetch(channels.get(i), url, forTv, dir);
        }
    }

    public void stop()
    {
        stopped = true;
    }
}
