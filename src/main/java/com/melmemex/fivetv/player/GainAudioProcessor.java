/*
 * Scales each 16-bit PCM sample by the current gain and clips it to the short range; any other
 * encoding is refused when the processor is configured.
 */
package com.melmemex.fivetv.player;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.audio.AudioProcessor;
import com.google.android.exoplayer2.audio.BaseAudioProcessor;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/** Multiplies 16-bit PCM by a gain, clipping at full scale: the amplification above volume 1. */
class GainAudioProcessor extends BaseAudioProcessor {
	/**
	 * Volatile because setGain can run on a thread other than the audio one; queueInput reads it
	 * once per buffer.
	 */
	private volatile float gain = 1.0f;

	void setGain(float gain) {
		this.gain = gain;
	}

	@Override
	protected AudioFormat onConfigure(AudioFormat format) throws AudioProcessor.UnhandledAudioFormatException {
		if (format.encoding != C.ENCODING_PCM_16BIT)
			throw new AudioProcessor.UnhandledAudioFormatException(format);
		return format;
	}

	@Override
	public void queueInput(ByteBuffer input) {
		ByteBuffer output = replaceOutputBuffer(input.remaining()).order(ByteOrder.nativeOrder());
		input.order(ByteOrder.nativeOrder());
		float g = gain;
		while (input.remaining() >= 2) {
			int sample = Math.round(input.getShort() * g);
			// For example, a sample of 20000 gives 30000 at gain 1.5, while gain 2 gives 40000,
			// which is clipped to 32767.
			output.putShort((short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, sample)));
		}
		output.flip();
	}
}
