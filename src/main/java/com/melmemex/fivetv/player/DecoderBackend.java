package com.melmemex.fivetv.player;

import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.Display;
import android.view.ViewGroup;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.Window;
import android.view.WindowManager;

import com.melmemex.fivetv.MainActivity;
import com.melmemex.fivetv.channel.ChannelProgram;
import com.melmemex.fivetv.util.VideoFrameLayout;

import java.util.ArrayList;

/**
 * The part every player backend shares: the state of the stream that is open, the track lists,
 * the video modes, events to the frame listener, the resume positions and the settings kept per
 * stream.
 */
abstract class DecoderBackend {
	/** Events posted to the frame listener, see postEvent. */
	static final int EVENT_OPENING = 1, EVENT_STARTED = 2, EVENT_PLAYING = 3, EVENT_PAUSED = 4,
			EVENT_ENDED = 5, EVENT_BUFFERING = 6, EVENT_BUFFERED = 7, EVENT_SEEKED = 8, EVENT_CUES = 9,
			EVENT_ERROR = 10;

	protected final PlayerController controller;
	protected SurfaceView surfaceView = null;
	protected SurfaceHolder surfaceHolder = null;

	// The channel playing, and the last one that started well, for reconnecting.
	protected ChannelProgram channel = null;
	protected ChannelProgram lastChannel = null;
	protected String lastError = null;
	protected long lastPlayTime = 0;
	protected long openTime = 0;
	// A URL playing: its address, the key its settings and position are kept under, the position
	// to start at, and the link type (1 = a channel).
	protected String streamUrl = null;
	protected String streamKey = null;
	protected int startPosition = 0;
	protected int linkType = -1;

	protected boolean preparing = false;
	protected boolean opened = false;
	protected boolean paused = false;
	protected boolean finished = false;
	protected boolean reconnecting = false;

	protected final ArrayList<String> audioTrackNames = new ArrayList<>();
	protected final ArrayList<String> audioTrackInfos = new ArrayList<>();
	protected final ArrayList<Integer> audioTrackGroups = new ArrayList<>();
	protected final ArrayList<String> textTrackNames = new ArrayList<>();
	protected final ArrayList<Integer> textTrackGroups = new ArrayList<>();
	protected int selectedAudioTrack = -1;
	protected int selectedTextTrack = -1;

	// The decoded video size, and the indices into toggleModes, aspectRatios and scaleModes.
	protected int videoWidth = 0;
	protected int videoHeight = 0;
	protected int videoMode = 0;
	protected int aspectRatio = 0;
	protected int zoomMode = 0;
	protected float pixelRatio = 1.0F;
	private int delay = 0;

	private FrameListener frameListener = null;
	/**
	 * This is volatile because it is written by the caller and read in the runnables on the main
	 * thread.
	 */
	private volatile boolean enabled = true;
	private final Handler handler = new Handler(Looper.getMainLooper());

	protected DecoderBackend(PlayerController controller) {
		this.controller = controller;
	}

	public abstract void play(ChannelProgram channel);

	public abstract void play(String url, String key, int linkType, int startPosition);

	protected abstract void resetState(boolean clearState);

	/** Clears what the backends share of what was open: its state, tracks, stream and modes. */
	protected void clearOpenState() {
		preparing = false;
		opened = false;
		paused = false;
		finished = false;
		audioTrackNames.clear();
		audioTrackInfos.clear();
		audioTrackGroups.clear();
		textTrackNames.clear();
		textTrackGroups.clear();
		selectedAudioTrack = -1;
		selectedTextTrack = -1;
		channel = null;
		streamUrl = null;
		streamKey = null;
		startPosition = 0;
		videoWidth = 0;
		videoHeight = 0;
		videoMode = 0;
		aspectRatio = 0;
		zoomMode = 0;
	}

	protected abstract void setVolume(float volume, boolean mute);

	public abstract void selectAudioTrack(int index);

	public abstract void selectTextTrack(int index);

	public abstract void release();

	public abstract void togglePause(boolean allowed);

	public abstract long getDuration();

	public abstract long getPosition();

	public abstract boolean isSeekable();

	public abstract float getBufferPercent();

	protected abstract String getVideoInfo();

	public abstract int getSelectedAudioTrack();

	public abstract Bitmap getSnapshot();

	public abstract void seekPercent(float percent, boolean absolute);

	public abstract boolean isReady();


	public void setSurfaceView(SurfaceView surfaceView) {
		this.surfaceView = surfaceView;
		surfaceHolder = surfaceView == null ? null : surfaceView.getHolder();
		onSurfaceChanged();
	}

	void onSurfaceChanged() {
		updateLayout();
	}

	public void setFrameListener(FrameListener listener) {
		frameListener = listener;
	}

	// Gates postEvent: a released backend reports nothing more.
	void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	/**
	 * True while a backend releases a player on a worker thread. The backends here release theirs
	 * on the calling thread, so none is ever busy.
	 */
	public boolean isBusy() {
		return false;
	}

	/** Delivers an event to the frame listener on the main thread. */
	protected void postEvent(final int code, final Object arg) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				// enabled is checked when the event runs, not when it is posted, so events queued
				// before a release are dropped.
				if (enabled && frameListener != null)
					frameListener.onPlayerEvent(code, arg);
			}
		});
	}

	/** The key that settings, decoder choice and position of what is open are kept under. */
	String getSettingsKey() {
		// A channel is keyed by its URL, anything else by streamKey. A null key turns saveSettings
		// off.
		return linkType == 1 ? PlayerController.getChannelUrl(channel) : streamKey;
	}

	/**
	 * Ends what is open: keeps the position of a stream, resets the player and posts the event
	 * (0 posts nothing). After an error, a channel that had started well plays again in 3 s.
	 */
	protected void finishPlayback(int event, boolean error, boolean reconnect) {
		// With nothing open, only event 0 goes on to reset the state; any other event returns at
		// once.
		if (!opened && event != 0)
			return;
		// Positions are kept only for non-channel streams that have a key. A duration of 0 or less
		// keeps the earlier one.
		if (opened && linkType != 1 && streamKey != null) {
			long duration = getDuration();
			long position = getPosition();
			DecoderCache.Entry entry = DecoderCache.get(streamKey);
			if (entry == null)
				entry = new DecoderCache.Entry();
			entry.duration = duration > 0 ? duration : entry.duration;
			entry.position = position;
			entry.timestamp = System.currentTimeMillis();
			DecoderCache.put(streamKey, entry);
			DecoderCache.save();
		}
		// These are read before resetState, so the checks below see the playback that ended.
		final ChannelProgram retry = lastChannel;
		boolean wasOpen = opened;
		// An error without a message gets "PLAYBACK_ERROR", so the listener receives a text.
		if (error && lastError == null)
			lastError = "PLAYBACK_ERROR";
		resetState(false);
		finished = wasOpen;
		if (event != 0) {
			postEvent(event, lastError);
			reconnecting = false;
		}
		// A reconnect happens only when the last play began over 10 s ago, which allows at most
		// one retry per 10 s. It runs after 3 s unless the backend was disabled, the reconnect was
		// cancelled or something opened meanwhile.
		if (reconnect && retry != null && System.currentTimeMillis() - lastPlayTime > 10000) {
			reconnecting = true;
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (enabled && reconnecting && !opened)
						play(retry);
				}
			}, 3000);
		}
	}

	/** Stops what is open; false when nothing was. */
	public boolean stop(boolean ended) {
		if (!opened)
			return false;
		// A stop by the user clears lastChannel, so later errors have nothing to reconnect to.
		lastChannel = null;
		finishPlayback(ended ? EVENT_ENDED : 0, false, false);
		return true;
	}

	/** The address to play for a channel: its URL through the URL rewriters. */
	protected String getChannelUrl(ChannelProgram channel) {
		return PlayerController.rewrite(channel.name);
	}

	/** Plays the channel again with its new archive start, when it is the one open. */
	public void updateChannel(ChannelProgram channel) {
		if (channel != null && channel.isSameChannel(this.channel))
			play(channel);
	}

	public ChannelProgram getCurrentChannel() {
		return channel;
	}

	/** The position to resume url at: the live one when it is open, else the one kept. */
	public long getStreamPosition(String url) {
		// The live position is used only when url is the key of the stream that is open.
		if (opened && url != null && url.equals(streamKey))
			return getPosition();
		return DecoderCache.getPosition(url);
	}

	public String[] getTrackNames() {
		return audioTrackNames.toArray(new String[0]);
	}

	/**
	 * Index 0 of the mode tables is "default": it stands for the mode named by the preference.
	 * Returns the index among the other entries, 0-based.
	 */
	int resolveIndex(int index, String[] values, String prefKey) {
		// For example, with values {"default","16:9","4:3"} and the preference "4:3", index 0
		// gives 1. With no match it gives 0, and index 2 gives 1.
		if (index == 0) {
			String preferred = MainActivity.prefs.getString(prefKey, null);
			index = 1;
			for (int i = 1; i < values.length; i++)
				if (values[i].equalsIgnoreCase(preferred))
					index = i;
		}
		return index - 1;
	}

	/** The buffer size row of the preference, 0 to count - 1. */
	int selectBufferProfile(int count) {
		int profile = 0;
		try {
			profile = Integer.parseInt(MainActivity.prefs.getString("pref_key_buffer_size", "0"));
		} catch (NumberFormatException ignored) {
		}
		// Out-of-range rows are clamped and text that is not a number gives 0. For example, "7"
		// with count 3 gives 2.
		return Math.max(0, Math.min(count - 1, profile));
	}

	public void updateLayout() {
		updateLayout(aspectRatio, zoomMode);
	}

	/** Lays the video out in the clip, when it is shown, or in the whole view. */
	public void updateLayout(int aspect, int zoom) {
		// A change of either index is stored for the stream before laying out.
		if (aspect != aspectRatio || zoom != zoomMode) {
			aspectRatio = aspect;
			zoomMode = zoom;
			saveSettings();
		}
		// The clip is used only when it is visible and has a positive size.
		boolean clip = controller.isClipVisible() && controller.clipWidth > 0 && controller.clipHeight > 0;
		updateLayout(aspect, zoom, clip ? controller.clipWidth : controller.videoWidth,
				clip ? controller.clipHeight : controller.videoHeight, controller.videoWidth, controller.videoHeight);
	}

	public void updateLayout(int aspectRatioIndex, int zoomModeIndex, int width, int height, int outerWidth, int outerHeight) {
		aspectRatio = aspectRatioIndex;
		zoomMode = zoomModeIndex;
		// The indices are stored before the early return, so a later call with a live surface
		// still uses the latest choice.
		if (surfaceView == null || surfaceHolder == null || width <= 0 || height <= 0) return;

		aspectRatioIndex = resolveIndex(aspectRatioIndex, PlayerController.aspectRatios, 
				"pref_key_default_aspect_ratio");
		zoomModeIndex = resolveIndex(zoomModeIndex, PlayerController.scaleModes, 
				"pref_key_default_zoom_mode");

		int realWidth = width;
		int realHeight = height;
		// With the video size unknown, or with zoom mode 2, the view takes the whole frame.
		if (zoomModeIndex != 2 && getVideoWidth() > 0 && getVideoHeight() > 0) {
			int[] ratio = new int[2];
			if (aspectRatioIndex == 0) {
				ratio[0] = 0;
				ratio[1] = 0;
			} else {
				// Index is shifted by one against the table: a stored index i reads entry i+1, so
				// the last index would overrun the table; entry text must be "W:H" integers or
				// parseInt throws.
				String[] parts = PlayerController.aspectRatios[aspectRatioIndex + 1].split(":");
				ratio[0] = Integer.parseInt(parts[0]);
				ratio[1] = Integer.parseInt(parts[1]);
			}
			// The ratio path truncates to int. For example, 1080 * 4 / 3 gives 1440.
			double displayWidth;
			if (ratio[0] == 0)
				displayWidth = getVideoWidth() * pixelRatio;
			else
				displayWidth = (int) (getVideoHeight() * (double) ratio[0] / ratio[1]);
			// Scale fits the display width to the frame. Example: 1920x1080 video at 16:9 in a
			// 1280x720 frame gives displayWidth 1920, scale 0.667, realHeight 720.
			double scale = width / displayWidth;
			realHeight = (int) (getVideoHeight() * scale);
			// If fitting the width makes the picture too tall, fit the height instead, unless zoom
			// mode 1 keeps the overflow. Zoom mode 2 skips all of this and fills the frame.
			if (realHeight > height && zoomModeIndex != 1) {
				// For example, 1280x720 video at 4:3 gives displayWidth 960. In a 1280x720 frame
				// the height would be 960, so the view becomes 960x720.
				realWidth = (int) (displayWidth * ((double) height / getVideoHeight()));
				realHeight = height;
			}
		}
		
		ViewGroup.LayoutParams params = surfaceView.getLayoutParams();
		params.width = realWidth;
		params.height = realHeight;
		if (params instanceof VideoFrameLayout.LayoutParams) {
			VideoFrameLayout.LayoutParams layoutParams = 
					(VideoFrameLayout.LayoutParams) params;
			layoutParams.outerWidth = outerWidth;
			layoutParams.outerHeight = outerHeight;
			layoutParams.frameWidth = width;
			layoutParams.frameHeight = height;
		}
		surfaceView.setLayoutParams(params);
		// The buffer keeps the decoded video size when it is known, so the view scales the picture
		// rather than the decoder.
		if (getVideoWidth() > 0 && getVideoHeight() > 0)
			surfaceHolder.setFixedSize(getVideoWidth(), getVideoHeight());
		else
			surfaceHolder.setFixedSize(realWidth, realHeight);
	}

	public void setVideoMode(int mode) {
		videoMode = mode;
		saveSettings();
	}

	/** Sets the audio delay in ms; returns it. */
	protected int applyDelay(int delay) {
		this.delay = delay;
		return delay;
	}

	/** Restores the modes, tracks and delay kept for what is open, then lays the picture out. */
	protected void restoreSettings() {
		// Saved settings are keyed by channel for channel links (linkType 1) and by the stream key
		// otherwise; menu index 0 is never restored because the loops start at 1.
		int savedAudioTrack = -1;
		int savedDelay = 0;
		int savedTextTrack = -1;
		DecoderCache.Entry prefItem = DecoderCache.get(getSettingsKey());
		if (prefItem != null) {
			String savedVideoMode = prefItem.videoMode;
			if (savedVideoMode != null) {
				for (int i = 1; i < PlayerController.toggleModes.length; i++) {
					if (savedVideoMode
							.equalsIgnoreCase(PlayerController.toggleModes[i])) {
						videoMode = i;
						break;
					}
				}
			}
			String savedAspectRatio = prefItem.aspectRatio;
			if (savedAspectRatio != null) {
				for (int i = 1; i < PlayerController.aspectRatios.length; i++) {
					if (savedAspectRatio
							.equalsIgnoreCase(PlayerController.aspectRatios[i])) {
						aspectRatio = i;
						break;
					}
				}
			}
			String savedZoomMode = prefItem.zoomMode;
			if (savedZoomMode != null) {
				for (int i = 1; i < PlayerController.scaleModes.length; i++) {
					if (savedZoomMode
							.equalsIgnoreCase(PlayerController.scaleModes[i])) {
						zoomMode = i;
						break;
					}
				}
			}

			savedAudioTrack = prefItem.audioTrack;
			savedDelay = prefItem.delay;
			savedTextTrack = prefItem.textTrack;
		}

		// When opened, this also writes the settings back through saveSettings.
		setVideoMode(videoMode);
		// A track or delay is applied only when the stored value differs from the default (-1 or
		// 0).
		if (savedAudioTrack >= 0)
			selectAudioTrack(savedAudioTrack);
		if (savedDelay != 0)
			applyDelay(savedDelay);
		if (savedTextTrack >= 0)
			selectTextTrack(savedTextTrack);

		updateLayout(aspectRatio, zoomMode);
	}

	/** Keeps the modes, tracks and delay of what is open, for the next time it plays. */
	protected void saveSettings() {
		// Nothing is saved before a stream opens, so modes chosen while preparing stay in memory
		// only.
		String key = opened ? getSettingsKey() : null;
		if (key == null)
			return;
		DecoderCache.Entry entry = DecoderCache.get(key);
		if (entry == null)
			entry = new DecoderCache.Entry();
		// The indices read the mode tables directly and must stay within their lengths.
		entry.videoMode = PlayerController.toggleModes[videoMode];
		entry.aspectRatio = PlayerController.aspectRatios[aspectRatio];
		entry.zoomMode = PlayerController.scaleModes[zoomMode];
		entry.audioTrack = selectedAudioTrack;
		entry.textTrack = selectedTextTrack;
		entry.delay = delay;
		entry.timestamp = System.currentTimeMillis();
		DecoderCache.put(key, entry);
		DecoderCache.save();
	}

	/**
	 * Finds the display mode of the same size whose refresh rate is a whole multiple of fps. With
	 * apply false it only tells whether that mode differs from the current one; with apply true it
	 * asks the window for it.
	 */
	boolean switchFrameRate(float fps, boolean apply) {
		// Display.Mode needs API 23.
		if (Build.VERSION.SDK_INT < 23 || fps <= 0 || MainActivity.instance == null)
			return false;
		Window window = MainActivity.instance.getWindow();
		Display display = window.getWindowManager().getDefaultDisplay();
		Display.Mode current = display.getMode();
		Display.Mode best = null;
		for (Display.Mode mode : display.getSupportedModes()) {
			if (mode.getPhysicalWidth() != current.getPhysicalWidth()
					|| mode.getPhysicalHeight() != current.getPhysicalHeight())
				continue;
			// For example, with 25 fps, 50 Hz (ratio 2.0) qualifies and 60 Hz (2.4) does not;
			// 23.976 fps still matches 24 Hz. Of the modes that qualify, the lowest rate wins.
			float ratio = mode.getRefreshRate() / fps;
			if (Math.abs(ratio - Math.round(ratio)) < 0.01f && (best == null || mode.getRefreshRate() < best.getRefreshRate()))
				best = mode;
		}
		// When no mode matches, or the match is already current, nothing is applied.
		if (best == null || best.getModeId() == current.getModeId())
			return false;
		if (apply) {
			WindowManager.LayoutParams params = window.getAttributes();
			params.preferredDisplayModeId = best.getModeId();
			window.setAttributes(params);
		}
		return true;
	}

	public int getVideoWidth() {
		return videoWidth;
	}

	public int getVideoHeight() {
		return videoHeight;
	}

	public int getLinkType() {
		return linkType;
	}

	/**
	 * The live lists are returned here, unlike getTrackNames, which returns a copy.
	 */
	public ArrayList<String> getAudioTrackNames() {
		return audioTrackNames;
	}

	public ArrayList<String> getAudioTrackInfos() {
		return audioTrackInfos;
	}

	public ArrayList<String> getTextTrackNames() {
		return textTrackNames;
	}

	public int getSelectedTextTrack() {
		return selectedTextTrack;
	}

	public boolean isOpened() {
		return opened;
	}

	public boolean isPaused() {
		return paused;
	}

	public boolean isFinished() {
		return finished;
	}

	public int getVideoMode() {
		return videoMode;
	}

	public int getAspectRatio() {
		return aspectRatio;
	}

	public int getZoomMode() {
		return zoomMode;
	}
}
