/*
 * Gives ExoPlayer a video renderer that decodes as usual and also measures the gaps between
 * rendered frame timestamps to guess the stream's frame rate. The factory override puts this
 * single estimator in place of the default video renderers and keeps a reference to it for
 * getFrameRate. Each frame rendered on the API 21 path adds its interval to a histogram bucket for
 * a common broadcast rate. estimateFrameRate then picks the fullest bucket and freezes that
 * answer.
 */
package com.melmemex.fivetv.player.media;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Handler;

import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.Renderer;
import com.google.android.exoplayer2.mediacodec.MediaCodecAdapter;
import com.google.android.exoplayer2.mediacodec.MediaCodecSelector;
import com.google.android.exoplayer2.video.VideoRendererEventListener;

import java.util.ArrayList;

public class FrameRateRenderer extends DefaultRenderersFactory {

    private FrameRateEstimator estimator = null;

    public FrameRateRenderer(Context context) {
        super(context);
    }

    /**
     * The superclass isn't called, so this estimator is the only video renderer. Each build
     * replaces the stored estimator, and 50 is passed as its maxDroppedFrames.
     */
    @Override
    protected void buildVideoRenderers(Context context, int extensionRendererMode, MediaCodecSelector mediaCodecSelector,
                                               boolean enableDecoderFallback, Handler eventHandler, VideoRendererEventListener eventListener,
                                               long allowedVideoJoiningTimeMs, ArrayList<Renderer> renderers) {
        estimator = new FrameRateEstimator(context, mediaCodecSelector, allowedVideoJoiningTimeMs,
                enableDecoderFallback, eventHandler, eventListener,
                50);
        renderers.add(estimator);
    }

    /**
     * Returns -1 until renderers are built. After that it returns the estimator's value: -1 while
     * it is still warming up, 0 when no rate was settled, or otherwise a fixed rate.
     */
    public float getFrameRate() {
        if (estimator != null) {
            return estimator.estimateFrameRate();
        }
        return -1;
    }

    private class FrameRateEstimator extends com.google.android.exoplayer2.video.MediaCodecVideoRenderer {

        /**
         * This holds a timestamp in microseconds and starts at 0, so the first interval is usually
         * out of range and only sets this value.
         */
        private long lastFrameTime = 0;
        /**
         * Stays -1 while undecided, then is fixed at 0 or at a rate; once fixed, sampling stops as
         * well.
         */
        private float frameRate = -1;
        private int warmupCount = 0;
        //Index 8 is used for 60 fps
        private int intervalHistogram[] = new int[9];

        public FrameRateEstimator(Context context, MediaCodecSelector codecSelector, long allowedJoiningTimeMs,
                                  boolean enableDecoderFallback,
                                  Handler eventHandler, VideoRendererEventListener eventListener, int maxDroppedFrames) {
            super(context, codecSelector, allowedJoiningTimeMs, enableDecoderFallback,
                    eventHandler, eventListener, maxDroppedFrames);
            for (int i=0; i<intervalHistogram.length; i++)
                intervalHistogram[i] = 0;
        }

        //Guess frame rate
        public float estimateFrameRate() {
            if (frameRate >= 0) return frameRate;

            //Local statistics
            float local_TimeFrameRate = -1;
            int local_HistoIndex = -1;
            int local_HistoMax = 0;
            int local_HistoSum = 0;

            //Find histogram max
            for (int i=0; i<intervalHistogram.length; i++) {
                // The strict comparison gives a tie to the lower bucket, so equal counts at 25 and
                // 50 fps yield 25.
                if (intervalHistogram[i] > local_HistoMax) {
                    local_HistoMax  = intervalHistogram[i];
                    local_HistoIndex = i;
                }
                local_HistoSum += intervalHistogram[i];
            }

            //We must be sure
            if (local_HistoSum < 5) {
                //Maybe next time
                if (warmupCount < 3) {
                    // Three sparse calls take warmupCount from 0 to 3 and return -1 without
                    // caching, so a fourth call with fewer than five samples falls through.
                    warmupCount++;
                    return -1;
                }

                // Caching 0 here ends both estimation and histogram sampling for good.
                frameRate = 0;
                return frameRate;
            }

            //We definitely know
            switch (local_HistoIndex) {
                // Some bucket from 1 to 8 must be above zero when the sum is at least five, so the
                // index is valid here; bucket 7 shares the default.
                case 1 : local_TimeFrameRate = 23.976f; break;
                case 2 : local_TimeFrameRate = 24; break;
                case 3 : local_TimeFrameRate = 25; break;
                case 4 : local_TimeFrameRate = 29.97f; break;
                case 5 : local_TimeFrameRate = 30; break;
                case 6 : local_TimeFrameRate = 50; break;
                case 8 : local_TimeFrameRate = 60; break;
                case 7 :
                default: local_TimeFrameRate = 59.94f; break;
            }

            frameRate = local_TimeFrameRate;
            return frameRate;
        }

        @TargetApi(21)
        @Override
        protected void renderOutputBufferV21(MediaCodecAdapter codec, int index, long presentationTimeUs, long releaseTimeNs) {
            // The superclass renders the frame first; the code below only observes its timestamp.
            super.renderOutputBufferV21(codec, index, presentationTimeUs, releaseTimeNs);

            if (frameRate >= 0) return;

            // A repeated timestamp would give a zero interval, so it is ignored.
            if (lastFrameTime == presentationTimeUs) return;

            long frameTimeIntervalUs = presentationTimeUs - lastFrameTime;

            //Only intervals of 15-45 ms (about 22-67 fps) are counted
            if (frameTimeIntervalUs < 15000 || frameTimeIntervalUs > 45000) {
                // Gaps outside the range still move the reference point, so the next interval is
                // measured from this frame.
                lastFrameTime =  presentationTimeUs;
                return;
            }

            // A 40000 µs gap gives 25 fps and goes to bucket 3, while 41708 µs gives about 23.976
            // and goes to bucket 1.
            float fps = 1000000.0f / frameTimeIntervalUs;

            //Customize gaps
            if (fps < 23.995f) intervalHistogram[1]++;  //23.976f = 24000/1001
            else if (fps < 24.25f) intervalHistogram[2]++; //24.0f
            else if (fps < 27.00f) intervalHistogram[3]++; //25.0f
            else if (fps < 29.995f) intervalHistogram[4]++; //29.970f = 30000/1001
            else if (fps < 35.00f) intervalHistogram[5]++; //30.0f
            else if (fps < 56.50f) intervalHistogram[6]++; //50.0f
            else if (fps < 59.995f) intervalHistogram[7]++; //59.940f = 60000/1001
            else if (fps > 62.0f) intervalHistogram[7]++; //59.940f = 60000/1001
            else intervalHistogram[8]++; //60.0f

            lastFrameTime =  presentationTimeUs;
        }

    }

}
