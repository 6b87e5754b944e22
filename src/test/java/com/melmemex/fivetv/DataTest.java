package com.melmemex.fivetv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;

import com.melmemex.fivetv.catchup.Catchup;
import com.melmemex.fivetv.channel.ChannelProgram;
import com.melmemex.fivetv.epg.EpgEvent;
import com.melmemex.fivetv.epg.ReminderStore;
import com.melmemex.fivetv.player.PlayerController;
import com.sun.net.httpserver.HttpServer;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.tukaani.xz.LZMA2Options;
import org.tukaani.xz.XZOutputStream;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Playlists, guides, logos and updates as the app loads them: MainActivity starts the loader on
 * its own thread, which fetches from a loopback server; the fixed host names are pointed at it by
 * the test hosts file.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land")
public class DataTest {

    private static final long HOUR = 3600000L;
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private final CountDownLatch playlistGate = new CountDownLatch(0);
    private volatile CountDownLatch gate = playlistGate;
    private HttpServer server;
    private ActivityController<MainActivity> app;

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            try {
                if (path.endsWith(".m3u")) gate.await(20, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
            }
            byte[] body = files.get(path);
            if (body == null) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
            exchange.close();
        });
        server.start();
        // A user who has logged in: the provider login is StartTest's.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putBoolean(InfaHelper.KEY_INFA_LOGIN_DLG, false).commit();
    }

    @After
    public void tearDown() throws Exception {
        gate = playlistGate;
        stopApp();
        server.stop(0);
    }

    private static void pref(String key, String value) {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putString(key, value).commit();
    }

    /** Starts the app with one playlist, as the settings keep it. */
    private MainActivity startApp(String playlist) {
        files.put("/list.m3u", playlist.getBytes(StandardCharsets.UTF_8));
        pref("pref_key_playlist_1", "http://127.0.0.1/list.m3u;m3u;My list;0");
        app = Robolectric.buildActivity(MainActivity.class).setup();
        return app.get();
    }

    private void stopApp() throws InterruptedException {
        if (app == null) return;
        UpdateThread loader = app.get().overlay.updateThread;
        app.pause().stop().destroy();
        loader.join(20000);
        shadowOf(Looper.getMainLooper()).idle();
        app = null;
    }

    /** Runs the main thread until the value is there. */
    static <T> T await(Supplier<T> value) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            T v = value.get();
            if (v != null && !Boolean.FALSE.equals(v)) return v;
            Thread.sleep(20);
        }
        fail("timed out");
        return null;
    }

    private ArrayList<ChannelProgram> channels(int count) throws InterruptedException {
        MainActivity activity = app.get();
        return await(() -> activity.overlay.channels != null && activity.overlay.channels.size() == count
                ? activity.overlay.channels : null);
    }

    private static final String PLAYLIST = "#EXTM3U url-tvg=\"http://127.0.0.1/guide%s\"\n"
            + "#EXTINF:-1 tvg-id=\"news.tv\" tvg-logo=\"http://127.0.0.1/news.png\" group-title=\"Info\" "
            + "catchup=\"append\" catchup-source=\"?utc={utc}&lutc={lutc}\" catchup-days=\"3\",News HD\n"
            + "#EXTVLCOPT:http-user-agent=TestAgent\n"
            + "http://127.0.0.1/news.ts\n"
            + "#EXTINF:-1 tvg-name=\"Sport One\" tvg-shift=\"2\",Sport\n"
            + "http://127.0.0.1/sport.ts\n";

    @Test
    public void m3uPlaylistLoadsIsSavedAndComesBackAtTheNextStart() throws Exception {
        startApp(String.format(PLAYLIST, ".xml"));
        ArrayList<ChannelProgram> list = channels(2);
        ChannelProgram news = list.get(0);
        assertEquals("News HD", news.signature);
        assertEquals("http://127.0.0.1/news.ts", news.name);
        assertEquals("news.tv", news.epgId);
        assertEquals("Info", news.group);
        assertEquals("TestAgent", news.userAgent);
        assertEquals("My list", news.source.name);
        assertEquals("Sport One", list.get(1).tvgName);
        assertEquals(2, list.get(1).tvgShift);
        await(() -> UpdateThread.epgDb != null && UpdateThread.epgDb.getSources(2).size() == 1);
        assertEquals("http://127.0.0.1/guide.xml", UpdateThread.epgDb.getSources(2).get(0).path);
        stopApp();

        // At the next start the stored channels show while the playlist download still waits.
        gate = new CountDownLatch(1);
        try {
            startApp(String.format(PLAYLIST, ".xml"));
            ArrayList<ChannelProgram> stored = channels(2);
            assertEquals("News HD", stored.get(0).signature);
            assertEquals("append", stored.get(0).channelInfo.getType());
        } finally {
            gate.countDown();
        }
    }

    private void press(int key) {
        app.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
        app.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
    }

    @Test
    public void aChannelPickedInTheSearchPlaysAndTheRemoteKeysDriveThePlayer() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 10));
        startApp(String.format(PLAYLIST, ".xml"));
        channels(2);
        // The search lists News HD and Sport: move to the results, down to Sport, OK.
        for (int key : new int[] {KeyEvent.KEYCODE_SEARCH, KeyEvent.KEYCODE_DPAD_RIGHT,
                KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_CENTER})
            press(key);
        PlayerController player = app.get().player;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        await(() -> player.isStarted() && player.getDuration() > 0);
        assertEquals("http://127.0.0.1/sport.ts", player.getCurrentChannel().name);
        press(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertTrue(player.isPaused());
        press(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertFalse(player.isPaused());
        float volume = player.getVolume();
        press(KeyEvent.KEYCODE_VOLUME_UP);
        assertTrue(player.getVolume() > volume);
        press(KeyEvent.KEYCODE_MEDIA_STOP);
        assertFalse(player.isStarted());
    }

    private static String time(long millis) {
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT+02:00"));
        return format.format(millis) + " +0200";
    }

    private static byte[] guide(long now) {
        String programme = "<programme start=\"%s\" stop=\"%s\" channel=\"%s\"><title>%s</title></programme>\n";
        return ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<tv>\n"
                + "<channel id=\"news.tv\"><display-name>News</display-name></channel>\n"
                + "<channel id=\"sport.tv\"><display-name>Sport One</display-name></channel>\n"
                + String.format(programme, time(now - HOUR), time(now + HOUR), "news.tv", "Morning")
                + String.format(programme, time(now + HOUR), time(now + 2 * HOUR), "news.tv", "Noon")
                // Sport is two hours late: its shift puts this programme on now.
                + String.format(programme, time(now - 3 * HOUR), time(now - HOUR), "sport.tv", "Match")
                + String.format(programme, time(now - HOUR), time(now), "sport.tv", "Interview")
                + "</tv>\n").getBytes(StandardCharsets.UTF_8);
    }

    private static byte[] pack(String ext, byte[] xml) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        if (ext.equals(".xml")) return xml;
        if (ext.equals(".xml.gz")) {
            try (OutputStream out = new GZIPOutputStream(bytes)) { out.write(xml); }
        } else if (ext.equals(".xml.xz")) {
            try (OutputStream out = new XZOutputStream(bytes, new LZMA2Options())) { out.write(xml); }
        } else if (ext.equals(".tar.gz")) {
            try (TarArchiveOutputStream tar = new TarArchiveOutputStream(new GZIPOutputStream(bytes))) {
                TarArchiveEntry entry = new TarArchiveEntry("guide.xml");
                entry.setSize(xml.length);
                tar.putArchiveEntry(entry);
                tar.write(xml);
                tar.closeArchiveEntry();
            }
        } else {
            try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
                zip.putNextEntry(new ZipEntry("guide.xml"));
                zip.write(xml);
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    @Test
    public void xmltvIsImportedAndGivesEachChannelItsNowAndNext() throws Exception {
        long now = (System.currentTimeMillis() / 60000) * 60000;
        for (String ext : new String[] {".xml", ".xml.gz", ".xml.xz", ".tar.gz", ".zip"}) {
            files.put("/guide" + ext, pack(ext, guide(now)));
            startApp(String.format(PLAYLIST, ext));
            MainActivity activity = app.get();
            ArrayList<ChannelProgram> list = await(() -> activity.overlay.channels != null
                    && activity.overlay.channels.size() == 2 && activity.overlay.channels.get(1).nextSlot != null
                    ? activity.overlay.channels : null);
            ChannelProgram news = list.get(0);
            assertEquals(ext, "Morning", news.currentSlot.title);
            // The programme was given at +0200: one hour ago in UTC.
            assertEquals(ext, now - HOUR, news.currentSlot.startTime);
            assertEquals(ext, "Noon", news.nextSlot.title);
            ChannelProgram sport = list.get(1);
            assertEquals(ext, "Match", sport.currentSlot.title);
            assertEquals(ext, now - HOUR, sport.currentSlot.startTime);
            assertEquals(ext, "Interview", sport.nextSlot.title);

            stopApp();
            RuntimeEnvironment.getApplication().deleteDatabase("playlist.db");
            RuntimeEnvironment.getApplication().deleteDatabase("epg.db");
        }
    }

    @Test
    public void catchUpChannelGivesArchiveUrlsForPastProgrammes() throws Exception {
        startApp(String.format(PLAYLIST, ".xml"));
        ArrayList<ChannelProgram> list = channels(2);
        ChannelProgram news = new ChannelProgram(list.get(0));
        long start = (System.currentTimeMillis() / 1000) * 1000 - 3 * HOUR;
        news.startTime = start;
        news.endTime = start + HOUR;
        Catchup.start(news);
        assertTrue(news.archiveUrl, news.archiveUrl.startsWith("http://127.0.0.1/news.ts?utc=" + start / 1000 + "&lutc="));

        assertTrue(Catchup.seek(news, 0, start + 600000, start + HOUR));
        assertTrue(news.archiveUrl.startsWith("http://127.0.0.1/news.ts?utc=" + (start + 600000) / 1000 + "&"));
        assertEquals(start + 600000, news.startTime);
        // Beyond the three days of archive, and on a channel without one, there is nothing to play.
        assertFalse(Catchup.seek(news, 0, start - 4 * 24 * HOUR, start));
        assertEquals(0, Catchup.getArchiveState(list.get(1)));
        assertFalse(Catchup.seek(list.get(1), 0, start, start + HOUR));
        assertNull(list.get(1).archiveUrl);
    }

    @Test
    public void reminderForAComingProgrammeIsFoundAndCancelled() throws Exception {
        startApp(String.format(PLAYLIST, ".xml"));
        ChannelProgram news = channels(2).get(0);
        EpgEvent coming = new EpgEvent();
        coming.startTime = System.currentTimeMillis() + HOUR;
        coming.endTime = coming.startTime + HOUR;
        EpgEvent past = new EpgEvent();
        past.startTime = System.currentTimeMillis() - HOUR;

        assertFalse(ReminderStore.isEnabled());
        assertTrue(ReminderStore.add(coming, news));
        assertFalse(ReminderStore.add(past, news));
        assertTrue(ReminderStore.isEnabled());
        assertTrue(ReminderStore.isScheduled(coming, new ChannelProgram(news)));
        assertFalse(ReminderStore.isScheduled(past, news));
        ReminderStore.remove(coming, news);
        assertFalse(ReminderStore.isScheduled(coming, news));
        assertFalse(ReminderStore.isEnabled());
    }

    @Test
    public void logosAreDownloadedIntoTheLogosFolder() throws Exception {
        byte[] png = java.nio.file.Files.readAllBytes(new File("target/classes/com/melmemex/fivetv/icons/2001.png").toPath());
        files.put("/news.png", png);
        startApp(String.format(PLAYLIST, ".xml"));
        MainActivity activity = app.get();
        ChannelProgram news = await(() -> activity.overlay.channels != null && activity.overlay.channels.size() == 2
                && activity.overlay.channels.get(0).logoUrl != null
                && new File(activity.getFilesDir(), "logos/" + activity.overlay.channels.get(0).logoUrl).isFile()
                ? activity.overlay.channels.get(0) : null);
        assertTrue(java.util.Arrays.equals(png, java.nio.file.Files.readAllBytes(
                new File(activity.getFilesDir(), "logos/" + news.logoUrl).toPath())));
        assertNull(activity.overlay.channels.get(1).logoUrl);
    }

    private void checkVersion(int code) throws Exception {
        files.put("/files/ppaLastVer.info", ("VersionCode=" + code + "\nVersionDate=20200101000000\n"
                + "VersionName=9.9\nVersionURL=http://127.0.0.1/new.apk\n").getBytes(StandardCharsets.UTF_8));
        pref("pref_key_last_startup_day", null);
        app = Robolectric.buildActivity(MainActivity.class).setup();
        await(() -> MainActivity.prefs.getString("pref_key_last_startup_day", null));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
    }

    @Test
    public void updateCheckAnnouncesOnlyANewerVersion() throws Exception {
        checkVersion(400);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(0, MainActivity.prefs.getInt("pref_key_new_version_code_notified", 0));
        stopApp();

        checkVersion(999);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        assertTrue(shadowOf(dialog).getMessage().toString().endsWith("9.9"));
        assertEquals(999, MainActivity.prefs.getInt("pref_key_new_version_code_notified", 0));
    }
}
