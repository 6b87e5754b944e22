package com.melmemex.fivetv.player;

import android.annotation.SuppressLint;
import android.app.UiModeManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Path;
import android.media.AudioManager;
import android.os.Build;
import android.text.TextUtils;
import android.view.SurfaceView;

import br.com.alfadev.alfatv.R;

import com.melmemex.fivetv.MainActivity;
import com.melmemex.fivetv.channel.ChannelProgram;
import com.melmemex.fivetv.url.UrlRewriter;

import java.util.ArrayList;

public class PlayerController
{
	/* Video/Audio Decoder instances */

	private DecoderBackend backend = null;
	private SurfaceView surfaceView = null;

	protected FrameListener frameListener = null;

	/* Aspect/Scaling/Etc modes */

	public static final String[] toggleModes = { "default", "off", "on" };
	public static final String[] aspectRatios = { "default", "original", "4:3", "16:9", "16:10", "14:9", "221:100", "5:4" };
	public static final String[] scaleModes = { "default", "normal", "fitWidth", "stretch" };

	/* Video-related */

	public int videoWidth = 0, videoHeight = 0, clipWidth = 0, clipHeight = 0, clipX = 0, clipY = 0;
	private float aspectWidth = 0, aspectHeight = 0, offsetX = 0, offsetY = 0, zoomFactor = 0;
	private Path clipPath = null;
	private boolean clipVisible = false;

	/* Audio-related */

	/** Audio volume */
	protected float volume = 0.5f;

	/** Mute toggle */
	protected boolean muted = false;
	private final boolean systemVolumeControl;
	private boolean volumeRetry = false;
	protected AudioManager audioManager = null;
	private boolean audioFocus = false;
	protected AudioManager.OnAudioFocusChangeListener focusListener = null;

	/* External URL converters */

	private static ArrayList<UrlRewriter> urlRewriters;

	public PlayerController()
	{
		// Older BRAVIA models below Android M are excluded from system volume control, as are Fire
		// TV devices and anything not in television UI mode.
		boolean oldBravia = Build.MODEL != null && Build.MODEL.toUpperCase().contains("BRAVIA") && Build.VERSION.SDK_INT < Build.VERSION_CODES.M;

		UiModeManager uiModeManager = null;
		// A missing or failing UI mode service leaves uiModeManager null, which turns system
		// volume control off and does not stop construction.
		try { uiModeManager = (UiModeManager)MainActivity.instance.getSystemService(Context.UI_MODE_SERVICE); }
		catch (Exception ignored) {}

		systemVolumeControl = !oldBravia && !MainActivity.isFireTv && uiModeManager != null && uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION;

		// Audio focus is requested before the stored volume is read; without focus, volume changes
		// are refused while system volume is synced.
		requestAudioFocus();

		volume = MainActivity.prefs.getFloat("pref_key_volume", 0.5f);
		muted = MainActivity.prefs.getBoolean("pref_key_mute", false);

		DecoderCache.load();
	}

	/**
	 * Updates the stored video width and height to match the current SurfaceView
	 */
	private void updateViewSize()
	{
		// The view size is only copied when no size is known yet; after setVideoSize stores a
		// positive size, later calls leave it alone.
		boolean ready = surfaceView != null && isSizeUnknown();

		if (ready)
		{
			videoWidth = surfaceView.getWidth();
			videoHeight = surfaceView.getHeight();

			// The stored size is always kept landscape, swapping width and height when the view is
			// taller than it is wide.
			if (videoWidth < videoHeight)
			{
				int temp = videoWidth;

				videoWidth = videoHeight;
				videoHeight = temp;
			}

			updateClipPath();
		}
	}

	/**
	 * Recalculates the clip path used for cropping the video output
	 */
	private void updateClipPath()
	{
		// Any zero here would divide by zero in the ratio test or give an empty clip, so the clip
		// path is left as it was until view size and aspect are both known.
		boolean ready = videoWidth != 0 && videoHeight != 0 && aspectWidth != 0 && aspectHeight != 0;

		if (ready)
		{
			float altWidth = videoWidth * aspectWidth;
			float altHeight = videoHeight * aspectHeight;

			float remWidth = 0;
			float remHeight = 0;

			// Which side is trimmed depends on how the scaled frame compares with 16:9; wider than
			// 16:9 trims height from zoomFactor and derives the width so that what remains stays
			// 16:9, otherwise the reverse. Example: a 1920x1080 view with both aspect values 1 is
			// exactly 16:9, so the else branch runs; zoomFactor 0.05 gives remWidth 192 and
			// remHeight 108, leaving a 1728x972 clip.
			if (altWidth / altHeight > 16.f / 9.f)
			{
				remHeight = videoHeight * 2 * zoomFactor;
				remWidth = altWidth - ((altHeight - remHeight) * 16f / 9f);
			}
			else
			{
				remWidth = videoWidth * 2 * zoomFactor;
				remHeight = altHeight - ((altWidth - remWidth) * 9f / 16f);
			}

			clipWidth = Math.round((videoWidth * aspectWidth) - remWidth);
			clipHeight = Math.round((videoHeight * aspectHeight) - remHeight);
			clipX = Math.round((videoWidth * offsetX) + (remWidth / 2));
			clipY = Math.round((videoHeight * offsetY) + (remHeight / 2));

			if (clipPath == null)
				clipPath = new Path();

			clipPath.rewind();
			clipPath.addRect(0, 0, videoWidth, videoHeight, Path.Direction.CW);
			clipPath.addRect(clipX, clipY, clipX + clipWidth, clipY + clipHeight, Path.Direction.CW);
			// EVEN_ODD makes the outer view rectangle minus the inner clip rectangle the filled
			// area, so filling this path paints only outside the kept region.
			clipPath.setFillType(Path.FillType.EVEN_ODD);
		}
	}

	/**
	 * Ensures that the volume does not exceed the allowed values
	 */
	private void clampVolume()
	{
		// Volumes above 1 are amplification and are allowed only while no backend is started or
		// the HwDecoder is in use, which can apply the extra gain; up to 2 means at most double.
		float max = (isStarted() && !(backend instanceof HwDecoder)) ? 1 : 2;

		if (volume > max)
			volume = max;

		if (volume < 0)
			volume = 0;
	}

	/**
	 * Returns the current decoder reset state
	 *
	 * @return The decoder reset state
	 */
	static int getDecoderResetState()
	{
		// Unknown or missing values read back as 0, as do values saved for states outside 1 to 4,
		// since those store a null string.
		String value = MainActivity.prefs.getString("pref_key_decoder_reset_state", null);

		if (value == null)
			return 0;

		int state = 0;

		switch (value)
		{
			case "native_resetting":
				state = 1;
				break;

			case "native_releasing":
				state = 2;
				break;

			case "hw_sw_resetting":
				state = 3;
				break;

			case "hw_sw_releasing":
				state = 4;
				break;
		}

		return state;
	}

	/**
	 * Stores the current decoder reset state
	 *
	 * @param state  The decoder state
	 * @param commit Whether or not to commit the data
	 */
	@SuppressLint("ApplySharedPref")
	static void saveDecoderResetState(int state, boolean commit)
	{
		String value = null;

		switch (state)
		{
			case 1:
				value = "native_resetting";
				break;

			case 2:
				value = "native_releasing";
				break;

			case 3:
				value = "hw_sw_resetting";
				break;

			case 4:
				value = "hw_sw_releasing";
				break;
		}

		SharedPreferences.Editor editor = MainActivity.prefs.edit();
		editor.putString("pref_key_decoder_reset_state", value);

		// commit writes synchronously, so the state is on disk before a risky decoder operation
		// that could end the process; apply writes later.
		if (commit)
			editor.commit();

		else
			editor.apply();
	}

	/**
	 * Adjusts the volume level
	 *
	 * @param dir The direction (+ or -)
	 */
	private void adjustVolume(float dir)
	{
		// No change is made without audio focus while system volume is synced; this also picks up
		// an outside change to the system volume before stepping.
		if (!applySystemVolume(true))
			return;

		// Snaps values within 0.005 of 1 to exactly 1 so float drift from repeated 0.025 steps
		// does not skip the boundary.
		if (volume > 0.995f && volume < 1.005f)
			volume = 1;

		float oldVolume = volume;

		volume += dir * 0.025f;

		// Crossing 1 in either direction stops at 1, so moving between normal volume and
		// amplification always takes a separate step.
		if ((oldVolume < 1 && volume > 1) || (oldVolume > 1 && volume < 1))
			volume = 1;

		muted = false;

		updateVolume(true);
	}

	/**
	 * Remembers the selected decoder for the channel's URL
	 *
	 * @param channel The channel
	 * @param decoder The decoder
	 */
	public static void setChannelDecoder(ChannelProgram channel, String decoder)
	{
		String url = getChannelUrl(channel);
		rememberDecoder(url, decoder);
	}

	/**
	 * Remembers the selected decoder for the specified URL
	 *
	 * @param url     The URL
	 * @param decoder The decoder
	 */
	public static void rememberDecoder(String url, String decoder)
	{
		// Null or empty keys are not cached, so channels without a name never get a remembered
		// decoder.
		if (TextUtils.isEmpty(url))
			return;

		DecoderCache.Entry decoderUrl = DecoderCache.get(url);

		if (decoderUrl == null)
			decoderUrl = new DecoderCache.Entry();

		decoderUrl.decoder = decoder;
		decoderUrl.timestamp = System.currentTimeMillis();

		DecoderCache.put(url, decoderUrl);
		DecoderCache.save();
	}

	/**
	 * Selects the decoder to use
	 *
	 * @param decoder The decoder name
	 */
	private void selectDecoder(String decoder)
	{
		Context context = MainActivity.appContext;

		// HW and SW decoder values share the HwDecoder backend, which is kept and only switched
		// between hardware and software mode; any other backend is released first.
		if (context.getString(R.string.array_decoder_value_hw).equals(decoder) || context.getString(R.string.array_decoder_value_sw).equals(decoder))
		{
			if (backend != null && !(backend instanceof HwDecoder))
			{
				backend.release();
				backend = null;
			}

			if (backend == null)
			{
				backend = new HwDecoder(this);
				backend.setSurfaceView(surfaceView);
				backend.setFrameListener(frameListener);
			}

			((HwDecoder)backend).setHardware(context.getString(R.string.array_decoder_value_hw).equals(decoder));
		}
		else if (context.getString(R.string.array_decoder_value_hw_plus).equals(decoder))
		{
			if (backend != null && backend.getClass() != PlayerEngine.class)
			{
				backend.release();
				backend = null;
			}

			if (backend == null)
			{
				backend = new PlayerEngine(this);

				backend.setSurfaceView(surfaceView);
				backend.setFrameListener(frameListener);
			}
		}
		else
		{
			if (backend != null && !(backend instanceof SwDecoder))
			{
				backend.release();
				backend = null;
			}

			if (backend == null)
			{
				backend = new SwDecoder(this);

				backend.setSurfaceView(surfaceView);
				backend.setFrameListener(frameListener);
			}
		}
	}

	/**
	 * Returns the URL of a channel after applying the URL rewriters
	 *
	 * @param channel The channel
	 */
	public static String getChannelUrl(ChannelProgram channel)
	{
		if (channel == null || channel.name == null)
			return null;

		String name = rewrite(channel.name);

		if (name == null)
			return null;

		// Anything before the first "UDP", in any letter case, is dropped so that names differing
		// only in a prefix map to the same cache key.
		int index = name.toUpperCase().indexOf("UDP");

		if (index != -1)
			name = name.substring(index);

		// thumbUrl is appended to the key, so one stream name with different thumbnails is cached
		// separately.
		if (channel.thumbUrl != null)
			name += channel.thumbUrl;

		return name;
	}

	/**
	 * Returns the URL after applying the URL rewriters
	 *
	 * @param url The URL
	 */
	static String rewrite(String url)
	{
		if (urlRewriters != null)
		{
			for (UrlRewriter rewriter : urlRewriters)
				url = rewriter.rewrite(url);
		}

		return url;
	}

	/**
	 * Hides the progress of the overlay; the backends only ever ask to hide it, and the loader's
	 * value stays as it is
	 *
	 * @param visible Whether the progress is shown (always false)
	 */
	void showProgress(boolean visible)
	{
		if (MainActivity.instance != null && MainActivity.instance.overlay != null)
			MainActivity.instance.overlay.hideProgress();
	}

	/**
	 * Checks whether the volume may be changed and syncs it with the system volume
	 */
	private boolean applySystemVolume(boolean main)
	{
		if (MainActivity.prefs.getBoolean("pref_key_change_system_volume", true))
		{
			if (!audioFocus)
				return false;

			if (main && systemVolumeControl)
			{
				int streamMax = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

				// A stream with no volume steps cannot be read back, so the local volume is used
				// unchanged.
				if (streamMax <= 0)
					return true;

				int streamVol = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

				float newVolume = (float)streamVol / (float)streamMax;

				if (newVolume < 0)
					return true;

				else if (newVolume > 1)
					return true;

				// Amplified volumes count as 1 here because the system stream cannot go above its
				// maximum.
				float oldVolume = volume > 1 ? 1 : volume;

				// The system volume replaces the local one only when they differ by more than a
				// third, so rounding to the coarse stream steps does not keep pulling the stored
				// volume back.
				if (Math.abs(newVolume - oldVolume) > 1f / 3f)
					volume = newVolume;
			}
		}

		return true;
	}

	/* Getters and Setters */

	/**
	 * Returns the currently playing channel
	 *
	 * @return The currently playing channel, or null
	 */
	public ChannelProgram getCurrentChannel()
	{
		ChannelProgram channel = backend != null ? backend.getCurrentChannel() : null;
		return channel;
	}

	/**
	 * Returns an array containing the video track names
	 *
	 * @return An array of video track names
	 */
	public String[] getTrackNames()
	{
		String[] names = backend != null ? backend.getTrackNames() : null;
		return names;
	}

	/**
	 * Returns whether or not the player is hardware decoding
	 *
	 * @return Whether or not hardware decoding is being used
	 */
	public boolean isHardwareDecoding()
	{
		boolean hardware = backend instanceof HwDecoder && backend.isOpened() && !backend.isFinished();
		return hardware;
	}

	/**
	 * Returns the video mode index
	 *
	 * @return The current video mode
	 */
	public int getVideoMode()
	{
		int trackIndex = backend != null ? backend.getVideoMode() : 0;
		return trackIndex;
	}

	/**
	 * Returns the aspect ratio index, into aspectRatios
	 *
	 * @return The current aspect ratio
	 */
	public int getAspectRatio()
	{
		int trackIndex = backend != null ? backend.getAspectRatio() : 0;
		return trackIndex;
	}

	/**
	 * Returns the zoom mode index
	 *
	 * @return The current zoom mode
	 */
	public int getZoomMode()
	{
		int trackIndex = backend != null ? backend.getZoomMode() : 0;
		return trackIndex;
	}

	/**
	 * Returns whether or not viewport clipping is visible
	 *
	 * @return Whether or not viewport clipping is visible
	 */
	public boolean isClipVisible()
	{
		return clipVisible;
	}

	/**
	 * Returns the path object used for clipping the video region
	 *
	 * @return The video clip path
	 */
	public Path getClipPath()
	{
		return clipPath;
	}

	/**
	 * Returns the currently visible frame bitmap
	 *
	 * @return The frame bitmap
	 */
	public Bitmap getFrameBitmap()
	{
		Bitmap bitmap = backend != null ? backend.getSnapshot() : null;
		return bitmap;
	}

	/**
	 * Returns whether or not the stream has ended
	 *
	 * @return Whether or not the stream has ended
	 */
	public boolean isStreamEnded()
	{
		boolean ended = backend != null && backend.isFinished();
		return ended;
	}

	/**
	 * Returns the last position for its URL
	 *
	 * @param url The URL
	 *
	 * @return The position
	 */
	public long getStreamPosition(String url)
	{
		long position = backend != null ? backend.getStreamPosition(url) : DecoderCache.getPosition(url);
		return position;
	}

	/**
	 * Requests audio focus for reproducing audio
	 */
	public void requestAudioFocus()
	{
		if (audioFocus)
			return;

		if (audioManager == null)
			audioManager = (AudioManager)MainActivity.appContext.getSystemService(Context.AUDIO_SERVICE);

		if (focusListener == null)
		{
			focusListener = new AudioManager.OnAudioFocusChangeListener()
			{
				@Override
				public void onAudioFocusChange(int focusChange)
				{
					// Transient losses clear focus as a full loss does; ducking events leave it
					// unchanged.
					switch (focusChange)
					{
						case AudioManager.AUDIOFOCUS_LOSS:
						case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
							audioFocus = false;
							break;

						case AudioManager.AUDIOFOCUS_GAIN:
							audioFocus = true;
							break;
					}
				}
			};
		}

		if (audioManager.requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED)
			audioFocus = true;
	}

	/**
	 * Decreases the volume by the specified number of steps
	 *
	 * @param steps The number of steps
	 */
	public void lowerVolume(float steps)
	{
		adjustVolume(-steps);
	}

	/**
	 * Sets the aspect, offset, and zoom values stored on this instance
	 *
	 * @param aspectWidth  The aspect X value
	 * @param aspectHeight The aspect Y value
	 * @param offX         The offset X value
	 * @param offY         The offset Y value
	 * @param zoomFactor   The zoom delta
	 */
	public void setVideoGeometry(float aspectWidth, float aspectHeight, float offX, float offY, float zoomFactor)
	{
		this.aspectWidth = aspectWidth;
		this.aspectHeight = aspectHeight;
		this.offsetX = offX;
		this.offsetY = offY;
		this.zoomFactor = zoomFactor;

		updateClipPath();
	}

	/**
	 * Seeks the current backend to a percentage of the duration
	 *
	 * @param level The position, in percent of the duration
	 */
	public void seekToPercent(float level, boolean force)
	{
		if (backend != null)
			backend.seekPercent(level, force);
	}

	/**
	 * Sets the current audio track
	 *
	 * @param audioTrack Index of the audio track to play
	 */
	public void setAudioTrack(int audioTrack)
	{
		if (backend != null)
			backend.selectAudioTrack(audioTrack);
	}

	/**
	 * Sets the video width and height fields
	 *
	 * @param width  The width
	 * @param height The height
	 */
	public void setVideoSize(int width, int height)
	{
		videoWidth = width;
		videoHeight = height;

		updateClipPath();

		if (backend != null)
			backend.updateLayout();
	}

	/**
	 * Sets the SurfaceView for video output
	 *
	 * @param surfaceView The SurfaceView to use
	 */
	public void setSurfaceView(SurfaceView surfaceView)
	{
		this.surfaceView = surfaceView;

		if (backend != null)
			backend.setSurfaceView(surfaceView);
	}

	/**
	 * Sets the frame listener
	 *
	 * @param frameListener The listener
	 */
	public void setFrameListener(FrameListener frameListener)
	{
		this.frameListener = frameListener;

		if (backend != null)
			backend.setFrameListener(frameListener);
	}

	/**
	 * Plays the specified channel
	 *
	 * @param channel The channel to play
	 */
	public void playChannel(ChannelProgram channel)
	{
		// Ignore play requests while the backend is busy
		if (backend != null && backend.isBusy())
			return;

		// The size must be known before the backend starts so the clip path can be worked out.
		updateViewSize();

		String url = getChannelUrl(channel), decoder = null;

		if (url != null)
		{
			DecoderCache.Entry decoderUrl = DecoderCache.get(url);

			if (decoderUrl != null)
				decoder = decoderUrl.decoder;
		}

		// A decoder cached for this URL takes priority over the global preference.
		if (decoder == null)
			decoder = MainActivity.prefs.getString("pref_key_decoder", MainActivity.appContext.getString(R.string.array_decoder_value_native));

		// The auto setting asks AutoDecoder to pick a concrete decoder; any other choice resets
		// its state.
		if (MainActivity.appContext.getString(R.string.array_decoder_value_auto).equals(decoder))
			decoder = AutoDecoder.chooseDecoder(channel);
		else
			AutoDecoder.reset();

		selectDecoder(decoder);

		if (backend != null)
			backend.play(channel);
	}

	/**
	 * Plays the specified URL
	 *
	 * @param url        The URL to play
	 * @param cacheKey   The key under which the decoder is remembered
	 * @param cacheExt   Passed on to the backend
	 * @param durationMs Passed on to the backend
	 */
	public void playUrl(String url, String cacheKey, int cacheExt, int durationMs)
	{
		// Ignore play requests while the backend is busy
		if (backend != null && backend.isBusy())
			return;

		updateViewSize();

		String decoder = null;

		if (cacheKey != null)
		{
			DecoderCache.Entry decoderUrl = DecoderCache.get(cacheKey);

			if (decoderUrl != null)
				decoder = decoderUrl.decoder;
		}

		if (decoder == null)
			decoder = MainActivity.prefs.getString("pref_key_decoder", MainActivity.appContext.getString(R.string.array_decoder_value_native));

		if (MainActivity.appContext.getString(R.string.array_decoder_value_auto).equals(decoder))
			decoder = AutoDecoder.chooseDecoderForUrl(url, cacheKey, cacheExt, durationMs);
		else
			AutoDecoder.reset();

		selectDecoder(decoder);

		if (backend != null)
			backend.play(url, cacheKey, cacheExt, durationMs);
	}

	/**
	 * Stops what the backend has open
	 *
	 * @param ended Whether the stream is reported as ended
	 *
	 * @return Whether or not the stream was stopped
	 */
	public boolean stop(boolean ended)
	{
		boolean stopped = backend != null && backend.stop(ended);
		return stopped;
	}

	/**
	 * Sets the current subtitle track
	 *
	 * @param subtitleTrack Index of the subtitle track to use
	 */
	public void setSubtitleTrack(int subtitleTrack)
	{
		if (backend != null)
			backend.selectTextTrack(subtitleTrack);
	}

	/**
	 * Sets the aspect ratio and zoom mode on the current backend
	 *
	 * @param aspect The aspect ratio index
	 * @param zoom   The zoom mode index
	 */
	public void setAspectAndZoom(int aspect, int zoom)
	{
		if (backend != null)
			backend.updateLayout(aspect, zoom);
	}

	/**
	 * Updates the stream URL for the given channel
	 *
	 * @param channel The channel
	 */
	public void updateChannel(ChannelProgram channel)
	{
		if (backend != null)
			backend.updateChannel(channel);
	}

	/**
	 * Pauses or resumes playback
	 *
	 * @param state Whether resuming a paused stream is allowed
	 */
	public void togglePause(boolean state)
	{
		if (backend != null)
			backend.togglePause(state);
	}

	/**
	 * Sets the video mode
	 *
	 * @param mode The video mode index
	 */
	public void setVideoMode(int mode)
	{
		if (backend != null)
			backend.setVideoMode(mode);
	}

	/**
	 * Changes the muted state
	 *
	 * @param state The new muted state
	 */
	public void setMuted(boolean state)
	{
		if (!applySystemVolume(false))
			return;

		muted = state;

		updateVolume(true);
	}

	/**
	 * Returns whether or not the video size is unknown
	 *
	 * @return Whether or not the video size is unknown
	 */
	public boolean isSizeUnknown()
	{
		boolean unknown = videoWidth <= 0 || videoHeight <= 0;
		return unknown;
	}

	/**
	 * Sets the audio delay
	 *
	 * @param delay The delay in ms
	 */
	public void setDelay(int delay)
	{
		if (backend != null)
			backend.applyDelay(delay);
	}

	/**
	 * Applies the current volume level
	 *
	 * @param main Whether to apply it also when the system volume is controlled by the TV
	 */
	void updateVolume(boolean main)
	{
		// When the TV controls system volume, only main updates may change it, so backend-driven
		// calls do not override the user's system level.
		if (!main && systemVolumeControl)
			return;

		clampVolume();

		if (MainActivity.prefs.getBoolean("pref_key_change_system_volume", true))
		{
			int streamMax = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
			int index = 0;

			// After a failed setStreamVolume with index 0, the retry uses index 1, the lowest
			// nonzero step, instead of 0.
			if (volumeRetry)
			{
				index = streamMax > 0 ? 1 : 0;
				volumeRetry = false;
			}

			if (index == 0)
				index = Math.round(streamMax * (muted ? 0 : (volume > 1 ? 1 : volume)));

			try { audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, index, 0); }
			catch (Exception e)
			{
				// Only one retry: volumeRetry is cleared when the retry starts, and the retry's
				// index is 1, so this branch cannot run again on it.
				if (!MainActivity.instance.isInBackground() && index == 0 && streamMax > 0)
				{
					volumeRetry = true;

					updateVolume(true);
					return;
				}
			}
		}
		else if (backend != null)
			backend.setVolume(volume > 1 ? 1 : volume, muted);

		// Amplification above 1 goes to the HwDecoder no matter which volume path ran above;
		// volumes of 1 or less reset it to 1.
		if (backend instanceof HwDecoder)
			((HwDecoder)backend).setAmplification(volume > 1 ? volume : 1);
	}

	/**
	 * Returns whether or not the stream is open and prepared
	 *
	 * @return The ready state
	 */
	public boolean isReady()
	{
		boolean ready = backend != null && backend.isReady();
		return ready;
	}

	/**
	 * Sets the visibility state of viewport clipping
	 *
	 * @param visible Whether viewport clipping should be visible
	 */
	public void setClipVisible(boolean visible)
	{
		if (clipVisible == visible)
			return;

		clipVisible = visible;

		// The clip is worked out again when shown if an earlier attempt ran before the size and
		// aspect were known.
		if (clipVisible && (clipWidth == 0 || clipHeight == 0))
			updateClipPath();

		if (backend != null)
			backend.updateLayout();
	}

	/**
	 * Stops the stream
	 *
	 * @return Whether or not the stream was stopped
	 */
	public boolean stop()
	{
		boolean stopped = stop(false);
		return stopped;
	}

	/**
	 * Releases the current backend and saves the volume settings
	 */
	public void release()
	{
		if (backend != null)
		{
			backend.release();
			backend = null;
		}

		// Focus is given up after the backend is released; volume and mute are stored with apply
		// and read back by the constructor.
		audioManager.abandonAudioFocus(focusListener);

		SharedPreferences.Editor editor = MainActivity.prefs.edit();

		editor.putFloat("pref_key_volume", volume);
		editor.putBoolean("pref_key_mute", muted);
		editor.apply();
	}

	/**
	 * Returns whether or not video is playing
	 *
	 * @return The playing state
	 */
	public boolean isStarted()
	{
		boolean started = backend != null && backend.isOpened();
		return started;
	}

	/**
	 * Returns whether or not video is paused
	 *
	 * @return The paused state
	 */
	public boolean isPaused()
	{
		boolean paused = backend != null && backend.isPaused();
		return paused;
	}

	/**
	 * Returns the duration
	 *
	 * @return The duration, or -1
	 */
	public long getDuration()
	{
		long duration = backend != null ? backend.getDuration() : -1;
		return duration;
	}

	/**
	 * Returns the playback position
	 *
	 * @return Playback position
	 */
	public long getPosition()
	{
		long position = backend != null ? backend.getPosition() : 0;
		return position;
	}

	/**
	 * Whether the stream can seek
	 *
	 * @return Whether the stream can seek
	 */
	public boolean isSeekable()
	{
		boolean seekable = backend != null && backend.isSeekable();
		return seekable;
	}

	/**
	 * Returns the buffered part, in percent
	 *
	 * @return Buffered percent, or -1
	 */
	public float getBufferPercent()
	{
		float percent = backend != null ? backend.getBufferPercent() : -1;
		return percent;
	}

	/**
	 * Returns the video height
	 *
	 * @return Video height
	 */
	public int getVideoHeight()
	{
		int height = backend != null ? backend.getVideoHeight() : 0;
		return height;
	}

	/**
	 * Returns the video description
	 *
	 * @return The video description, or null
	 */
	public String getVideoInfo()
	{
		String info = backend != null ? backend.getVideoInfo() : null;
		return info;
	}

	/**
	 * Returns the audio volume level
	 *
	 * @return Audio volume level
	 */
	public float getVolume()
	{
		return volume;
	}

	/**
	 * Raises the audio volume level by one step
	 */
	public void increaseVolume()
	{
		adjustVolume(1.0f);
	}

	/**
	 * Lowers the audio volume level by one step
	 */
	public void decreaseVolume()
	{
		adjustVolume(-1.0f);
	}

	/**
	 * Returns whether or not audio is muted
	 *
	 * @return Muted state
	 */
	public boolean isMuted()
	{
		return muted;
	}

	/**
	 * Returns the video width
	 *
	 * @return Video width
	 */
	public int getVideoWidth()
	{
		int width = backend != null ? backend.getVideoWidth() : 0;
		return width;
	}

	/**
	 * Returns whether or not the native decoder is currently in use
	 *
	 * @return Whether or not the native decoder is currently in use
	 */
	public boolean isNativeStarted()
	{
		boolean started = backend instanceof HwDecoder && backend.isOpened();
		return started;
	}

	/**
	 * Returns a list of the names of the audio tracks contained in the current video
	 *
	 * @return A list of audio track names, or null
	 */
	public ArrayList<String> getAudioTrackNames()
	{
		ArrayList<String> audioNames = backend != null ? backend.getAudioTrackNames() : null;
		return audioNames;
	}

	/**
	 * Returns a list describing the audio tracks contained in the current video
	 *
	 * @return A list of audio track descriptions, or null
	 */
	public ArrayList<String> getAudioTrackInfos()
	{
		ArrayList<String> audioNames = backend != null ? backend.getAudioTrackInfos() : null;
		return audioNames;
	}

	/**
	 * Returns the index of the selected subtitle track
	 *
	 * @return The subtitle track index, or -1
	 */
	public int getSelectedTextTrack()
	{
		int track = backend != null ? backend.getSelectedTextTrack() : -1;
		return track;
	}

	/**
	 * Returns a list of the subtitle tracks of the playing media
	 *
	 * @return An ArrayList containing the subtitle names, or null
	 */
	public ArrayList<String> getTextTrackNames()
	{
		ArrayList<String> subtitleNames = backend != null ? backend.getTextTrackNames() : null;
		return subtitleNames;
	}

	/**
	 * Returns the currently playing audio track
	 *
	 * @return The currently playing audio track, or -1
	 */
	public int getSelectedAudioTrack()
	{
		int track = backend != null ? backend.getSelectedAudioTrack() : -1;
		return track;
	}

	/**
	 * Returns the link type of what is playing (1 a channel)
	 *
	 * @return The link type, or -1
	 */
	public int getLinkType()
	{
		int track = backend != null ? backend.getLinkType() : -1;
		return track;
	}
}
