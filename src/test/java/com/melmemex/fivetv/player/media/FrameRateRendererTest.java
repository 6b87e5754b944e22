package com.melmemex.fivetv.player.media;

import static org.junit.Assert.assertEquals;

import com.google.android.exoplayer2.Renderer;
import com.google.android.exoplayer2.decoder.DecoderCounters;
import com.google.android.exoplayer2.mediacodec.MediaCodecAdapter;
import com.google.android.exoplayer2.mediacodec.MediaCodecRenderer;
import com.google.android.exoplayer2.mediacodec.MediaCodecSelector;
import com.google.android.exoplayer2.video.MediaCodecVideoRenderer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;

/** The frame rate is told from the times of the frames the video renderer puts out. */
@RunWith(RobolectricTestRunner.class)
public class FrameRateRendererTest {

    /** Renders frames at the interval through the factory's video renderer; returns its estimate. */
    private static float estimate(long intervalUs, int frames, int tries) throws Exception {
        FrameRateRenderer factory = new FrameRateRenderer(RuntimeEnvironment.getApplication());
        ArrayList<Renderer> renderers = new ArrayList<>();
        factory.buildVideoRenderers(RuntimeEnvironment.getApplication(), 0, MediaCodecSelector.DEFAULT, false,
                null, null, 0, renderers);
        MediaCodecVideoRenderer renderer = (MediaCodecVideoRenderer) renderers.get(0);
        // What enabling the renderer would set up, and a codec that takes the frames back.
        Field counters = MediaCodecRenderer.class.getDeclaredField("decoderCounters");
        counters.setAccessible(true);
        counters.set(renderer, new DecoderCounters());
        // Every call on this codec does nothing and returns null.
        MediaCodecAdapter codec = (MediaCodecAdapter) Proxy.newProxyInstance(MediaCodecAdapter.class.getClassLoader(),
                new Class<?>[] {MediaCodecAdapter.class}, (proxy, method, args) -> null);
        Method render = MediaCodecVideoRenderer.class.getDeclaredMethod("renderOutputBufferV21",
                MediaCodecAdapter.class, int.class, long.class, long.class);
        render.setAccessible(true);
        for (int i = 0; i < frames; i++)
            render.invoke(renderer, codec, i, 1000000 + i * intervalUs, 0L);
        float fps = -1;
        for (int i = 0; i < tries; i++)
            fps = factory.getFrameRate();
        return fps;
    }

    @Test
    public void frameRateComesFromTheFrameTimes() throws Exception {
        // A delta of 0 requires exact standard rates: 1000000 / 41708 µs gives 23.976, and 1000000
        // / 16683 gives 59.94.
        assertEquals(25f, estimate(40000, 10, 1), 0f);
        assertEquals(23.976f, estimate(41708, 10, 1), 0f);
        assertEquals(29.97f, estimate(33367, 10, 1), 0f);
        assertEquals(50f, estimate(20000, 10, 1), 0f);
        assertEquals(59.94f, estimate(16683, 10, 1), 0f);
        assertEquals(60f, estimate(16667, 10, 1), 0f);
        // Intervals outside 15 to 45 ms do not count: the rate stays unknown for three tries, then is 0.
        assertEquals(-1f, estimate(100000, 10, 3), 0f);
        assertEquals(0f, estimate(100000, 10, 4), 0f);
    }
}
