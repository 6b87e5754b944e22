/*
 * Turns a playlist file into ChannelProgram entries appended to the caller's list. load picks the
 * file to read and dispatches on format: 2 goes to the XSPF pull parser, and any other value goes
 * to the line-based M3U reader. The M3U reader holds one pending channel built from an #EXTINF
 * line. Later #EXTGRP and #EXTVLCOPT lines refine it, and the next non-comment line, which gives
 * the stream address, commits it. EPG URLs from #EXTM3U headers pile up in epgUrls across every
 * load until reset clears them.
 */
package com.melmemex.fivetv.channel;

import android.text.TextUtils;
import android.util.Log;
import android.util.Xml;

import com.melmemex.fivetv.UpdateThread;
import com.melmemex.fivetv.catchup.CatchupBuilder;
import com.melmemex.fivetv.logo.LogoUtils;
import com.melmemex.fivetv.util.ProgressReporter;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads playlists into channels: M3U with its #EXTINF attributes and #EXTVLCOPT options, and
 * XSPF. The EPG URLs named in M3U headers are collected across one loading pass.
 */
public class PlaylistLoader
{
    private static final String TAG = "PlaylistLoader";
    /**
     * Matches key="value" pairs. A key is letters, digits, underscore or hyphen, and a value can't
     * hold a double quote.
     */
    private static final Pattern ATTRIBUTE = Pattern.compile("([A-Za-z0-9_-]+)=\"([^\"]*)\"");

    /**
     * Stays null until some header names an EPG URL, so getEpgUrls returns null rather than an
     * empty list when none was seen since reset.
     */
    private ArrayList<String> epgUrls = null;

    public void reset()
    {
        epgUrls = null;
    }

    public ArrayList<String> getEpgUrls()
    {
        return epgUrls;
    }

    static HashMap<String, String> attributes(String line)
    {
        HashMap<String, String> map = new HashMap<>();
        // Keys are lower-cased so "TVG-ID" and "tvg-id" meet, and a repeated key keeps its last
        // value. For example, tvg-id="a" group-title="News" gives {tvg-id=a, group-title=News}.
        Matcher m = ATTRIBUTE.matcher(line);
        while (m.find()) map.put(m.group(1).toLowerCase(), m.group(2));
        return map;
    }

    /** Reads the playlist's local copy, or its own file; 0 when it was read. */
    public int load(Playlist p, ArrayList<ChannelProgram> out, boolean useCache, UpdateThread thread)
    {
        // A path containing "://" is read from the local copy ChannelChecker keeps; anything else
        // is opened as a file path. When there is no such file, load returns -1 without reading
        // anything.
        File file = p.url.contains("://") ? ChannelChecker.localCopy(p) : new File(p.url);
        if (!file.isFile()) return -1;
        try
        {
            InputStream in = new FileInputStream(file);
            try
            {
                if (p.format == 2) readXspf(in, p, out);
                else readM3u(in, p, out);
            }
            finally
            {
                // Closed in finally so the stream is released on a parse exception as well.
                in.close();
            }
        }
        catch (IOException | XmlPullParserException e)
        {
            Log.w(TAG, "Cannot read playlist " + p.url, e);
            // Channels appended to out before the failure stay there, even though the result is
            // -1.
            return -1;
        }
        // Progress is reported as complete only after a successful read.
        ProgressReporter.report(100, false, thread);
        return 0;
    }

    private void readM3u(InputStream in, Playlist p, ArrayList<ChannelProgram> out) throws IOException
    {
        // p.encoding is a charset name; an unknown name throws UnsupportedEncodingException, an
        // IOException, so load returns -1.
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, p.encoding));
        ChannelProgram channel = null;
        for (String line; (line = reader.readLine()) != null; )
        {
            line = line.trim();
            if (line.startsWith("#EXTM3U"))
            {
                HashMap<String, String> header = attributes(line);
                // url-tvg wins when both keys are present, and the value may list several URLs
                // separated by commas.
                String urls = header.containsKey("url-tvg") ? header.get("url-tvg") : header.get("x-tvg-url");
                if (!TextUtils.isEmpty(urls))
                {
                    if (epgUrls == null) epgUrls = new ArrayList<>();
                    // Each URL is trimmed, and empty or already collected ones are skipped, also
                    // across playlists in the same pass. For example, "a.xml, b.xml,a.xml" adds
                    // a.xml and b.xml.
                    for (String url : urls.split(","))
                        if (!url.trim().isEmpty() && !epgUrls.contains(url.trim())) epgUrls.add(url.trim());
                }
            }
            else if (line.startsWith("#EXTINF:"))
            {
                channel = new ChannelProgram();
                channel.source = p;
                // The title starts at the first comma after the last quote-comma, so a comma
                // inside a quoted value doesn't split. In #EXTINF:-1 group-title="A,B",My TV, the
                // comma after the closing quote is found and the title is "My TV". In
                // #EXTINF:-1,Name no quote is found, the search starts at 0, and the title is
                // "Name".
                int comma = line.lastIndexOf("\",");
                comma = line.indexOf(',', comma < 0 ? 0 : comma + 1);
                // With no comma the signature is null and the whole line is scanned for
                // attributes.
                channel.signature = comma < 0 ? null : line.substring(comma + 1).trim();
                HashMap<String, String> a = attributes(comma < 0 ? line : line.substring(0, comma));
                channel.epgId = a.get("tvg-id");
                channel.tvgName = a.get("tvg-name");
                channel.tvgLogo = a.get("tvg-logo");
                if (!TextUtils.isEmpty(channel.tvgLogo)) channel.logoUrl = LogoUtils.getFileName(channel.tvgLogo);
                channel.group = a.get("group-title");
                channel.radio = "true".equalsIgnoreCase(a.get("radio"));
                channel.description = a.get("description");
                channel.userAgent = a.get("user-agent");
                try
                {
                    // A fractional shift is rounded: "1.5" gives 2. A non-numeric value is ignored
                    // and tvgShift keeps its default.
                    if (a.containsKey("tvg-shift")) channel.tvgShift = Math.round(Float.parseFloat(a.get("tvg-shift")));
                }
                catch (NumberFormatException ignored)
                {
                }
                if (!TextUtils.isEmpty(a.get("catchup")))
                {
                    CatchupBuilder catchup = new CatchupBuilder(a.get("catchup"));
                    catchup.source = a.get("catchup-source");
                    try
                    {
                        // A non-integer catchup-days is ignored and the builder keeps its own
                        // duration.
                        if (a.containsKey("catchup-days")) catchup.duration = Integer.parseInt(a.get("catchup-days"));
                    }
                    catch (NumberFormatException ignored)
                    {
                    }
                    channel.channelInfo = catchup.build();
                }
            }
            else if (line.startsWith("#EXTGRP:") && channel != null)
            {
                // Used only when #EXTINF gave no group-title; substring(8) drops the "#EXTGRP:"
                // prefix.
                if (channel.group == null) channel.group = line.substring(8).trim();
            }
            else if (line.startsWith("#EXTVLCOPT:") && channel != null)
            {
                // substring(11) drops "#EXTVLCOPT:". Options without '=' are skipped, and only the
                // key is lower-cased. Since this runs after #EXTINF, http-user-agent overrides the
                // user-agent attribute.
                String option = line.substring(11).trim();
                int eq = option.indexOf('=');
                if (eq < 0) continue;
                String key = option.substring(0, eq).toLowerCase();
                String value = option.substring(eq + 1);
                if (key.equals("http-user-agent")) channel.userAgent = value;
                else if (key.equals("http-x-forwarded-for")) channel.xForwardedFor = value;
            }
            else if (!line.isEmpty() && !line.startsWith("#"))
            {
                // A URL line with no #EXTINF before it becomes a channel whose signature is the
                // URL itself.
                if (channel == null)
                {
                    channel = new ChannelProgram();
                    channel.source = p;
                    channel.signature = line;
                }
                channel.name = line;
                out.add(channel);
                // Cleared so that option lines after the URL don't attach to a channel already
                // committed.
                channel = null;
            }
        }
    }

    private void readXspf(InputStream in, Playlist p, ArrayList<ChannelProgram> out)
            throws IOException, XmlPullParserException
    {
        XmlPullParser parser = Xml.newPullParser();
        // The "UTF8" default is given to the parser as "UTF-8"; any other encoding is passed as it
        // stands.
        parser.setInput(in, p.encoding.equals("UTF8") ? "UTF-8" : p.encoding);
        ChannelProgram channel = null;
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next())
        {
            // getName is null for text events, so the comparisons put the constant first.
            String tag = parser.getName();
            if (event == XmlPullParser.START_TAG)
            {
                if ("track".equals(tag))
                {
                    // A new track start replaces any pending track that was never closed.
                    channel = new ChannelProgram();
                    channel.source = p;
                }
                else if (channel != null && "location".equals(tag)) channel.name = parser.nextText().trim();
                else if (channel != null && "title".equals(tag)) channel.signature = parser.nextText().trim();
                else if (channel != null && "image".equals(tag))
                {
                    channel.tvgLogo = parser.nextText().trim();
                    channel.logoUrl = LogoUtils.getFileName(channel.tvgLogo);
                }
            }
            else if (event == XmlPullParser.END_TAG && "track".equals(tag) && channel != null)
            {
                // Tracks without a location are dropped, and a missing title falls back to the
                // location, as with a bare M3U URL.
                if (channel.name != null)
                {
                    if (channel.signature == null) channel.signature = channel.name;
                    out.add(channel);
                }
                channel = null;
            }
        }
    }
}
