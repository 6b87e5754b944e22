package com.melmemex.fivetv.player;

import com.melmemex.fivetv.MainActivity;
import com.melmemex.fivetv.channel.ChannelProgram;

import br.com.alfadev.alfatv.R;

import java.util.Locale;

/**
 * The "auto" decoder setting: picks a decoder for each stream. UDP and RTP multicast and
 * adaptive streams (HLS, DASH, Smooth Streaming) go to ExoPlayer, the rest to the platform
 * player. A decoder that was being reset or released when the app last stopped is avoided.
 */
class AutoDecoder {
	static String chooseDecoder(ChannelProgram channel) {
		// The channel's name is the string matched. A null channel counts as an empty string.
		return choose(channel == null ? null : channel.name);
	}

	static String chooseDecoderForUrl(String url, String key, int linkType, int startPosition) {
		return choose(url);
	}

	/** A decoder chosen by hand: the state left by a hung decoder no longer counts. */
	static void reset() {
		// Storing is skipped when nothing is set, so a choice by hand does not always write.
		if (PlayerController.getDecoderResetState() != 0)
			PlayerController.saveDecoderResetState(0, false);
	}

	private static String choose(String url) {
		String u = url == null ? "" : url.toLowerCase(Locale.US);
		int state = PlayerController.getDecoderResetState();
		int value;
		// Matching is done in lower case and on substrings, so ".M3U8" and a match inside a query
		// count. A stored reset state of 1 or 2 only moves the other streams from native to hw.
		if (u.startsWith("udp://") || u.startsWith("rtp://") || u.contains(".m3u8") || u.contains(".mpd")
				|| u.contains(".ism"))
			value = R.string.array_decoder_value_hw_plus;
		else if (state == 1 || state == 2)
			value = R.string.array_decoder_value_hw;
		else
			value = R.string.array_decoder_value_native;
		return MainActivity.appContext.getString(value);
	}
}
