/*
 * Imports an XMLTV programme guide file from app private storage into the EPG database inside one
 * database transaction. importXmltv clears the source's old rows and reads the first bytes to
 * choose gzip (optionally wrapping a tar archive), XZ, ZIP or plain input. It then hands the
 * decoded stream to the inner XmltvReader, which pulls XML events and inserts channels and
 * programmes as it meets them. The reader reports progress through the outer inputStream and
 * fileSize fields, so importXmltv sets both before readXmltv runs.
 */
package com.melmemex.fivetv.epg;

import android.util.Log;
import android.util.Xml;

import com.melmemex.fivetv.MainActivity;
import com.melmemex.fivetv.UpdateThread;
import com.melmemex.fivetv.util.ProgressReporter;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.compressors.xz.XZCompressorInputStream;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class EpgXmltvParser
{
    private static final String TAG = "l";

    private UpdateThread appState = null;
    /**
     * Size of the raw file on disk, which may be compressed; it is passed with inputStream to the
     * progress reporter as the total.
     */
    private long fileSize;
    /**
     * Raw file stream beneath any decompressor, held as a field so the reader can report progress
     * on it and the finally block can close it.
     */
    private FileInputStream inputStream = null;

    public EpgXmltvParser(UpdateThread state)
    {
        appState = state;
    }

    /**
     * Single-pass reader in which a non-null currentChannel marks the element being kept; a
     * programme is kept only if its channel id was already stored by an earlier channel end tag,
     * so channel elements must come before their programmes.
     */
    private class XmltvReader
    {
        private InputStream stream = null;
        private CatchupSettings currentChannel = null;
        private EpgEvent currentProgramme = null;
        /**
         * Maps an XMLTV channel id to its settings, whose database id is set; entries are added
         * only when a channel end tag is reached.
         */
        private HashMap<String, CatchupSettings> channels = new HashMap<>();

        /**
         * Parsed as UTC because parseTime applies the zone offset itself.
         */
        private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);

        private long sourceId = 0;
        private boolean unescapeEntities = false;

        public XmltvReader(InputStream inputStream, long aSourceId, boolean unescape)
        {
            stream = inputStream;
            sourceId = aSourceId;
            unescapeEntities = unescape;
            dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

            channels.clear();
        }

        /**
         * Returns epoch milliseconds, or 0 for null or unparsable input, and callers treat 0 as
         * invalid; for a value ending in " +0330", hours "03" give 180 and minutes "30" add 30, so
         * 210 minutes are subtracted from the 14-digit time read as UTC.
         */
        private long parseTime(String time)
        {
            if (time == null)
                return 0;

            int deltaMins = 0;
            try
            {
                // Index 15 must hold the sign; with '-' the sign stays inside the substring, so "
                // -0130" yields -60 here and -30 below, and 90 minutes are added.
                if (time.length() >= 18)
                    deltaMins = 60 * Integer.parseInt(time.substring((time.charAt(15) == '+') ? 16 : 15, 18));
                if (time.length() >= 19)
                {
                    // Takes every remaining character, so the value must end with exactly the
                    // minute digits.
                    int mins = Integer.parseInt(time.substring(18));
                    deltaMins += (time.charAt(15) == '-') ? -mins : mins;
                }
                return dateFormat.parse(time.substring(0, 14)).getTime() - deltaMins * 60 * 1000;
            }
            catch (Exception ex)
            {
                Log.e(TAG, "Exception", ex);
            }
            return 0;
        }

        public void readXmltv() throws IOException, XmlPullParserException
        {
            XmlPullParser xmlParser = Xml.newPullParser();
            // Relaxed mode lets the Android pull parser accept loosely formed XML instead of
            // failing.
            xmlParser.setFeature(Xml.FEATURE_RELAXED, true);
            // A null encoding lets the parser detect it from the document.
            xmlParser.setInput(stream, null);

            int event = xmlParser.getEventType();
            while (event != XmlPullParser.END_DOCUMENT)
            {
                String tagName = xmlParser.getName();
                switch (event)
                {
                    case XmlPullParser.START_TAG:
                        if ("channel".equalsIgnoreCase(tagName))
                        {
                            String id = xmlParser.getAttributeValue(null, "id");
                            // A repeated channel id keeps the first definition; later ones are
                            // never started, so their child elements are ignored.
                            if (id != null && !channels.containsKey(id))
                            {
                                currentChannel = new CatchupSettings();
                                currentChannel.xmltvId = id;
                            }
                        }
                        else if ("programme".equalsIgnoreCase(tagName))
                        {
                            String id = xmlParser.getAttributeValue(null, "channel");
                            // An unknown channel id or a bad start or stop time clears
                            // currentChannel, which turns off child handling and the insert at the
                            // end tag.
                            if (channels.containsKey(id))
                            {
                                currentProgramme = new EpgEvent();
                                currentChannel = channels.get(id);
                                currentProgramme.startTime = parseTime(xmlParser.getAttributeValue(null, "start"));
                                currentProgramme.endTime = parseTime(xmlParser.getAttributeValue(null, "stop"));
                                if (currentProgramme.startTime == 0 || currentProgramme.endTime == 0)
                                    currentChannel = null;
                            }
                            else
                                currentChannel = null;
                        }
                        else if (currentChannel != null)
                        {
                            if ("display-name".equalsIgnoreCase(tagName))
                            {
                                // nextText consumes the element up to its end tag; if there are
                                // several display-name elements, the last one wins.
                                currentChannel.displayName = xmlParser.nextText();
                                currentChannel.displayName = currentChannel.displayName.replace(' ','_').toUpperCase();
                            }
                            else if (currentProgramme != null)
                            {
                                if ("title".equalsIgnoreCase(tagName))
                                {
                                    currentProgramme.title = xmlParser.nextText();
                                    // Sources flagged in importXmltv have quote entities left
                                    // escaped after XML decoding, so they are replaced here.
                                    if (unescapeEntities && currentProgramme.title != null)
                                        currentProgramme.title = currentProgramme.title.replace("&quot;", "\"").replace("&apos;","'");
                                }
                                if ("desc".equalsIgnoreCase(tagName))
                                {
                                    currentProgramme.description = xmlParser.nextText();
                                    if (unescapeEntities && currentProgramme.description != null)
                                        currentProgramme.description = currentProgramme.description.replace("&quot;", "\"").replace("&apos;", "'");
                                }
                                if ("category".equalsIgnoreCase(tagName))
                                {
                                    currentProgramme.category = xmlParser.nextText();
                                    if (unescapeEntities && currentProgramme.category != null)
                                        currentProgramme.category = currentProgramme.category.replace("&quot;", "\"").replace("&apos;", "'");
                                }
                            }
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        if (currentChannel != null)
                        {
                            if (tagName.equalsIgnoreCase("channel"))
                            {
                                // The returned database id becomes the key under which this
                                // channel's programmes are inserted.
                                currentChannel.id = UpdateThread.epgDb.insertChannel(sourceId, currentChannel);
                                channels.put(currentChannel.xmltvId, currentChannel);
                                currentChannel = null;
                            }
                            else if ("programme".equalsIgnoreCase(tagName))
                            {
                                if (currentProgramme != null)
                                {
                                    UpdateThread.epgDb.insertEvent(currentChannel.id, sourceId, currentProgramme);
                                    currentProgramme = null;
                                }
                                currentChannel = null;
                            }
                        }
                        // Progress is reported on every end tag, measured by the raw file stream.
                        ProgressReporter.reportStreamProgress(inputStream, fileSize, 100f, appState);
                        break;
                }

                try
                {
                    // Parse errors are logged and rethrown so importXmltv can map them to -2.
                    event = xmlParser.next();
                } catch (XmlPullParserException ex)
                {
                    Log.e(TAG, ex.getLocalizedMessage(), ex);
                    throw ex;
                }
            }
        }
    }

    /**
     * Returns the channel count, -2 on XML or other parse errors or -3 on I/O errors; rows
     * inserted before a failure are still committed.
     */
    public int importXmltv(EpgSource epgSource)
    {
        // Stays 0 on success; error codes replace it.
        int result = 0;
        int channelsNum = 0;
        XmltvReader rdr = null;
        boolean unescapeEntities = false;

        // Begun before the try so it is ended on every path; clearing the old rows and all inserts
        // commit together.
        UpdateThread.epgDb.database.beginTransaction();
        UpdateThread.epgDb.clearSource(epgSource.id);

        // Sources whose path contains this substring need quote entities unescaped.
        if (epgSource.path != null && epgSource.path.toLowerCase().contains("torrent-tv"))
            unescapeEntities = true;

        try
        {
            inputStream = MainActivity.appContext.openFileInput(epgSource.fileName());

            fileSize = inputStream.getChannel().size();
            // Detect the compression by the magic bytes; -1 when the header could not be read
            int type = -1;
            // Files shorter than 6 bytes, or a short read, keep type -1 and are handled by the
            // gzip branch.
            if (fileSize >= 6)
            {
                byte buf[] = new byte[6];
                if (inputStream.read(buf) == 6)
                {
                    // Rewinds so the chosen decompressor sees the header bytes too.
                    inputStream.getChannel().position(0);
                    if ((buf[0] == (byte) 0x1F) && (buf[1] == (byte) 0x8B))
                        type = 1;
                    else if ((buf[0] == (byte) 0x50) && (buf[1] == (byte) 0x4B) && (buf[2] == (byte) 0x03) && (buf[3] == (byte) 0x04))
                        type = 3;
                    else if ((buf[0] == (byte) 0xFD) && (buf[1] == (byte) 0x37) && (buf[2] == (byte) 0x7a) && (buf[3] == (byte) 0x58) && (buf[4] == (byte) 0x5A) && (buf[5] == (byte) 0x00))
                        type = 2;
                    else
                        type = 0;
                }
            }

            // Types 1 and -1 both fall into the default gzip branch.
            switch (type)
            {
                // gzip, also used when the header could not be read
                default:
                {
                    InputStream stream = new GZIPInputStream(inputStream);
                    // A tar inside the gzip is recognised only from the source path, not from the
                    // content.
                    if (epgSource.path != null && epgSource.path.toLowerCase().contains(".tar"))
                    {
                        boolean found = false;
                        try
                        {
                            TarArchiveInputStream tar = new TarArchiveInputStream((stream));
                            TarArchiveEntry entry = null;
                            // Use the first entry of the tarball that is not a directory
                            while ((entry = tar.getNextTarEntry()) != null)
                            {
                                if (!entry.isDirectory())
                                {
                                    // After getNextTarEntry the tar stream reads that entry's
                                    // data, so it replaces the gzip stream as the XML input.
                                    stream = tar;
                                    found = true;
                                    break;
                                }
                            }
                        }
                        catch (IOException ex)
                        {
                            Log.w(TAG, "Error reading TARed EPG XMLTV file: " + epgSource.fileName());
                        }
                        // With no file entry or a tar read error, the file is rewound and read
                        // again as a plain gzipped XML file.
                        if (!found)
                        {
                            inputStream.getChannel().position(0);
                            stream = new GZIPInputStream(inputStream);
                        }
                    }
                    rdr = new XmltvReader(stream, epgSource.id, unescapeEntities);
                    break;
                }

                case 2:
                {
                    // XZ-compressed XML, read without an archive layer.
                    rdr = new XmltvReader(new XZCompressorInputStream(inputStream), epgSource.id, unescapeEntities);
                    break;
                }

                case 3:
                {
                    ZipInputStream stream = new ZipInputStream(inputStream);
                    ZipEntry zipEntry = null;
                    try
                    {
                        // Only the first ZIP entry is read; after getNextEntry the stream is
                        // positioned at its data.
                        zipEntry = stream.getNextEntry();
                    }
                    catch (Exception ex)
                    {
                        throw new IOException("Corrupted ZIP file");
                    }
                    if (zipEntry == null)
                        throw new IOException("Empty ZIP file");
                    rdr = new XmltvReader(stream, epgSource.id, unescapeEntities);
                    break;
                }

                case 0:
                {
                    // Uncompressed XML, read straight from the file stream.
                    rdr = new XmltvReader(inputStream, epgSource.id, unescapeEntities);
                }
            }

            rdr.readXmltv();

            // Counts only channels that were stored, which skips repeated ids.
            channelsNum = rdr.channels.size();
        }
        catch (XmlPullParserException | RuntimeException ex)
        {
            Log.w(TAG, "Error parsing EPG XMLTV file: " + epgSource.fileName(), ex);
            result = -2;
        }
        catch (IOException ex)
        {
            Log.w(TAG, "Error reading EPG XMLTV file: " + epgSource.fileName());
            result = -3;
        }
        finally
        {
            if (rdr != null)
                rdr.channels.clear();
            if (inputStream != null)
            {
                try
                {
                    inputStream.close();
                } catch (IOException ex)
                {
                    Log.e(TAG, "Exception", ex);
                }
            }
        }

        // Final progress is reported whatever the outcome.
        ProgressReporter.report(100f, true, appState);

        UpdateThread.epgDb.database.setTransactionSuccessful();
        UpdateThread.epgDb.database.endTransaction();

        UpdateThread.epgDb.finishImport();
        UpdateThread.epgDb.refresh();

        Log.i(TAG, "EPG XMLTV parsed with " + channelsNum + " channels");

        // A negative error code takes precedence over the channel count.
        if (result == 0)
            return channelsNum;
        else
            return result;
    }
}
