/*
 * Plays a channel or a URL through a MediaPlayer created anew at each open and released at each
 * reset. play stops the current playback, records what is to be played and calls open. open wires
 * the player's callbacks to the shared events and starts asynchronous preparation. onPrepared then
 * lists the tracks, restores the saved settings, seeks and starts. While preparing is true, the
 * position, duration, buffer and video queries return their empty values.
 */
package com.melmemex.fivetv.player;

import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.TimedText;
import android.net.Uri;
import android.util.Log;

import com.melmemex.fivetv.MainActivity;
import com.melmemex.fivetv.channel.ChannelProgram;
import com.melmemex.fivetv.player.media.SubtitleParser;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The "native" decoder, the default: Android's own MediaPlayer. Subtitles it reports as timed
 * text are turned into cues.
 */
class SwDecoder extends DecoderBackend {
	private static final String TAG = "SwDecoder";
	private MediaPlayer player = null;
	/**
	 * Stays -1 until the platform first reports a buffering percentage, and goes back to -1
	 * whenever the state is reset.
	 */
	private int bufferPercent = -1;
	private final SubtitleParser subtitles = new SubtitleParser();

	SwDecoder(PlayerController controller) {
		super(controller);
	}

	private static Map<String, String> headers(ChannelProgram channel) {
		Map<String, String> headers = new HashMap<>();
		// The channel's own user agent wins over the preference; a stream played by URL gets only
		// the preference.
		String userAgent = channel != null && channel.userAgent != null ? channel.userAgent
				: MainActivity.prefs.getString("pref_key_user_agent", null);
		if (userAgent != null)
			headers.put("User-Agent", userAgent);
		if (channel != null && channel.xForwardedFor != null)
			headers.put("X-Forwarded-For", channel.xForwardedFor);
		return headers;
	}

	private void open(String url, Map<String, String> headers) {
		preparing = true;
		opened = true;
		openTime = System.currentTimeMillis();
		postEvent(EVENT_OPENING, reconnecting ? "RECONNECTING_CHANNEL" : null);
		try {
			player = new MediaPlayer();
			player.setAudioStreamType(AudioManager.STREAM_MUSIC);
			player.setOnPreparedListener(mp -> onPrepared());
			player.setOnCompletionListener(mp -> finishPlayback(EVENT_ENDED, false, false));
			// Returning true marks the error as handled, so MediaPlayer does not also call the
			// completion listener.
			player.setOnErrorListener((mp, what, extra) -> {
				lastError = "MEDIA_ERROR " + what + "/" + extra;
				finishPlayback(EVENT_ERROR, true, true);
				return true;
			});
			player.setOnInfoListener((mp, what, extra) -> {
				if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
					postEvent(EVENT_BUFFERING, null);
					postEvent(EVENT_BUFFERED, bufferPercent);
				} else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
					// When buffering ends, the current state is posted again, so a player paused
					// during buffering is still reported as paused.
					postEvent(paused ? EVENT_PAUSED : EVENT_PLAYING, paused ? "PAUSE_AFTER_BUFFERING" : null);
				}
				return false;
			});
			player.setOnBufferingUpdateListener((mp, percent) -> bufferPercent = percent);
			player.setOnVideoSizeChangedListener((mp, width, height) -> {
				videoWidth = width;
				videoHeight = height;
				updateLayout();
			});
			player.setOnSeekCompleteListener(mp -> postEvent(EVENT_SEEKED, null));
			// Cues are dropped while a clip is visible. A null text is parsed as an empty string
			// rather than skipped.
			player.setOnTimedTextListener((mp, text) -> {
				if (!controller.isClipVisible())
					postEvent(EVENT_CUES, subtitles.parse(text == null ? "" : text.getText()));
			});
			player.setDataSource(MainActivity.appContext, Uri.parse(url), headers);
			if (surfaceHolder != null)
				player.setDisplay(surfaceHolder);
			player.prepareAsync();
		} catch (Exception e) {
			Log.w(TAG, "Cannot open " + url, e);
			lastError = e.toString();
			finishPlayback(EVENT_ERROR, true, true);
		}
	}

	private void onPrepared() {
		preparing = false;
		try {
			// The group lists map a list position to the platform's track index. For example, with
			// video as track 0, audio position 0 is platform track 1; selectAudioTrack and
			// selectTextTrack rely on this mapping.
			MediaPlayer.TrackInfo[] tracks = player.getTrackInfo();
			for (int i = 0; tracks != null && i < tracks.length; i++) {
				String language = tracks[i].getLanguage();
				if (tracks[i].getTrackType() == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO) {
					audioTrackNames.add(language);
					audioTrackInfos.add(language);
					audioTrackGroups.add(i);
				} else if (tracks[i].getTrackType() == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT) {
					textTrackNames.add(language);
					textTrackGroups.add(i);
				}
			}
			// Runs only after the track lists are filled, before the seek and start.
			restoreSettings();
			// startPosition is set only by the URL form of play.
			if (startPosition > 0)
				player.seekTo(startPosition);
			player.start();
		} catch (Exception e) {
			finishPlayback(EVENT_ERROR, true, true);
			return;
		}
		controller.updateVolume(false);
		controller.showProgress(false);
		postEvent(EVENT_STARTED, reconnecting ? "RECONNECTING_CHANNEL" : null);
		lastError = null;
		lastChannel = channel;
		lastPlayTime = System.currentTimeMillis();
	}

	@Override
	public void play(ChannelProgram channel) {
		if (channel == null || channel.name == null || isBusy())
			return;
		// The previous channel is kept only when the same channel is played again. onPrepared sets
		// it again after a successful start.
		if (lastChannel != null && !lastChannel.isSameChannel(channel))
			lastChannel = null;
		finishPlayback(0, false, false);
		this.channel = channel;
		linkType = 1;
		// When an archive URL is set, it is played instead of the live URL.
		open(channel.archiveUrl != null ? channel.archiveUrl : getChannelUrl(channel), headers(channel));
	}

	@Override
	public void play(String url, String key, int linkType, int startPosition) {
		if (url == null || isBusy())
			return;
		lastChannel = null;
		finishPlayback(0, false, false);
		streamUrl = url;
		streamKey = key;
		this.linkType = linkType;
		this.startPosition = startPosition;
		open(url, headers(null));
	}

	private void releasePlayer() {
		if (player == null)
			return;
		// A platform player can hang here: the state is on disk first, so the next start avoids it.
		PlayerController.saveDecoderResetState(2, true);
		try {
			player.release();
		} catch (Exception e) {
			Log.e(TAG, "Exception", e);
		}
		PlayerController.saveDecoderResetState(0, false);
		player = null;
	}

	@Override
	protected void resetState(boolean clearState) {
		releasePlayer();
		clearOpenState();
		bufferPercent = -1;
	}

	@Override
	protected void setVolume(float volume, boolean mute) {
		if (player != null)
			player.setVolume(mute ? 0 : volume, mute ? 0 : volume);
	}

	@Override
	public void selectAudioTrack(int index) {
		if (player == null || index < 0 || index >= audioTrackGroups.size())
			return;
		player.selectTrack(audioTrackGroups.get(index));
		selectedAudioTrack = index;
		saveSettings();
	}

	@Override
	public void selectTextTrack(int index) {
		// A negative index turns off the selected text track and is stored as -1, while an index
		// past the end of the list is ignored.
		if (player == null || index >= textTrackGroups.size())
			return;
		if (index >= 0)
			player.selectTrack(textTrackGroups.get(index));
		else if (selectedTextTrack >= 0)
			player.deselectTrack(textTrackGroups.get(selectedTextTrack));
		selectedTextTrack = index < 0 ? -1 : index;
		saveSettings();
	}

	@Override
	public void release() {
		setEnabled(false);
		resetState(true);
	}

	@Override
	public void togglePause(boolean allowed) {
		if (!opened || preparing)
			return;
		// With allowed false, the player is paused even if it is already paused.
		if (paused && allowed) {
			player.start();
			paused = false;
			postEvent(EVENT_PLAYING, "PLAY_AFTER_PAUSE");
		} else {
			player.pause();
			paused = true;
			postEvent(EVENT_PAUSED, null);
		}
	}

	@Override
	public long getDuration() {
		// Returns -1 until the player is prepared, which makes isSeekable false and makes
		// seekPercent do nothing.
		return (opened && !preparing) ? player.getDuration() : -1;
	}

	@Override
	public long getPosition() {
		return (opened && !preparing) ? player.getCurrentPosition() : 0;
	}

	@Override
	public boolean isSeekable() {
		return getDuration() > 0;
	}

	@Override
	public float getBufferPercent() {
		return (opened && !preparing) ? bufferPercent : -1;
	}

	@Override
	protected String getVideoInfo() {
		return (opened && !preparing && videoWidth > 0)
				? String.format(Locale.US, "%dx%d", videoWidth, videoHeight) : null;
	}

	@Override
	public int getSelectedAudioTrack() {
		return selectedAudioTrack;
	}

	@Override
	public Bitmap getSnapshot() {
		// This decoder produces no snapshots.
		return null;
	}

	@Override
	public void seekPercent(float percent, boolean absolute) {
		long duration = getDuration();
		if (duration <= 0)
			return;
		// With a duration of 600000 ms, a relative 10 from position 100000 gives 160000, and an
		// absolute 50 gives 300000. The result is then kept between 0 and duration - 1.
		long target = absolute ? (long) (percent * duration / 100) : (long) (getPosition() + percent * duration / 100);
		player.seekTo((int) Math.max(0, Math.min(duration - 1, target)));
	}

	@Override
	public boolean isReady() {
		return !preparing && opened;
	}
}
