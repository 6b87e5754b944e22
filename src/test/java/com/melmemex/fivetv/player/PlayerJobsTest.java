package com.melmemex.fivetv.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.SurfaceView;

import com.melmemex.fivetv.MainActivity;
import com.melmemex.fivetv.channel.ChannelProgram;
import com.melmemex.fivetv.util.VideoFrameLayout;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/**
 * The player jobs through PlayerController, as the app drives it, on each backend: ExoPlayer
 * plays a WAV file from a loopback server, and Robolectric's MediaPlayer is given the length of
 * what it plays.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land")
public class PlayerJobsTest {

    private static final int SECONDS = 10;
    private HttpServer server;
    private final AtomicInteger requests = new AtomicInteger();
    private ActivityController<MainActivity> app;
    private PlayerController player;
    private final List<Integer> events = new CopyOnWriteArrayList<>();
    private String base;

    /** A WAV file: 8 kHz mono 16-bit, every sample at amplitude. */
    static byte[] wav(int seconds, short amplitude) {
        int samples = 8000 * seconds;
        ByteBuffer b = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes()).putInt(36 + samples * 2).put("WAVE".getBytes());
        b.put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1).putInt(8000).putInt(16000)
                .putShort((short) 2).putShort((short) 16);
        b.put("data".getBytes()).putInt(samples * 2);
        for (int i = 0; i < samples; i++) b.putShort(amplitude);
        return b.array();
    }

    @Before
    public void setUp() throws Exception {
        byte[] media = wav(SECONDS, (short) 10000);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            exchange.getResponseHeaders().add("Content-Type", "audio/wav");
            exchange.sendResponseHeaders(200, media.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(media);
            } catch (java.io.IOException ignored) {
            }
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(SECONDS * 1000, 10));
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("pref_key_change_system_volume", false).commit();

        app = Robolectric.buildActivity(MainActivity.class).setup();
        VideoFrameLayout frame = new VideoFrameLayout(app.get());
        SurfaceView surface = new SurfaceView(app.get());
        frame.addView(surface);
        app.get().setContentView(frame);
        player = new PlayerController();
        player.setSurfaceView(surface);
        player.setFrameListener((code, arg) -> events.add(code));
    }

    @After
    public void tearDown() throws Exception {
        player.release();
        app.pause().stop().destroy();
        server.stop(0);
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) fail("timed out");
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            Thread.sleep(10);
        }
    }

    private void useDecoder(String decoder) {
        MainActivity.prefs.edit().putString("pref_key_decoder", decoder).commit();
    }

    private ChannelProgram channel(String path) {
        ChannelProgram channel = new ChannelProgram();
        channel.name = base + path;
        channel.signature = path;
        return channel;
    }

    /** Waits until what was asked to play has started. */
    private void awaitStarted() throws InterruptedException {
        await(() -> events.contains(2) && player.isStarted() && player.getDuration() > 0);
    }

    private static final String[] DECODERS = {"native", "hw", "sw", "hw_plus"};

    @Test
    public void channelsAndUrlsPlayOnEachDecoder() throws Exception {
        for (String decoder : DECODERS) {
            useDecoder(decoder);
            events.clear();
            ChannelProgram channel = channel("/" + decoder + ".wav");
            player.playChannel(channel);
            awaitStarted();
            assertEquals(decoder, channel, player.getCurrentChannel());
            assertEquals(decoder, 1, player.getVideoTrack());
            assertEquals(decoder, SECONDS * 1000, player.getDuration(), 50);
            assertEquals(decoder, decoder.equals("hw") || decoder.equals("sw"), player.isNativeStarted());

            events.clear();
            player.playUrl(base + "/film.wav", "film", 0, 0);
            awaitStarted();
            assertEquals(decoder, 0, player.getVideoTrack());
        }
        // MediaPlayer is Robolectric's; the ExoPlayer decoders fetched their media from the server.
        assertEquals(6, requests.get());
    }

    @Test
    public void pauseResumeAndSeekByPercent() throws Exception {
        for (String decoder : DECODERS) {
            useDecoder(decoder);
            events.clear();
            player.playChannel(channel("/" + decoder + ".wav"));
            awaitStarted();
            player.setMuteState(true);
            assertTrue(decoder, player.isLoading());
            player.setMuteState(true);
            assertFalse(decoder, player.isLoading());

            player.setVolumeLevel(50, true);
            await(() -> Math.abs(player.getBufferPosition() - SECONDS * 500) < 300);
        }
    }

    @Test
    public void stopKeepsThePositionAndTheNextPlayResumesThere() throws Exception {
        for (String decoder : DECODERS) {
            useDecoder(decoder);
            events.clear();
            player.playUrl(base + "/movie.wav", "movie-" + decoder, 0, 0);
            awaitStarted();
            player.setVolumeLevel(40, true);
            await(() -> Math.abs(player.getBufferPosition() - SECONDS * 400) < 300);
            assertTrue(player.isReady());
            assertFalse(player.isStarted());

            long kept = player.getStreamPosition("movie-" + decoder);
            assertEquals(decoder, SECONDS * 400, kept, 300);
            events.clear();
            player.playUrl(base + "/movie.wav", "movie-" + decoder, 0, (int) kept);
            awaitStarted();
            await(() -> Math.abs(player.getBufferPosition() - kept) < 300);
        }
    }

    @Test
    public void theDecoderRememberedForAChannelIsUsedNextTime() throws Exception {
        useDecoder("native");
        ChannelProgram channel = channel("/news.wav");
        PlayerController.setChannelDecoder(channel, "hw");

        // A new controller reads what was remembered, as the app does at its next start.
        player.release();
        player = new PlayerController();
        player.setFrameListener((code, arg) -> events.add(code));
        player.playChannel(channel);
        awaitStarted();
        assertTrue(player.isNativeStarted());

        events.clear();
        player.playChannel(channel("/other.wav"));
        awaitStarted();
        assertFalse(player.isNativeStarted());
    }
}
