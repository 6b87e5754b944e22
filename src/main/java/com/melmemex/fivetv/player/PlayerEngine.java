/*
 * Plays live channels and direct stream URLs through ExoPlayer on top of DecoderBackend, reading
 * and updating that base's shared state (opened, preparing, paused, channel, track lists, events).
 * A play call first closes any previous session with ensurePrepared and builds the request
 * headers. createMediaSource then picks a DASH, SmoothStreaming, HLS or progressive source from
 * the URL, and preparePlayer builds a fresh player with a buffer profile and an optional
 * frame-rate renderer. PlayerEventListener drives the rest: the first ready state runs
 * applyTrackSelection, which fills the track lists, starts playback and seeks or schedules the
 * frame-rate check. Pause, seek, duration and position calls do nothing until the stream is opened
 * and no longer preparing.
 */
package com.melmemex.fivetv.player;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.SurfaceView;
import android.view.ViewGroup;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.upstream.DefaultAllocator;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSource;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.google.android.exoplayer2.upstream.UdpDataSource;
import com.google.android.exoplayer2.util.Util;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.melmemex.fivetv.MainActivity;
import com.melmemex.fivetv.OverlayView;
import com.melmemex.fivetv.channel.ChannelProgram;
import com.melmemex.fivetv.player.media.FrameRateRenderer;
import com.melmemex.fivetv.util.VideoFrameLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

class PlayerEngine extends DecoderBackend {
	private static final String TAG = "f";
	
	/**
	 * Rebuilt by preparePlayer for every stream and cleared by releasePlayer, so track selection
	 * calls must run while a player exists.
	 */
	private com.google.android.exoplayer2.trackselection.DefaultTrackSelector trackSelector;
	/**
	 * Starts as the byte target of the chosen buffer profile; onLoadingChanged replaces it with
	 * the allocated byte count each time loading pauses, and getBufferPercent measures against it.
	 */
	private int bufferSizeBytes = 0;

	private SimpleExoPlayer player = null;
	private DefaultBandwidthMeter bandwidthMeter = null;
	private com.google.android.exoplayer2.trackselection.ExoTrackSelection.Factory trackSelectionFactory = null;
	/**
	 * An allocator despite its name; its allocated byte total is what the buffer percentage is
	 * computed from.
	 */
	private DefaultAllocator loadControl = null;
	/**
	 * Reused by getPosition so that looking up the current period allocates nothing.
	 */
	private Timeline.Period period = null;

	/**
	 * Set only when frame-rate matching is on; scheduleBufferAdjust and PlayRunnable do nothing
	 * while it is null.
	 */
	protected FrameRateRenderer audioRenderer = null;

	private PlayerEventListener playerListener = null;
	private VideoSizeListener videoListener = null;
	private com.google.android.exoplayer2.text.TextOutput metadataListener = null;
	private com.google.android.exoplayer2.util.EventLogger eventLogger = null;

	/**
	 * Renderer index of the audio renderer, not a track number; -1 until applyTrackSelection or
	 * onTracksChanged finds one.
	 */
	private int audioTrackIndex = -1;
	private int textTrackIndex = -1;
	/**
	 * Index of the audio track group the player itself chose, as reported by onTracksChanged;
	 * getSelectedAudioTrack maps it back to a list position.
	 */
	private int selectedVariantIndex = -1;
	/**
	 * Subtracted from every position; for archive streams it holds the position at start, so
	 * reported positions count from zero.
	 */
	private long positionOffset = 0L;
	/**
	 * True only for HLS sources; isSeekable uses it with linkType.
	 */
	private boolean isLiveStream = false;

	public PlayerEngine(PlayerController controller) {
		super(controller);
		
		playerListener = new PlayerEventListener();
		videoListener = new VideoSizeListener();
		metadataListener = new com.google.android.exoplayer2.text.TextOutput() {
			@Override
			public void onCues(List<com.google.android.exoplayer2.text.Cue> list) {
				// Cues are dropped while the controller reports a clip as visible, so subtitles
				// don't appear over it.
				if (controller != null && controller.isClipVisible()) return;
				PlayerEngine.this.postEvent(EVENT_CUES, list);
			}
		};
		bandwidthMeter = new DefaultBandwidthMeter();
		trackSelectionFactory = new com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection.Factory();
		period = new Timeline.Period();
	}	

	/**
	 * Releases the player and then detaches the listeners; any exception is logged so the fields
	 * are still cleared.
	 */
	private void releasePlayer() {
		if (player != null) {
			try {
				player.release();
				player.removeListener(playerListener);
				player.removeVideoListener(videoListener);
				player.removeTextOutput(metadataListener);
			} catch (Exception e) {
				Log.e(TAG, "Exception", e);
			}
			audioRenderer = null;
			loadControl = null;
			trackSelector = null;
			player = null;
			// Clears the listener's tracksApplied flag, so the next player runs
			// applyTrackSelection again on its first ready state.
			playerListener.reset();
			if (surfaceHolder != null)
				surfaceHolder.setKeepScreenOn(false);
		}
	}

	/**
	 * Returns false while the base reports itself busy, in which case play calls are dropped.
	 * Otherwise a missing player triggers a full resetState, and finishPlayback closes the current
	 * session without error flags before a new one starts.
	 */
	private boolean ensurePrepared() {
		if (isBusy())
			return false;
		if (player == null)
			resetState(true);
		finishPlayback(0, false, false);
		return true;
	}

	private Map<String, String> buildHeaders() {
		Map<String, String> httpHeaders = null;
		String userAgent = (channel != null) ? channel.userAgent
				: null;
		if (userAgent == null) {
			userAgent = MainActivity.prefs
					.getString("pref_key_user_agent", null);
		}
		if (!TextUtils.isEmpty(userAgent)) {
			httpHeaders = new HashMap<>();
			httpHeaders.put("user-agent", userAgent);
		}
		if (channel != null && channel.xForwardedFor != null) {
			if (httpHeaders == null)
				httpHeaders = new HashMap<>();
			httpHeaders.put("x-forwarded-for", channel.xForwardedFor);
		}
		return httpHeaders;
	}

	/**
	 * Runs once per player, on its first ready state. It ends preparing before anything else, so
	 * that getPosition further down returns real values.
	 */
	private void applyTrackSelection() {
		preparing = false;
		audioTrackNames.clear();
		audioTrackInfos.clear();
		audioTrackGroups.clear();
		textTrackNames.clear();
		textTrackGroups.clear();
		// The three audio lists and the two text lists are parallel: entry i of each describes the
		// same track group, and the groups list holds that group's index in the renderer. Skipped
		// null groups are why list position and group index can differ.
		com.google.android.exoplayer2.trackselection.MappingTrackSelector.MappedTrackInfo mappedTrackInfo = trackSelector != null ? trackSelector
						.getCurrentMappedTrackInfo() : null;
		if (mappedTrackInfo != null) {
			int rendererCount = mappedTrackInfo.getRendererCount();
			for (int i = 0; i < rendererCount; i++) {
				TrackGroupArray trackGroups = mappedTrackInfo
						.getTrackGroups(i);
				if (trackGroups == null
						|| trackGroups.length == 0)
					continue;

				switch (player.getRendererType(i)) {
					// Renderer type 1 is C.TRACK_TYPE_AUDIO, 2 is video (nothing to list) and 3 is
					// text.
					case 1:
						audioTrackIndex = i;
						for (int j = 0; j < trackGroups.length; j++) {
							TrackGroup trackGroup = trackGroups
									.get(j);
							if (trackGroup == null)
								continue;
							String languageDisplay = null;
							String languageSemicolonDisplay = null;

							for (int m = 0; m < trackGroup.length; m++) {
								Format format = trackGroup.getFormat(m);
								if (format == null)
									continue;
								// Joins the languages of every format in the group, using "und"
								// where none is set; for example "en" then an unset language gives
								// "en, und".
								languageDisplay = (languageDisplay == null ? ""
										: languageDisplay + ", ") + (format.language == null ? "und"
										: format.language);
								languageSemicolonDisplay = 
										(languageSemicolonDisplay == null ? "" : languageSemicolonDisplay + ", ")
												+ describeAudio(format);
							}
							audioTrackNames.add(languageDisplay);
							audioTrackGroups.add(j);
							audioTrackInfos.add(languageSemicolonDisplay);
						}
						break;
					case 2:
						break;
					case 3:
						textTrackIndex = i;
						for (int j = 0; j < trackGroups.length; j++) {
							TrackGroup trackGroup = trackGroups
									.get(j);
							if (trackGroup == null)
								continue;

							String languageDisplay = null;
							for (int m = 0; m < trackGroup.length; m++) {
								Format format = trackGroup.getFormat(m);
								if (format == null)
									continue;
								languageDisplay = (languageDisplay == null ? ""
										: languageDisplay + ", ") + (format.language == null ? "und"
										: format.language);
							}
							textTrackNames.add(languageDisplay);
							textTrackGroups.add(j);
						}
						// Passing true disables the renderer, so subtitles stay off until
						// selectTextTrack turns them on.
						setTrackEnabled(textTrackIndex, true);
						break;
				}
			}
		}

		// Stored settings are restored before playback is allowed to start.
		restoreSettings();
		try {
			player.setPlayWhenReady(true);
		} catch (Exception e) {
			finishPlayback(EVENT_ERROR, true, true);
			return;
		}
		if (controller != null)
			controller.showProgress(false);
		postEvent(EVENT_STARTED,
				reconnecting ? "RECONNECTING_CHANNEL"
						: null);
		try {
			// A positive start position from play(String, ...) is sought to directly. Otherwise
			// the frame-rate check is scheduled instead; in this method it runs only on the
			// non-seeking path.
			if (startPosition > 0) {
				player.seekTo((long) startPosition);
				postEvent(EVENT_SEEKED, null);
			} else {
				scheduleBufferAdjust(false);
				if (channel != null && channel.archiveUrl != null) {
					// The offset is zeroed first so that getPosition returns the raw position,
					// which then becomes the offset.
					positionOffset = 0L;
					positionOffset = getPosition();
				}
			}
		} catch (Exception e) {
			finishPlayback(EVENT_ERROR, true, true);
			return;
		}
		lastError = null;
		// Success is recorded only after every step above has passed; any failure returns early
		// through finishPlayback with EVENT_ERROR.
		lastChannel = channel;
		lastPlayTime = System.currentTimeMillis();
	}

	private boolean onPlayerError() {
		finishPlayback(EVENT_ERROR, true, true);
		return true;
	}

	/**
	 * Reached on idle and ended states; closes playback with EVENT_ENDED and no error flags.
	 */
	private void onLoadingStarted() {
		finishPlayback(EVENT_ENDED, false, false);
	}

	/**
	 * Resets isLiveStream, then picks the source type. Types 0 to 2 are the library's DASH,
	 * SmoothStreaming and HLS values, and any other inferred type throws, which the play methods
	 * turn into EVENT_ERROR.
	 */
	private com.google.android.exoplayer2.source.MediaSource createMediaSource(Uri uri, String userAgent,
			Map<String, String> httpHeaders) {
		isLiveStream = false;
		// The headers (x-forwarded-for among them) go with every HTTP request of the stream.
		if (httpHeaders == null)
			httpHeaders = new HashMap<>();
		// With no path segment the stream is treated as C.TYPE_OTHER, a plain progressive source; types
		// 0 and 1 use adaptive sources with separate manifest data sources.
		int contentType = uri.getLastPathSegment() == null ? C.TYPE_OTHER
				: Util
						.inferContentType(uri
								.getLastPathSegment());
		switch (contentType) {
			case 0:
				// Only chunk requests pass the bandwidth meter, so only they feed the adaptive
				// track selection built in the constructor.
				return new com.google.android.exoplayer2.source.dash.DashMediaSource.Factory(
						new com.google.android.exoplayer2.source.dash.DefaultDashChunkSource.Factory(
								new DefaultHttpDataSourceFactory(userAgent, bandwidthMeter).setDefaultRequestProperties(httpHeaders)),
						new DefaultHttpDataSourceFactory(userAgent,
								null).setDefaultRequestProperties(httpHeaders)).createMediaSource(uri);
			case 1:
				return new com.google.android.exoplayer2.source.smoothstreaming.SsMediaSource.Factory(
						new com.google.android.exoplayer2.source.smoothstreaming.DefaultSsChunkSource.Factory(
								new DefaultHttpDataSourceFactory(userAgent, bandwidthMeter).setDefaultRequestProperties(httpHeaders)),
						new DefaultHttpDataSourceFactory(userAgent,
								null).setDefaultRequestProperties(httpHeaders)).createMediaSource(uri);
			// HLS uses 8000 ms connect and read timeouts and allows redirects across protocols; it
			// is the only type that marks the stream live.
			case 2:
				isLiveStream = true;
				return new HlsMediaSource.Factory(
						new DefaultHttpDataSourceFactory(
								userAgent, bandwidthMeter, 8000, 8000, true).setDefaultRequestProperties(httpHeaders))
						.createMediaSource(uri);
			case C.TYPE_OTHER:
				com.google.android.exoplayer2.extractor.DefaultExtractorsFactory extractors = new com.google.android.exoplayer2.extractor.DefaultExtractorsFactory();
				extractors.setTsExtractorFlags(9); // FLAG_ALLOW_NON_IDR_KEYFRAMES | FLAG_DETECT_ACCESS_UNITS
				SourceFactory sourceFactory = new SourceFactory(uri,
						userAgent, httpHeaders);
				com.google.android.exoplayer2.source.ProgressiveMediaSource.Factory mediaSource = new com.google.android.exoplayer2.source.ProgressiveMediaSource.Factory(
						sourceFactory);
				mediaSource.setExtractorsFactory(extractors);
				return mediaSource.createMediaSource(uri);
			default:
				throw new IllegalStateException("Unsupported type: " + contentType);
		}
	}

	/**
	 * Builds "codec, channels, bitrate, sample rate", using "N/A" for unknown parts and for MIME
	 * types not in the table. For example AAC with 2 channels, a bitrate of 128000 and a sample
	 * rate of 48000 gives "aac, stereo, 128 kb/s, 48000 Hz". Returns null without a MIME type.
	 */
	private String describeAudio(Format format) {
		if (format == null || format.sampleMimeType == null)
			return null;

		StringBuilder builder = new StringBuilder(128);
		String codec = "N/A";
		switch (format.sampleMimeType) {
			case "audio/mp4a-latm":
				codec = "aac";
				break;
			case "audio/ac3":
				codec = "ac3";
				break;
			case "audio/3gpp":
				codec = "3gpp";
				break;
			case "audio/amr-wb":
				codec = "amr-wb";
				break;
			case "audio/vnd.dts":
				codec = "dts";
				break;
			case "audio/vnd.dts.hd;profile=lbr":
				codec = "dts-ex";
				break;
			case "audio/vnd.dts.hd":
				codec = "dts-hd";
				break;
			case "audio/eac3":
				codec = "eac3";
				break;
			case "audio/flac":
				codec = "flac";
				break;
			case "audio/mp4":
				codec = "mp4";
				break;
			case "audio/mpeg":
				codec = "mpeg";
				break;
			case "audio/mpeg-L1":
				codec = "mp1";
				break;
			case "audio/mpeg-L2":
				codec = "mp2";
				break;
			case "audio/opus":
				codec = "opus";
				break;
			case "audio/raw":
				codec = "raw";
				break;
			case "audio/true-hd":
				codec = "truehd";
				break;
			case "audio/vorbis":
				codec = "vorbis";
				break;
			case "audio/webm":
				codec = "webm";
				break;
		}

		builder.append(codec).append(", ");
		builder.append((format.channelCount <= 0) ? "N/A"
				: (format.channelCount == 1) ? "mono"
						: (format.channelCount == 2) ? "stereo" : String.format(Locale.US, "%d ch",
								format.channelCount)).append(", ");
		// Bitrates under 1000 are shown in bit/s; higher ones are divided by 1000 with integer
		// division, so 95999 shows as "95 kb/s".
		builder.append((format.bitrate <= 0) ? "N/A"
				: (format.bitrate < 1000) ? String.format(Locale.US, "%d bit/s", format.bitrate)
						: String.format(Locale.US, "%d kb/s", format.bitrate / 1000)).append(", ");
		builder.append((format.sampleRate <= 0) ? "N/A" : String.format(Locale.US,
				"%d Hz", format.sampleRate));
		return builder.toString();
	}

	/**
	 * Progressive sources request a new data source from this factory for each load. The choice of
	 * UDP is made once, from the URI scheme, compared without case.
	 */
	private class SourceFactory implements com.google.android.exoplayer2.upstream.DataSource.Factory {
		private boolean isUdp;
		private String userAgent;
		private Map<String, String> httpHeaders;

		SourceFactory(Uri uri, String userAgent, Map<String, String> httpHeaders) {
			isUdp = (uri != null && "udp".equalsIgnoreCase(uri.getScheme()));
			this.userAgent = userAgent;
			this.httpHeaders = httpHeaders;
		}

		@Override
		public com.google.android.exoplayer2.upstream.DataSource createDataSource() {

			// UDP addresses need a datagram source; other schemes use the default source with the
			// user agent, the headers and cross-protocol redirects allowed.
			com.google.android.exoplayer2.upstream.DataSource source = isUdp ? new UdpDataSource()
					: new DefaultDataSource(MainActivity.appContext, new DefaultHttpDataSourceFactory(userAgent, null,
							8000, 8000, true).setDefaultRequestProperties(httpHeaders).createDataSource());
							// Every source, UDP included, reports its transfers to the shared
							// bandwidth meter.
							source.addTransferListener(bandwidthMeter);
							return source;

		}
	}

	/**
	 * Only size changes are forwarded; the rotation is dropped.
	 */
	private class VideoSizeListener implements com.google.android.exoplayer2.video.VideoListener {
		@Override
		public void onRenderedFirstFrame() {
		}

		@Override
		public void onVideoSizeChanged(int width, int height, int rotationDegrees, float pixelWidthHeightRatio) {
			PlayerEngine.this.onVideoSizeChanged(width, height, pixelWidthHeightRatio);
		}
	}

	/**
	 * Stores the decoded size and pixel aspect ratio, then reapplies the current aspect and zoom
	 * mode so the layout matches the new frame.
	 */
	private void onVideoSizeChanged(int width, int height, float pixelRatio) {
		Log.i(TAG, "Detected video size " + width + " x " + height);
		videoWidth = width;
		videoHeight = height;
		this.pixelRatio = pixelRatio;
		updateLayout(aspectRatio, zoomMode);
	}

	/**
	 * Maps player callbacks onto the engine. Its two flags are per-player state, cleared by reset
	 * when the player is released.
	 */
	private class PlayerEventListener implements Player.EventListener {
		/**
		 * Ensures applyTrackSelection runs only on the first ready state, not after each rebuffer.
		 */
		private boolean tracksApplied = false;
		private boolean buffering = false;

		@Override
		public void onTimelineChanged(Timeline timeline, Object manifest, int reason) {
		}

		@Override
		public void onPlaybackParametersChanged(PlaybackParameters playbackParams) {
		}

		@Override
		public void onLoadingChanged(boolean isLoading) {
			// The allocated total is sampled only when loading pauses and is kept only when
			// positive, so a zero reading never replaces the profile target.
			if (!isLoading) {
				int bufferedSize = loadControl == null ? 0 : loadControl
						.getTotalBytesAllocated();
				if (bufferedSize > 0)
					bufferSizeBytes = bufferedSize;
			}
		}

		@Override
		public void onPlayerStateChanged(boolean playWhenReady, int state) {
			// Leaving buffering (ready or ended) reports the end of buffering with the buffered
			// amount before the new state is handled.
			if (buffering) {
				switch (state) {
					case Player.STATE_READY:
					case Player.STATE_ENDED:
						int nowPos = 0;
						try {
							nowPos = player.getBufferedPercentage();
						} catch (Exception e) {
							Log.e(TAG, "Exception", e);
						}
						// Ending a buffering period is reported as ready whether the new state is
						// ready or ended, so onStateChanged posts playing or paused; the end state
						// is then still handled below.
						onStateChanged(Player.STATE_READY, nowPos);
						buffering = false;
						break;
				}
			}

			switch (state) {
				case Player.STATE_IDLE:
				case Player.STATE_ENDED:
					// Idle and ended both end the session; with no playlist, ending a stream is
					// treated like losing it.
					onLoadingStarted();
					break;
				case Player.STATE_BUFFERING:
					int nowPos = 0;
					try {
						nowPos = player.getBufferedPercentage();
					} catch (Exception e) {
						Log.e(TAG, "Exception", e);
					}
					// The buffered percentage is read defensively; if the player throws, 0 is
					// reported.
					onStateChanged(Player.STATE_BUFFERING, nowPos);
					buffering = true;
					return;
				case Player.STATE_READY:
					if (!tracksApplied) {
						tracksApplied = true;
						applyTrackSelection();
					}
					return;
				default:
					return;
			}
		}

		@Override
		public void onRepeatModeChanged(int repeatMode) {
		}

		@Override
		public void onSeekProcessed() {
			scheduleBufferAdjust(false);
		}

		@Override
		public void onPlayerError(ExoPlaybackException error) {
			PlayerEngine.this.onPlayerError();
		}

		/**
		 * When the audio renderer isn't known yet it is searched for here, the last matching
		 * renderer winning. The chosen audio group is then located among the renderer's groups by
		 * identity. Any exception, such as no audio renderer existing, leaves selectedVariantIndex
		 * unchanged.
		 */
		@Override
		public void onTracksChanged(TrackGroupArray trackGroups, com.google.android.exoplayer2.trackselection.TrackSelectionArray trackSelections) {
			try {
				if (audioTrackIndex < 0 && trackSelector != null && player != null) {
					com.google.android.exoplayer2.trackselection.MappingTrackSelector.MappedTrackInfo mappedTrackInfo = trackSelector.getCurrentMappedTrackInfo();
					if (mappedTrackInfo != null) {
						int rendererCount = mappedTrackInfo.getRendererCount();
						for (int j = 0; j < rendererCount; j++) {
							if (player.getRendererType(j) == C.TRACK_TYPE_AUDIO)
								audioTrackIndex = j;
						}
					}
				}
				com.google.android.exoplayer2.trackselection.TrackSelection selection = trackSelections.get(audioTrackIndex);
				if (selection == null)
					return;

				TrackGroup trackGroup = selection.getTrackGroup();
				if (trackGroup == null)
					return;

				TrackGroupArray groups = trackSelector.getCurrentMappedTrackInfo().getTrackGroups(audioTrackIndex);
				if (groups == null)
					return;

				int trackIndex = -1;
				for (int index = 0; index < groups.length; index++) {
					TrackGroup group = groups.get(index);
					if (group == trackGroup) {
						trackIndex = index;
						break;
					}
				}

				if (trackIndex >= 0)
					selectedVariantIndex = trackIndex;
			} catch (Exception e) {
				// no-op
			}
		}

		void reset() {
			tracksApplied = false;
			buffering = false;
		}
	}

	/**
	 * Can be called before or during playback. With a player present, the new surface, or none, is
	 * attached at once, and the screen is kept on while a stream is preparing or open.
	 */
	@Override
	public void setSurfaceView(SurfaceView surfaceView) {
		this.surfaceView = surfaceView;
		surfaceHolder = (surfaceView == null ? null : surfaceView
				.getHolder());
		try {
			if (player != null) {
				player.setVideoSurface(surfaceHolder != null ? surfaceHolder.getSurface() : null);
				if (surfaceHolder != null && (preparing || opened))
					this.surfaceHolder.setKeepScreenOn(true);
			}
		} catch (Exception e) {
			Log.e(TAG, "Exception", e);
		}
		// The base is notified in every case, including when no player exists.
		onSurfaceChanged();
	}

	/**
	 * Plays a channel from its start. The archive URL, when set, is used instead of the live
	 * channel URL. linkType 1 together with an HLS source makes the stream unseekable.
	 */
	@Override
	public void play(ChannelProgram channel) {
		// The last channel is forgotten as soon as a different one is requested, even if this call
		// then returns early.
		if (lastChannel != null && !lastChannel.isSameChannel(channel)) {
			lastChannel = null;
		}
		if (channel == null || channel.name == null) {
			return;
		}
		if (!ensurePrepared())
			return;

		this.channel = channel;
		streamUrl = null;
		streamKey = null;
		startPosition = 0;
		linkType = 1;

		preparing = true;
		opened = true;
		openTime = System.currentTimeMillis();
		Map<String, String> httpHeaders = buildHeaders();
		postEvent(EVENT_OPENING,
				reconnecting ? "RECONNECTING_CHANNEL"
						: null);

		if (channel.epgId != null)
			ProgramCache.load(channel);

		// The desktop browser string is used only when neither the channel nor the preferences
		// give a user agent.
		String userAgent = httpHeaders == null ? null : httpHeaders
				.get("user-agent");
		if (userAgent == null)
			userAgent = "Mozilla/5.0 (Windows NT 6.3; WOW64; rv:31.0) Gecko/20100101 Firefox/31.0";

		try {
			preparePlayer(createMediaSource(Uri
							.parse((channel.archiveUrl != null) ? channel.archiveUrl : getChannelUrl(channel)),
					userAgent, httpHeaders));
		} catch (Exception e) {
			// Any failure building the source or the player ends in EVENT_ERROR; opened and
			// preparing stay as set above until finishPlayback clears them.
			finishPlayback(EVENT_ERROR, true, true);
		}
	}

	/**
	 * Plays a direct URL, resuming at nowPos milliseconds; applyTrackSelection seeks there once
	 * the player is ready. No channel is kept, so headers come only from the preference.
	 */
	@Override
	public void play(String streamUrl, String key, int linkType, int nowPos) {
		lastChannel = null;
		if (!ensurePrepared())
			return;

		this.streamUrl = streamUrl;
		streamKey = key;
		channel = null;
		startPosition = nowPos;
		this.linkType = linkType;
		preparing = true;
		opened = true;
		openTime = System.currentTimeMillis();
		Map<String, String> httpHeaders = buildHeaders();
		postEvent(EVENT_OPENING, null);
		String userAgent = httpHeaders == null ? null : httpHeaders
				.get("user-agent");
		if (userAgent == null)
			userAgent = "Mozilla/5.0 (Windows NT 6.3; WOW64; rv:31.0) Gecko/20100101 Firefox/31.0";

		try {
			preparePlayer(createMediaSource(Uri.parse(streamUrl),
					userAgent, httpHeaders));
		} catch (Exception e) {
			finishPlayback(EVENT_ERROR, true, true);
		}
	}

	@Override
	protected void resetState(boolean clearState) {
		releasePlayer();
		if (controller != null)
			controller.showProgress(false);
		clearOpenState();
		super.applyDelay(0);
		pixelRatio = 1;

		audioTrackIndex = -1;
		textTrackIndex = -1;
		selectedVariantIndex = -1;
		positionOffset = 0;
		isLiveStream = false;
		resumePending = false;
		frameRate = -1;
	}

	@Override
	protected void setVolume(float volume, boolean mute) {
		if (player != null) {
			float gain = 0;
			if (!mute)
				gain = 1
						- (float) (Math.log(100 - volume * 100) / Math
								.log(100));
			if (gain < 0) {
				gain = 0;
			} else if (gain > 1) {
				gain = 1;
			}
			try {
				player.setVolume(gain);
			} catch (Exception e) {
				finishPlayback(EVENT_ERROR, true, true);
			}
		}
	}

	/**
	 * Requires a known audio renderer, a different index and an index inside the list. Only tracks
	 * whose support level is 4, the library's fully handled value, are put in the override; if
	 * none qualify, overrides are cleared and the player chooses. selectedAudioTrack changes only
	 * when no exception occurred.
	 */
	@Override
	public void selectAudioTrack(int audioIndex) {
		if (audioTrackIndex >= 0 && audioIndex != selectedAudioTrack
				&& audioTrackGroups.size() > audioIndex) {
			try {
				com.google.android.exoplayer2.trackselection.MappingTrackSelector.MappedTrackInfo mappedTrackInfo = trackSelector.getCurrentMappedTrackInfo();
				TrackGroupArray groups = mappedTrackInfo.getTrackGroups(audioTrackIndex);
				com.google.android.exoplayer2.trackselection.DefaultTrackSelector.SelectionOverride selectionOverride = null;
				int groupIndex = audioTrackGroups.get(audioIndex);
				int count = groups.get(
						groupIndex).length;
				List<Integer> list = new ArrayList<>(count);
				for (int i = 0; i < count; i++) {
					if (mappedTrackInfo.getTrackSupport(audioTrackIndex, audioTrackGroups.get(audioIndex), i)
							== 4) {
						list.add(i);
					}
				}

				int[] tracks = null;
				if (list.size() > 0) {
					tracks = new int[list.size()];
					for (int i = 0; i < list.size(); i++) {
						tracks[i] = list.get(i);
					}
				}

				// Affected devices need the audio renderer disabled briefly while switching
				boolean needWorkaround = (OverlayView.shieldDevice && Build.VERSION.SDK_INT >= 26);
				// Passing true disables the audio renderer until the delayed task below enables it
				// again.
				if (needWorkaround) {
					setTrackEnabled(audioTrackIndex, true);
				}

				if (tracks != null)
					selectionOverride = new com.google.android.exoplayer2.trackselection.DefaultTrackSelector.SelectionOverride(
							audioTrackGroups.get(audioIndex), tracks);
				com.google.android.exoplayer2.trackselection.DefaultTrackSelector.ParametersBuilder parametersBuilder = trackSelector
						.buildUponParameters();
				if (selectionOverride != null)
					parametersBuilder.setSelectionOverride(audioTrackIndex, groups,
							selectionOverride);
				else
					parametersBuilder.clearSelectionOverrides(audioTrackIndex);
				trackSelector.setParameters(parametersBuilder);

				if (needWorkaround) {
					// The shared counter makes a delayed re-enable drop out when a newer switch
					// has started or playback has closed meanwhile.
					final int sequence = ++switchSequence;
					postOnMain(new Runnable() {
						@Override
						public void run() {
							if (sequence != switchSequence || !opened)
								return;
							setTrackEnabled(audioTrackIndex, false);
						}
					}, 500);
				}

				if (controller != null)
					controller.showProgress(false);
			} catch (Exception e) {
				finishPlayback(EVENT_ERROR, true, true);
				return;
			}
			selectedAudioTrack = audioIndex;
		}
	}

	/**
	 * Unlike resetState, this also drops the listeners, bandwidth meter and track-selection
	 * factory built in the constructor, which preparePlayer and createMediaSource use.
	 */
	@Override
	public void release() {
		setEnabled(false);
		Log.d(TAG, "Player releasing");
		releasePlayer();
		playerListener = null;
		videoListener = null;
		metadataListener = null;
		period = null;
		audioRenderer = null;
		loadControl = null;
		trackSelectionFactory = null;
		trackSelector = null;
		bandwidthMeter = null;
		Log.d(TAG, "Player released");
	}

	/**
	 * A non-negative index turns the text renderer on and selects every track of that group; an
	 * index past the list is ignored. A negative index turns subtitles off only if one was
	 * selected, and is stored as -1.
	 */
	@Override
	public void selectTextTrack(int index) {
		if (index >= 0) {
			if (textTrackGroups.size() <= index)
				return;
			int groupIndex = textTrackGroups.get(index);
			try {
				if (textTrackIndex >= 0) {
					com.google.android.exoplayer2.trackselection.MappingTrackSelector.MappedTrackInfo mappedTrackInfo = trackSelector.getCurrentMappedTrackInfo();
					TrackGroupArray trackGroups = mappedTrackInfo.getTrackGroups(textTrackIndex);
					int[] tracks = new int[trackGroups.get(groupIndex).length];

					for (int j = 0; j < tracks.length; j++) {
						tracks[j] = j;
					}
					com.google.android.exoplayer2.trackselection.DefaultTrackSelector.SelectionOverride selectionOverride =
							new com.google.android.exoplayer2.trackselection.DefaultTrackSelector.SelectionOverride(groupIndex, tracks);
					com.google.android.exoplayer2.trackselection.DefaultTrackSelector.ParametersBuilder parametersBuilder = trackSelector
							.buildUponParameters();
					parametersBuilder.setRendererDisabled(textTrackIndex, false);
					parametersBuilder.setSelectionOverride(textTrackIndex, trackGroups, selectionOverride);
					trackSelector.setParameters(parametersBuilder);
				}
			} catch (Exception e) {
				finishPlayback(EVENT_ERROR, true, true);
				return;
			}
		} else {
			if (selectedTextTrack >= 0 && textTrackIndex >= 0) {
				try {
					com.google.android.exoplayer2.trackselection.DefaultTrackSelector.ParametersBuilder parametersBuilder =
							trackSelector.buildUponParameters();
					parametersBuilder.setRendererDisabled(textTrackIndex, true);
					parametersBuilder.clearSelectionOverrides(textTrackIndex);
					trackSelector.setParameters(parametersBuilder);
				} catch (Exception e) {
					finishPlayback(EVENT_ERROR, true, true);
					return;
				}
			}
			index = -1;
		}
		selectedTextTrack = index;	
	}

	/**
	 * The flag is passed straight to setRendererDisabled, so true turns the renderer off and false
	 * turns it on.
	 */
	private void setTrackEnabled(int trackIndex, boolean enabled) {
		if (trackSelector == null)
			return;

		com.google.android.exoplayer2.trackselection.DefaultTrackSelector.ParametersBuilder parametersBuilder = trackSelector
				.buildUponParameters();
		parametersBuilder.setRendererDisabled(trackIndex, enabled);
		trackSelector.setParameters(parametersBuilder);
	}

	/**
	 * Resumes only when paused and pausing is allowed; in every other case it pauses, so a
	 * disallowed call on a paused stream posts EVENT_PAUSED again.
	 */
	@Override
	public void togglePause(boolean isPauseAllowed) {
		if (!opened)
			return;
		if (preparing)
			return;
		int event;
		String note;
		if (paused && isPauseAllowed) {
			try {
				player.setPlayWhenReady(true);
			} catch (Exception e) {
				finishPlayback(EVENT_ERROR, true, true);
				return;
			}
			paused = false;
			event = EVENT_PLAYING;
			note = "PLAY_AFTER_PAUSE";
		} else {
			try {
				player.setPlayWhenReady(false);
			} catch (Exception e) {
				finishPlayback(EVENT_ERROR, true, true);
				return;
			}
			paused = true;
			event = EVENT_PAUSED;
			note = null;
		}
		postEvent(event, note);
	}

	@Override
	public void setVideoMode(int mode) {
		videoMode = mode;
	}

	/**
	 * Returns -1 before the stream is ready; otherwise the value comes from the player, which may
	 * be its unknown-time constant for live streams.
	 */
	@Override
	public long getDuration() {
		if (!opened)
			return -1;
		if (preparing)
			return -1;
		try {
			return player.getDuration();
		} catch (Exception e) {
			finishPlayback(EVENT_ERROR, true, true);
			return -1;
		}
	}

	@Override
	public long getPosition() {
		if (!opened)
			return 0;
		if (preparing)
			return 0;
		try {
			long pos = player.getCurrentPosition() - positionOffset;
			Timeline timeline = player.getCurrentTimeline();
			if (!timeline.isEmpty())
				return pos - timeline.getPeriod(player.getCurrentPeriodIndex(), period).getPositionInWindowMs();
			return pos;
		} catch (Exception e) {
			finishPlayback(EVENT_ERROR, true, true);
			return 0;
		}
	}

	/**
	 * HLS streams started by play(ChannelProgram), which sets linkType 1, are never seekable;
	 * anything else is seekable once its duration is positive.
	 */
	@Override
	public boolean isSeekable() {
		return (!isLiveStream || linkType != 1) && getDuration() > 0;
	}

	@Override
	public float getBufferPercent() {
		if (!opened)
			return -1;
		if (preparing)
			return -1;
		try {
			if (loadControl == null || isSeekable() || bufferSizeBytes <= 0)
				return player.getBufferedPercentage();
			float percent = (float) loadControl.getTotalBytesAllocated() / bufferSizeBytes
					* 100f;
			if (percent < 0)
				return 0;
			return percent > 100 ? 100 : percent;
		} catch (Exception e) {
			return -1;
		}
	}

	@Override
	protected String getVideoInfo() {
		if (!opened)
			return null;
		if (preparing)
			return null;
		if (player == null)
			return null;
		try {
			return describeVideo(player.getVideoFormat());
		} catch (Exception e) {
			Log.e(TAG, "Exception", e);
		}
		return null;
	}

	/**
	 * An explicit choice wins. Otherwise the player's chosen group index is looked up in
	 * audioTrackGroups; for example, a chosen group 2 stored at list position 1 gives 1. Without a
	 * match the result is still -1.
	 */
	@Override
	public int getSelectedAudioTrack() {
		if (player == null)
			return -1;
		if (selectedAudioTrack >= 0)
			return selectedAudioTrack;
		if (selectedVariantIndex < 0)
			return -1;
		try {
			if (audioTrackGroups != null) {
				for (int i = 0; i < audioTrackGroups.size(); i++) {
					if (audioTrackGroups.get(i) == selectedVariantIndex)
						return i;
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "Exception", e);
			return -1;
		}
		return selectedAudioTrack;
	}

	@Override
	public Bitmap getSnapshot() {
		return null;
	}

	/**
	 * Builds "codec, [bitrate, ]WxH[, fps]"; the bitrate part is left out when unknown. The frame
	 * rate is truncated to one decimal, so 23.976 shows as "23.9 fps", 0 shows "N/A fps" and -1,
	 * not yet measured, adds nothing.
	 */
	private String describeVideo(Format format) {
		if (format == null || format.sampleMimeType == null)
			return null;
		StringBuilder builder = new StringBuilder(128);
		String codec = "N/A";
		switch (format.sampleMimeType) {
			case "video/x-vnd.on2.vp8":
				codec = "vp8";
				break;
			case "video/x-vnd.on2.vp9":
				codec = "vp9";
				break;
			case "video/3gpp":
				codec = "h263";
				break;
			case "video/mp4v-es":
				codec = "mp4v";
				break;
			case "video/avc":
				codec = "h264";
				break;
			case "video/hevc":
				codec = "h265";
				break;
			case "video/mpeg2":
				codec = "mpeg2";
				break;
			case "video/wvc1":
				codec = "wvc1";
				break;
			case "video/webm":
				codec = "webm";
				break;
			case "video/mp4":
				codec = "mpeg4";
				break;
		}
		builder.append(codec).append(", ");
		if (format.bitrate > 0) {
			builder.append((format.bitrate < 1000) ? String.format(Locale.US, "%d bit/s",
					format.bitrate) : String.format(Locale.US, "%d kb/s", format.bitrate / 1000))
					.append(", ");
		}
		builder.append((format.width > 0 && format.height > 0) ? String.format(Locale.US,
				"%dx%d", format.width, format.height) : "N/A");
		if (frameRate > 0) {
			builder.append(String.format(Locale.US, ", %.1f fps", (float) Math.floor(frameRate * 10) / 10));
		} else if (frameRate == 0) {
			builder.append(", N/A fps");
		}
		return builder.toString();
	}

	/**
	 * Creates a handler on the main looper for each call, so the task always runs on the main
	 * thread.
	 */
	private void postOnMain(Runnable r, long delayMillis) {
		new Handler(Looper.getMainLooper()).postDelayed(r, delayMillis);
	}

	/**
	 * Buffering posts two events: EVENT_BUFFERING, then EVENT_BUFFERED carrying the buffered
	 * percentage. Ready posts EVENT_PLAYING, or EVENT_PAUSED with a note when the user had paused
	 * during buffering.
	 */
	private boolean onStateChanged(int newState, int position) {
		int event;
		Object arg;
		switch (newState) {
			case Player.STATE_READY:
				if (paused) {
					event = EVENT_PAUSED;
					arg = "PAUSE_AFTER_BUFFERING";
				} else {
					postEvent(EVENT_PLAYING, null);
					return true;
				}
				break;
			case Player.STATE_BUFFERING:
				postEvent(EVENT_BUFFERING, null);
				event = EVENT_BUFFERED;
				arg = position;
				break;
			default:
				return true;
		}
		postEvent(event, arg);
		return true;
	}

	/**
	 * The delayed frame-rate check posted by scheduleBufferAdjust. It does nothing if its renderer
	 * is no longer current or the stream is not ready.
	 */
	private class PlayRunnable implements Runnable {
		final FrameRateRenderer renderer;
		/**
		 * Set when the audio renderer was turned off for the switch, so that it is turned back on
		 * 2 seconds later.
		 */
		boolean vcr = false;

		PlayRunnable(final FrameRateRenderer renderer) {
			this.renderer = renderer;
		}

		@Override
		public void run() {
			if (renderer != audioRenderer)
				return;
			if (!opened || preparing)
				return;
			frameRate = audioRenderer.getFrameRate();
			// A negative rate is not measured yet, so the check is posted again with wait set; a
			// rate of 0 stops checking.
			if (frameRate < 0) {
				scheduleBufferAdjust(true);
				return;
			} else {
				if (frameRate == 0)
					return;
			}
			// The first call only asks whether a switch is needed. Audio is paused around the real
			// switch, and the display is refreshed afterwards.
			boolean frameSwitch = switchFrameRate(frameRate, false);
			if (frameSwitch) {
				if (audioTrackIndex >= 0) {
					setTrackEnabled(audioTrackIndex, true);
					vcr = true;
				}
				switchFrameRate(frameRate, true);
				MainActivity.instance.refreshDisplay();
			}
			if (vcr) {
				postOnMain(new Runnable() {
					@Override
					public void run() {
						if (audioTrackIndex >= 0) {
							if (renderer != audioRenderer
									|| !opened || preparing)
								return;
							setTrackEnabled(audioTrackIndex, false);
						}
					}
				}, 2 * 1000);
			}
		}
	}

	/**
	 * Static, so it is shared by every engine; only the newest audio switch can run its delayed
	 * re-enable.
	 */
	private static int switchSequence = 0;
	/**
	 * Each row is the minimum buffer, maximum buffer, buffer needed to start, and buffer needed to
	 * restart after a rebuffer, all in milliseconds, then the target buffer in bytes.
	 * selectBufferProfile picks the row.
	 */
	private static final int[][] COMBINATIONS = {
			new int[] { 15000, 30000, 2500, 5000, 15 * 1024 * 1024 },
			new int[] { 30000, 45000, 2500, 5000, 30 * 1024 * 1024 },
			new int[] { 60000, 75000, 2500, 5000, 60 * 1024 * 1024 },
			new int[] { 120000, 135000, 2500, 5000, 120 * 1024 * 1024 },
	};

	/**
	 * Once set, further calls with wait false do nothing until resetState clears it, so only one
	 * check chain runs per stream.
	 */
	private boolean resumePending = false;
	private float frameRate = -1;
	private void scheduleBufferAdjust(boolean wait) {
		if ((resumePending && !wait) || audioRenderer == null)
			return;
		resumePending = true;
		final FrameRateRenderer renderer = audioRenderer;
		int delayMillis = 2000;
		final PlayRunnable runnable = new PlayRunnable(renderer);
		postOnMain(runnable, delayMillis);
	}

	/** The renderers: with frame-rate matching, the frame-rate renderer, held in audioRenderer. */
	protected DefaultRenderersFactory createRenderersFactory(boolean afr) {
		// Frame-rate matching is requested only on API 23 and later when the preference is on, as
		// decided in preparePlayer.
		if (afr) {
			FrameRateRenderer afrRenderer = new FrameRateRenderer(MainActivity.appContext);
			audioRenderer = afrRenderer;
			return afrRenderer;
		}
		return new DefaultRenderersFactory(MainActivity.appContext);
	}

	/**
	 * Builds a new track selector, allocator, load control, renderers and player for each stream,
	 * all from one buffer profile. The player is prepared paused; applyTrackSelection starts it on
	 * the first ready state. Failures while attaching or preparing are logged and return false.
	 */
	private boolean preparePlayer(com.google.android.exoplayer2.source.MediaSource mediaSource) {
		if (mediaSource == null)
			return false;
		trackSelector = new com.google.android.exoplayer2.trackselection.DefaultTrackSelector(MainActivity.appContext,
				trackSelectionFactory);
		boolean afr = Build.VERSION.SDK_INT >= 23 && MainActivity.prefs.getBoolean("pref_key_afr", false);
		loadControl = new DefaultAllocator(true, C.DEFAULT_BUFFER_SEGMENT_SIZE);
		int bufferProfile = selectBufferProfile(COMBINATIONS.length);
		bufferSizeBytes = COMBINATIONS[bufferProfile][4];
		DefaultLoadControl.Builder builder = new DefaultLoadControl.Builder()
				.setAllocator(loadControl)
				.setBufferDurationsMs(COMBINATIONS[bufferProfile][0],
						COMBINATIONS[bufferProfile][1],
						COMBINATIONS[bufferProfile][2],
						COMBINATIONS[bufferProfile][3])
				.setTargetBufferBytes(bufferSizeBytes)
				.setPrioritizeTimeOverSizeThresholds(false);
		DefaultRenderersFactory renderersFactory = createRenderersFactory(afr);
		player = new SimpleExoPlayer.Builder(MainActivity.appContext, renderersFactory)
				.setTrackSelector(trackSelector).setBandwidthMeter(bandwidthMeter)
						.setLoadControl(builder.build()).build();
		player.addListener(playerListener);
		player.addVideoListener(videoListener);
		player.addTextOutput(metadataListener);
		// Volume is applied right after the player exists, so the first audio already plays at the
		// current level.
		controller.updateVolume(false);
		try {
			if (surfaceHolder != null) {
				player.setVideoSurface(surfaceHolder.getSurface());
				surfaceHolder.setKeepScreenOn(true);
			}
			player.setPlayWhenReady(false);
			player.prepare(mediaSource);
		} catch (Exception ex) {
			Log.e(TAG, ex.getMessage(), ex);
			return false;
		}
		return true;
	}

	@Override
	public void seekPercent(float percent, boolean absolute) {
		if (!opened)
			return;
		if (preparing)
			return;
		long duration;
		try {
			duration = player.getDuration();
		} catch (Exception e) {
			finishPlayback(EVENT_ERROR, true, true);
			return;
		}
		if (duration <= 0)
			return;
		long nowPos;
		try {
			nowPos = absolute ? (int) (percent * duration / 100.0F)
					: (long) (player.getCurrentPosition() + percent * duration / 100.0F);
		} catch (Exception e) {
			finishPlayback(EVENT_ERROR, true, true);
			return;
		}
		if (nowPos >= duration)
			nowPos = duration - 1;
		if (nowPos < 0)
			nowPos = 0;
		try {
			player.seekTo((long) (int) nowPos);
		} catch (Exception e) {
			finishPlayback(EVENT_ERROR, true, true);
			return;
		}
		postEvent(EVENT_SEEKED, null);
	}

	/**
	 * True only after applyTrackSelection has ended preparing on an open stream.
	 */
	@Override
	public boolean isReady() {
		return !preparing && opened;
	}
	
	@Override
	protected int applyDelay(int delay) {
		return super.applyDelay(delay);
	}
}
