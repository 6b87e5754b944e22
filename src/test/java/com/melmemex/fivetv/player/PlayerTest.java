/*
 * Exercises PlayerController end to end inside a Robolectric-built MainActivity, once for each
 * decoder setting. A loopback HTTP server serves a generated WAV for most paths and a generated
 * Matroska file for paths ending in .mkv, counting requests and recording their X-Forwarded-For
 * headers. The Matroska reply is held after its first quarter until the streaming latch is
 * released in tearDown. Each test picks a decoder through the shared preferences, asks the
 * controller to play, then polls with await while advancing the main looper. It checks positions,
 * track lists, volume, layout and overlay pixels against numbers derived from the generated media.
 */
package com.melmemex.fivetv.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.melmemex.fivetv.MainActivity;
import com.melmemex.fivetv.OverlayView;
import com.melmemex.fivetv.channel.ChannelProgram;
import com.google.android.exoplayer2.text.Cue;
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
import org.robolectric.annotation.GraphicsMode;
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
 * The player through PlayerController, as the app drives it, on each backend: ExoPlayer
 * plays a WAV file from a loopback server, and Robolectric's MediaPlayer is given the length of
 * what it plays.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land")
public class PlayerTest {

    /**
     * Length of the generated WAV and of every clip ShadowMediaPlayer reports, so the expected
     * duration is 10000 ms and percent seeks are multiples of 100 ms.
     */
    private static final int SECONDS = 10;
    private HttpServer server;
    private final AtomicInteger requests = new AtomicInteger();
    /**
     * Holds one entry per request; a request without the header is stored as the string "null"
     * because String.valueOf is given a null.
     */
    private final List<String> forwardedFor = new CopyOnWriteArrayList<>();
    private ActivityController<MainActivity> app;
    private PlayerController player;
    private final List<Integer> events = new CopyOnWriteArrayList<>();
    private String base;
    private SurfaceView surface;
    /**
     * Released once in tearDown; until then every .mkv response stops after its first quarter, and
     * the wait is capped at 30 seconds.
     */
    private final java.util.concurrent.CountDownLatch streaming = new java.util.concurrent.CountDownLatch(1);

    /** A WAV file: 8 kHz mono 16-bit, every sample at amplitude. */
    static byte[] wav(int seconds, short amplitude) {
        // At 8000 samples per second, 10 seconds gives 80000 samples and 160000 data bytes.
        int samples = 8000 * seconds;
        // The 44-byte header is followed by two bytes per sample, all little-endian as WAV
        // requires.
        ByteBuffer b = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes()).putInt(36 + samples * 2).put("WAVE".getBytes());
        // PCM format 1, one channel, 8000 Hz, byte rate 16000 (8000 samples of 2 bytes), block
        // align 2, 16 bits per sample.
        b.put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1).putInt(8000).putInt(16000)
                .putShort((short) 2).putShort((short) 16);
        b.put("data".getBytes()).putInt(samples * 2);
        // Every sample holds the same value, so the loudest sample played equals the amplitude
        // times the volume gain.
        for (int i = 0; i < samples; i++) b.putShort(amplitude);
        return b.array();
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) out.write(part, 0, part.length);
        return out.toByteArray();
    }

    /** A Matroska element: its id, an 8-byte size, its content. */
    private static byte[] el(int id, byte[]... content) {
        byte[] body = concat(content);
        ByteBuffer b = ByteBuffer.allocate(12 + body.length);
        // Writes only the bytes of the id from its first non-zero byte, so a one-byte id such as
        // 0xAE takes one byte and a four-byte id takes four.
        for (int shift = 24; shift >= 0; shift -= 8)
            if ((id >>> shift) != 0) b.put((byte) (id >>> shift));
        // The size is written as 0x01 followed by seven bytes, the 8-byte EBML length form, with
        // the body length in the last four bytes.
        b.put((byte) 1).put((byte) 0).putShort((short) 0).putInt(body.length).put(body);
        // The buffer reserves 12 bytes for the id and size, but a short id uses fewer, so the
        // array is cut to what was written.
        return java.util.Arrays.copyOf(b.array(), b.position());
    }

    private static byte[] uint(int id, long value) {
        return el(id, ByteBuffer.allocate(8).putLong(value).array());
    }

    private static byte[] text(int id, String value) {
        return el(id, value.getBytes());
    }

    private static byte[] audioTrack(int number, String language) {
        return el(0xAE, uint(0xD7, number), uint(0x73C5, number), uint(0x83, 2), text(0x86, "A_PCM/INT/LIT"),
                text(0x22B59C, language), el(0xE1, el(0xB5, ByteBuffer.allocate(8).putDouble(8000).array()),
                        uint(0x9F, 1), uint(0x6264, 16)));
    }

    /** Twenty seconds of Matroska: two PCM audio tracks and a subtitle track. */
    static byte[] mkv() {
        ByteArrayOutputStream blocks = new ByteArrayOutputStream();
        byte[] pcm = new byte[1600];
        // Timestamps run from 0 to 19900 in 100 ms steps, 200 steps in all, and each carries 1600
        // bytes, which is 800 16-bit samples or 100 ms at 8 kHz.
        for (int t = 0; t < 20000; t += 100) {
            for (int track = 1; track <= 2; track++) {
                // The block header is the track number with its top bit set, a 16-bit big-endian
                // time offset and a flags byte; t stays below 32768, so the offset fits.
                byte[] block = el(0xA3, new byte[] {(byte) (0x80 | track), (byte) (t >> 8), (byte) t, (byte) 0x80}, pcm);
                blocks.write(block, 0, block.length);
            }
        }
        // A single cue with the text "Hello" on track 3 at time 0, placed in the cluster before
        // the audio blocks.
        byte[] subtitle = el(0xA0, el(0xA1, new byte[] {(byte) 0x83, 0, 0, 0}, "Hello".getBytes()), uint(0x9B, 1000));
        return concat(header(),
                el(0x18538067,
                        el(0x1549A966, uint(0x2AD7B1, 1000000), el(0x4489, ByteBuffer.allocate(8).putDouble(20000).array())),
                        el(0x1654AE6B, audioTrack(1, "eng"), audioTrack(2, "fra"),
                                el(0xAE, uint(0xD7, 3), uint(0x73C5, 3), uint(0x83, 0x11), text(0x86, "S_TEXT/UTF8"),
                                        text(0x22B59C, "eng"))),
                        el(0x1F43B675, uint(0xE7, 0), subtitle, blocks.toByteArray())));
    }

    private static byte[] header() {
        return el(0x1A45DFA3, uint(0x4286, 1), uint(0x42F7, 1), uint(0x42F2, 4), uint(0x42F3, 8),
                text(0x4282, "matroska"), uint(0x4287, 4), uint(0x4285, 2));
    }

    @Before
    public void setUp() throws Exception {
        byte[] wav = wav(SECONDS, (short) 10000);
        byte[] mkv = mkv();
        // Port 0 lets the system choose a free loopback port, which is read back into base below.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            forwardedFor.add(String.valueOf(exchange.getRequestHeaders().getFirst("X-Forwarded-For")));
            String path = exchange.getRequestURI().getPath();
            // Any path ending in .mkv gets the Matroska bytes; every other path gets the WAV.
            byte[] media = path.endsWith(".mkv") ? mkv : wav;
            exchange.sendResponseHeaders(200, media.length);
            try (OutputStream out = exchange.getResponseBody()) {
                // The Matroska file comes in slowly, as a live stream does, so it plays on while tested.
                int first = media == mkv ? media.length / 4 : media.length;
                // For the WAV this is the whole body; for the Matroska file it is the first
                // quarter, flushed before the wait.
                out.write(media, 0, first);
                if (first < media.length) {
                    out.flush();
                    // Holds this response open, so the player sees a stream that is still
                    // arriving; after the latch opens, or after 30 seconds, the rest is sent.
                    streaming.await(30, java.util.concurrent.TimeUnit.SECONDS);
                    out.write(media, first, media.length - first);
                }
            } catch (java.io.IOException | InterruptedException ignored) {
            }
            exchange.close();
        });
        // A cached pool gives each request its own thread, so a held Matroska reply does not stall
        // other requests.
        server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // Every ShadowMediaPlayer source reports a duration of 10000 ms and a preparation delay of
        // 10 ms; aspectAndZoomChangeTheLayout replaces this provider with its own.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(SECONDS * 1000, 10));
        // Written before the activity is built, so MainActivity reads these two keys as false when
        // it starts.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("pref_key_change_system_volume", false)
                .putBoolean(com.melmemex.fivetv.InfaHelper.KEY_INFA_LOGIN_DLG, false).commit();

        startApp();
    }

    /** Starts the app and plays through the controller it made, noting the events that reach its overlay. */
    private void startApp() {
        app = Robolectric.buildActivity(MainActivity.class).setup();
        player = app.get().player;
        OverlayView overlay = app.get().overlay;
        // Relies on the view tree: the overlay's parent holds, as its first child, a frame whose
        // first child is the SurfaceView.
        surface = (SurfaceView) ((ViewGroup) ((ViewGroup) overlay.getParent()).getChildAt(0)).getChildAt(0);
        // Each event code is recorded and then handed on to the overlay, so the overlay still
        // reacts to every event while the test watches.
        player.setFrameListener((code, arg) -> {
            events.add(code);
            overlay.onPlayerEvent(code, arg);
        });
    }

    private void stopApp() throws InterruptedException {
        // Taken before destroy, while the activity can still be reached, so the thread can be
        // joined after the activity is gone.
        Thread loader = app.get().overlay.getUpdateThread();
        app.pause().stop().destroy();
        // Waits up to 20 seconds for that thread, so it does not run on into startApp or the next
        // test.
        loader.join(20000);
    }

    @After
    public void tearDown() throws Exception {
        // Opens the latch before anything else, so a held Matroska response finishes and its
        // thread returns before the app and server stop.
        streaming.countDown();
        stopApp();
        server.stop(0);
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls for up to 20 seconds of real time, then fails with "timed out".
        long deadline = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) fail("timed out");
            // Moves the main looper on by 20 ms each round, so posted callbacks and the player's
            // delayed messages run.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            // Real sleep lets the server threads and player threads make progress between polls.
            Thread.sleep(10);
        }
    }

    private void useDecoder(String decoder) {
        MainActivity.prefs.edit().putString("pref_key_decoder", decoder).commit();
    }

    private ChannelProgram channel(String path) {
        ChannelProgram channel = new ChannelProgram();
        // The channel's name carries the full URL and its signature the path.
        channel.name = base + path;
        channel.signature = path;
        return channel;
    }

    /** Waits until what was asked to play has started. */
    private void awaitStarted() throws InterruptedException {
        // Event code 2 must have reached the listener, and the controller must also report that it
        // has started and has a positive duration.
        await(() -> events.contains(2) && player.isStarted() && player.getDuration() > 0);
    }

    /**
     * Every looping test visits these in order on the same activity, so each decoder starts from
     * the state the previous one left.
     */
    private static final String[] DECODERS = {"native", "hw", "sw", "hw_plus"};

    @Test
    public void channelsAndUrlsPlayOnEachDecoder() throws Exception {
        // Eight plays are made, two per decoder; native plays go to ShadowMediaPlayer and fetch
        // nothing, so 3 decoders × 2 plays gives the 6 requests counted at the end.
        for (String decoder : DECODERS) {
            useDecoder(decoder);
            events.clear();
            ChannelProgram channel = channel("/" + decoder + ".wav");
            player.playChannel(channel);
            awaitStarted();
            assertEquals(decoder, channel, player.getCurrentChannel());
            // A channel reports link type 1, and the URL played below reports 0.
            assertEquals(decoder, 1, player.getLinkType());
            assertEquals(decoder, SECONDS * 1000, player.getDuration(), 50);
            // isNativeStarted is expected only for hw and sw; native and hw_plus leave it false.
            assertEquals(decoder, decoder.equals("hw") || decoder.equals("sw"), player.isNativeStarted());

            events.clear();
            player.playUrl(base + "/film.wav", "film", 0, 0);
            awaitStarted();
            assertEquals(decoder, 0, player.getLinkType());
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
            player.togglePause(true);
            assertTrue(decoder, player.isPaused());
            player.togglePause(true);
            assertFalse(decoder, player.isPaused());

            // Half of the 10000 ms clip is 5000 ms; the position must come within 300 ms of it.
            player.seekToPercent(50, true);
            await(() -> Math.abs(player.getPosition() - SECONDS * 500) < 300);
        }
    }

    @Test
    public void stopKeepsThePositionAndTheNextPlayResumesThere() throws Exception {
        for (String decoder : DECODERS) {
            useDecoder(decoder);
            events.clear();
            // The key includes the decoder, so a position kept in one round is not read in the
            // next.
            player.playUrl(base + "/movie.wav", "movie-" + decoder, 0, 0);
            awaitStarted();
            player.seekToPercent(40, true);
            await(() -> Math.abs(player.getPosition() - SECONDS * 400) < 300);
            // 40% of 10000 ms is 4000 ms; stop returns true here and leaves the controller not
            // started.
            assertTrue(player.stop());
            assertFalse(player.isStarted());

            // The position stored under the stream's key is read after stop, and it must still be
            // within 300 ms of 4000.
            long kept = player.getStreamPosition("movie-" + decoder);
            assertEquals(decoder, SECONDS * 400, kept, 300);
            events.clear();
            // The last argument passes the kept position as the start, and the following await
            // checks that playback resumes within 300 ms of it.
            player.playUrl(base + "/movie.wav", "movie-" + decoder, 0, (int) kept);
            awaitStarted();
            await(() -> Math.abs(player.getPosition() - kept) < 300);
        }
    }

    @Test
    public void aChannelsForwardedForAddressGoesWithItsRequestsOnExoPlayer() throws Exception {
        useDecoder("hw_plus");
        ChannelProgram channel = channel("/forwarded.wav");
        // Only the first recorded header is checked, so the first request for this channel must
        // already carry the address.
        channel.xForwardedFor = "127.0.0.2";
        player.playChannel(channel);
        awaitStarted();
        assertEquals("127.0.0.2", forwardedFor.get(0));
    }

    @Test
    public void theDecoderRememberedForAChannelIsUsedNextTime() throws Exception {
        useDecoder("native");
        ChannelProgram channel = channel("/news.wav");
        // Set while the global preference is native; the channel should later start with the hw
        // decoder instead.
        PlayerController.setChannelDecoder(channel, "hw");

        // The app reads what was remembered at its next start.
        stopApp();
        // A fresh activity reads the remembered per-channel decoder when it starts.
        startApp();
        player.playChannel(channel);
        awaitStarted();
        assertTrue(player.isNativeStarted());

        events.clear();
        // A channel with no remembered decoder falls back to the global native setting.
        player.playChannel(channel("/other.wav"));
        awaitStarted();
        assertFalse(player.isNativeStarted());
    }

    @Test
    public void audioAndSubtitleTrackListsFillAndATrackCanBeChosen() throws Exception {
        for (String decoder : new String[] {"hw_plus", "hw"}) {
            useDecoder(decoder);
            events.clear();
            player.playUrl(base + "/tracks.mkv", "tracks", 0, 0);
            // Only event code 2 is awaited here, not the full awaitStarted condition.
            await(() -> events.contains(2));
            // The file tags its audio tracks "eng" and "fra", and the controller reports them as
            // "en" and "fr"; the subtitle track's "eng" is reported as "en".
            assertEquals(decoder, java.util.Arrays.asList("en", "fr"), player.getAudioTrackNames());
            assertEquals(decoder, java.util.Collections.singletonList("en"), player.getTextTrackNames());
            assertEquals(decoder, 2, player.getAudioTrackInfos().size());

            // Indices follow the order of the lists above, so 1 is the "fr" track; a subtitle
            // index of -1 turns subtitles off.
            player.setAudioTrack(1);
            assertEquals(decoder, 1, player.getSelectedAudioTrack());
            player.setSubtitleTrack(0);
            assertEquals(decoder, 0, player.getSelectedTextTrack());
            player.setSubtitleTrack(-1);
            assertEquals(decoder, -1, player.getSelectedTextTrack());
        }
    }

    @Test
    public void volumeGoesAboveOneOnlyWithTheHwDecoderWhichAmplifies() throws Exception {
        int[] peak = new int[1];
        // Keeps the largest sample value seen in any audio written through Robolectric's
        // AudioTrack, across all plays in this test.
        org.robolectric.shadows.ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
            ByteBuffer samples = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
            while (samples.remaining() >= 2) peak[0] = Math.max(peak[0], samples.getShort());
        });
        // While playing on these two decoders, the volume stops at 1 however many more steps are
        // asked for.
        for (String decoder : new String[] {"native", "hw_plus"}) {
            useDecoder(decoder);
            events.clear();
            player.playChannel(channel("/" + decoder + ".wav"));
            awaitStarted();
            while (player.getVolume() < 1) player.increaseVolume();
            // Eight extra steps past 1 show that the cap holds.
            for (int i = 0; i < 8; i++) player.increaseVolume();
            assertEquals(decoder, 1f, player.getVolume(), 0.001f);
        }
        // Stopped, the volume may go up to 1.2, and the HwDecoder plays 1.2 times as loud as the file.
        player.stop();
        // With playback stopped, the same eight steps raise the volume to 1.2.
        for (int i = 0; i < 8; i++) player.increaseVolume();
        assertEquals(1.2f, player.getVolume(), 0.001f);
        useDecoder("hw");
        events.clear();
        // Cleared so that only the hw play below is measured.
        peak[0] = 0;
        player.playChannel(channel("/hw.wav"));
        awaitStarted();
        assertEquals(1.2f, player.getVolume(), 0.001f);
        await(() -> peak[0] > 11900);
        // The file's samples are 10000, and 10000 × 1.2 is 12000; the await lets the peak rise
        // first, then the exact value is checked.
        assertEquals(12000, peak[0]);
    }

    @Test
    public void aspectAndZoomChangeTheLayout() throws Exception {
        // The platform player reports a 1920x800 picture once it plays.
        ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(SECONDS * 1000, 10);
        // One millisecond into playback, the MediaPlayer's private size listener is called through
        // reflection with a 1920x800 picture.
        info.scheduleEventAtOffset(1, (mp, shadow) -> {
            try {
                java.lang.reflect.Field listener = android.media.MediaPlayer.class.getDeclaredField("mOnVideoSizeChangedListener");
                listener.setAccessible(true);
                ((android.media.MediaPlayer.OnVideoSizeChangedListener) listener.get(mp)).onVideoSizeChanged(mp, 1920, 800);
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        });
        ShadowMediaPlayer.setMediaInfoProvider(source -> info);
        useDecoder("native");
        player.playChannel(channel("/film.wav"));
        awaitStarted();
        await(() -> player.getVideoHeight() == 800);
        // With a 960x540 area, the original aspect keeps 1920:800, so the height is 960 × 800 /
        // 1920 = 400.
        player.setVideoSize(960, 540);
        android.view.ViewGroup.LayoutParams params = surface.getLayoutParams();
        // Width and height are packed as width × 1000 + height, so one assertion checks both.
        assertEquals("original, normal", 960 * 1000 + 400, params.width * 1000 + params.height);
        player.setAspectAndZoom(3, 0);
        assertEquals("16:9", 960 * 1000 + 540, params.width * 1000 + params.height);
        player.setAspectAndZoom(2, 2);
        // 4:3 fitted to a width of 960 gives a height of 960 × 3 / 4 = 720.
        assertEquals("4:3, fit width", 960 * 1000 + 720, params.width * 1000 + params.height);
        // Played again, the channel comes back with the aspect and zoom chosen before.
        events.clear();
        player.playChannel(channel("/film.wav"));
        awaitStarted();
        await(() -> player.getVideoHeight() == 800);
        params = surface.getLayoutParams();
        assertEquals("4:3, fit width, remembered", 960 * 1000 + 720, params.width * 1000 + params.height);
        player.setAspectAndZoom(2, 3);
        assertEquals("stretch", 960 * 1000 + 540, params.width * 1000 + params.height);
        MainActivity.prefs.edit().putString("pref_key_default_aspect_ratio", "4:3").commit();
        player.setAspectAndZoom(0, 1);
        // The default aspect is read from the preferences, and at a height of 540 the width is
        // expected to be 719.
        assertEquals("default 4:3, normal", 719 * 1000 + 540, params.width * 1000 + params.height);
        // The frame centres the picture.
        View frame = (View) surface.getParent();
        frame.measure(View.MeasureSpec.makeMeasureSpec(960, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(540, View.MeasureSpec.EXACTLY));
        frame.layout(0, 0, 960, 540);
        // Centring 719 pixels in 960 leaves (960 − 719) / 2 = 120 after integer division on the
        // left, and the full height leaves 0 at the top.
        assertEquals(120, surface.getLeft());
        assertEquals(0, surface.getTop());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aSubtitleCueShowsWhilePlayingAndGoesWithStop() throws Exception {
        useDecoder("native");
        player.playChannel(channel("/news.wav"));
        awaitStarted();
        OverlayView overlay = app.get().overlay;
        // Event code 9 with a list of cues is sent straight to the overlay, the same way the frame
        // listener would forward it.
        overlay.onPlayerEvent(9, java.util.Collections.singletonList(new Cue.Builder().setText("Hello").build()));
        Bitmap bitmap = Bitmap.createBitmap(960, 540, Bitmap.Config.ARGB_8888);
        // Samples the row at 0.82 of the height plus one OverlayView.unitHeight, at the horizontal
        // centre, where the cue text is expected to be drawn.
        int cueY = (int) ((0.82f + OverlayView.unitHeight) * 540);
        overlay.draw(new Canvas(bitmap));
        // Native graphics mode makes drawing produce real pixels, so a non-zero alpha shows that
        // something was drawn at that point.
        assertTrue(Color.alpha(bitmap.getPixel(480, cueY)) > 0);
        player.stop();
        bitmap.eraseColor(0);
        overlay.draw(new Canvas(bitmap));
        // The bitmap is cleared before drawing again, so a zero alpha means the overlay drew
        // nothing there after stop.
        assertEquals(0, Color.alpha(bitmap.getPixel(480, cueY)));
    }

    @Test
    public void autoSendsMulticastAndAdaptiveStreamsToExoPlayerAndAvoidsAHungDecoder() {
        // Multicast UDP and .m3u8 URLs go to hw_plus even when the query string follows the
        // extension; a plain .ts URL goes to native.
        assertEquals("hw_plus", AutoDecoder.chooseDecoderForUrl("udp://@239.1.1.1:1234", null, 0, 0));
        assertEquals("hw_plus", AutoDecoder.chooseDecoderForUrl("http://host/live/index.m3u8?token=1", null, 0, 0));
        assertEquals("native", AutoDecoder.chooseDecoderForUrl("http://host/channel.ts", null, 0, 0));
        // After this saved reset state, the same .ts URL gets hw until AutoDecoder.reset clears
        // it.
        PlayerController.saveDecoderResetState(2, true);
        assertEquals("hw", AutoDecoder.chooseDecoderForUrl("http://host/channel.ts", null, 0, 0));
        AutoDecoder.reset();
        assertEquals("native", AutoDecoder.chooseDecoderForUrl("http://host/channel.ts", null, 0, 0));
    }
}
