/*
 * Builds ExoPlayer's renderers factory for the engine. A codec selector either puts hardware
 * codecs first or keeps only software ones, and every audio sink runs the shared gain processor.
 * setHardware changes a field that the selector reads when decoders are chosen, and
 * setAmplification changes the gain used for the next audio buffer. With frame-rate matching the
 * factory is a FrameRateRenderer, which is also stored as the engine's audio renderer.
 */
package com.melmemex.fivetv.player;

import android.content.Context;

import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.audio.AudioCapabilities;
import com.google.android.exoplayer2.audio.AudioSink;
import com.google.android.exoplayer2.audio.DefaultAudioSink;
import com.google.android.exoplayer2.mediacodec.MediaCodecInfo;
import com.google.android.exoplayer2.mediacodec.MediaCodecSelector;
import com.google.android.exoplayer2.mediacodec.MediaCodecUtil;
import com.melmemex.fivetv.MainActivity;
import com.melmemex.fivetv.player.media.FrameRateRenderer;

import java.util.ArrayList;
import java.util.List;

/**
 * The "hw" and "sw" decoders: ExoPlayer with the device's hardware codecs first, or software
 * codecs only, and an amplification stage for volumes above 1.
 */
class HwDecoder extends PlayerEngine {
	private boolean hardware = true;
	private final GainAudioProcessor gain = new GainAudioProcessor();

	HwDecoder(PlayerController controller) {
		super(controller);
	}

	// Takes effect at the next play.
	void setHardware(boolean hardware) {
		this.hardware = hardware;
	}

	// 1 to 2: the factor the audio is multiplied by.
	void setAmplification(float amplification) {
		// Values are clamped, so 2.5 becomes 2 and 0.5 becomes 1, and the gain never lowers the
		// volume.
		gain.setGain(Math.max(1, Math.min(2, amplification)));
	}

	/**
	 * In hardware mode the list holds the hardware-accelerated codecs and then all the others,
	 * each group in the platform's order. In software mode only software-only codecs remain, so
	 * the list can be empty.
	 */
	private List<MediaCodecInfo> decoders(String mime, boolean secure, boolean tunneling)
			throws MediaCodecUtil.DecoderQueryException {
		List<MediaCodecInfo> all = MediaCodecUtil.getDecoderInfos(mime, secure, tunneling);
		List<MediaCodecInfo> chosen = new ArrayList<>();
		for (MediaCodecInfo info : all)
			if (hardware ? info.hardwareAccelerated : info.softwareOnly)
				chosen.add(info);
		if (hardware)
			for (MediaCodecInfo info : all)
				if (!info.hardwareAccelerated)
					chosen.add(info);
		return chosen;
	}

	private AudioSink buildGainSink(Context context, boolean floatOutput, boolean playbackParams) {
		return new DefaultAudioSink(AudioCapabilities.getCapabilities(context),
				new DefaultAudioSink.DefaultAudioProcessorChain(gain), floatOutput, playbackParams,
				DefaultAudioSink.OFFLOAD_MODE_DISABLED);
	}

	@Override
	protected DefaultRenderersFactory createRenderersFactory(boolean afr) {
		// Both branches override buildAudioSink in the same way and ignore the offload flag,
		// because buildGainSink always disables offload.
		DefaultRenderersFactory factory = afr ? new FrameRateRenderer(MainActivity.appContext) {
			@Override
			protected AudioSink buildAudioSink(Context context, boolean floatOutput, boolean playbackParams, boolean offload) {
				return buildGainSink(context, floatOutput, playbackParams);
			}
		} : new DefaultRenderersFactory(MainActivity.appContext) {
			@Override
			protected AudioSink buildAudioSink(Context context, boolean floatOutput, boolean playbackParams, boolean offload) {
				return buildGainSink(context, floatOutput, playbackParams);
			}
		};
		if (afr)
			audioRenderer = (FrameRateRenderer) factory;
		factory.setMediaCodecSelector(new MediaCodecSelector() {
			@Override
			public List<MediaCodecInfo> getDecoderInfos(String mime, boolean secure, boolean tunneling)
					throws MediaCodecUtil.DecoderQueryException {
				return decoders(mime, secure, tunneling);
			}
		});
		// With fallback on, a decoder that fails to initialize is replaced by the next one in the
		// selector's list.
		factory.setEnableDecoderFallback(true);
		return factory;
	}

	@Override
	public void release() {
		// The state is saved before super.release and cleared after it, so it stays on disk only
		// if release never returns.
		PlayerController.saveDecoderResetState(4, true);
		super.release();
		PlayerController.saveDecoderResetState(0, false);
	}
}
