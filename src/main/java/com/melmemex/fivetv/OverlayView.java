package com.melmemex.fivetv;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import br.com.alfadev.alfatv.R;

import com.google.android.exoplayer2.text.Cue;
import com.melmemex.fivetv.channel.ChannelProgram;
import com.melmemex.fivetv.channel.ChannelUtils;
import com.melmemex.fivetv.channel.Playlist;
import com.melmemex.fivetv.clockwidget.ButtonItem;
import com.melmemex.fivetv.clockwidget.TextItem;
import com.melmemex.fivetv.g.infobar.InfoBar;
import com.melmemex.fivetv.g.infobar.InfoBarRenderer;
import com.melmemex.fivetv.g.progress.ActionButtonRenderer;
import com.melmemex.fivetv.g.progress.ActionIconRenderer;
import com.melmemex.fivetv.catchup.Catchup;
import com.melmemex.fivetv.epg.CatchupSettings;
import com.melmemex.fivetv.epg.EpgEvent;
import com.melmemex.fivetv.epg.ReminderStore;
import com.melmemex.fivetv.osd.ChannelListMenu;
import com.melmemex.fivetv.osd.ChannelPanel;
import com.melmemex.fivetv.osd.ChannelSearchPanel;
import com.melmemex.fivetv.osd.EpgInfoMenu;
import com.melmemex.fivetv.osd.EpgInfoView;
import com.melmemex.fivetv.osd.EpgInfoWindow;
import com.melmemex.fivetv.osd.EpgTimelineView;
import com.melmemex.fivetv.osd.FileBrowserWindow;
import com.melmemex.fivetv.osd.GroupListView;
import com.melmemex.fivetv.osd.MediaListMenu;
import com.melmemex.fivetv.osd.OsdView;
import com.melmemex.fivetv.osd.PlayerControlsMenu;
import com.melmemex.fivetv.osd.ProgramSelectListener;
import com.melmemex.fivetv.osd.ProgressBar;
import com.melmemex.fivetv.osd.RemoteControlPanel;
import com.melmemex.fivetv.osd.TimeShiftController;
import com.melmemex.fivetv.osd.TimedValue;
import com.melmemex.fivetv.osd.TimeshiftWindow;
import com.melmemex.fivetv.osd.YesNoPrompt;
import com.melmemex.fivetv.overlay.HighlightBox;
import com.melmemex.fivetv.overlay.Snowfall;
import com.melmemex.fivetv.overlay.TextLabel;
import com.melmemex.fivetv.overlay.WheelList;
import com.melmemex.fivetv.player.DecoderCache;
import com.melmemex.fivetv.player.FrameListener;
import com.melmemex.fivetv.player.PlayerController;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

/**
 * The transparent view over the video that draws every on-screen window. Its statics are the
 * screen-layout values that the drawing classes read: sizes are fractions of the canvas height
 * unless noted.
 */
public class OverlayView extends View implements FrameListener, ChannelPanel, ProgramSelectListener {
	// Size steps for larger text on smaller screens, indexed by density.
	public static final float[] SCALE_FACTORS = { 1.0f, 1.2f, 1.4f };
	public static int density = 0;
	public static boolean rtlLayout = false;
	public static boolean useTwentyFourHour = true;
	public static boolean shieldDevice = false;
	// Height of a window header row and of a list row.
	public static float unitSize = 0.06f;
	public static float unitHeight = 0.06f;
	// Where the info bar sits: left as a fraction of the width, top, and its width.
	public static float leftMargin = 0.05f;
	public static float topMargin = 0.78f;
	public static float infoBarWidth = 0.9f;
	private static float dragThreshold = 16;

	UpdateThread updateThread = null;
	PlayerController player = null;
	// The channel lists the loader handed over: what the windows show and play.
	ArrayList<ChannelProgram> channels = null;
	ArrayList<ChannelProgram> vodChannels = null;
	ArrayList<Playlist> playlists = null;
	private ProgressBar splash = null;
	// The channel that was opened last: the backends have let it go when they post an error.
	private ChannelProgram playing = null;
	private ChannelSearchPanel search = null;
	OsdView infoBar = null;
	// The volume, shown for a while after each change; the part above 1 is the boost.
	TimedValue volumeBar = null;
	// The loaded channels, opened with OK, in the order listed; null while closed. MENU on it
	// opens the chosen channel's context menu.
	WheelList channelList = null;
	private ArrayList<ChannelProgram> listed = null;
	MediaListMenu menu = null;
	// Beside the list in the EPG assign and the groups management modes: the guide's channels or
	// the groups, to give the chosen channel; RIGHT moves the keys to it, LEFT back.
	ChannelListMenu epgChannels = null;
	GroupListView groups = null;
	private boolean sideFocus = false;
	// The decoders of the context menu's choice, Default first.
	private static final int[] DECODERS = { 0, R.string.array_decoder_value_auto, R.string.array_decoder_value_native,
			R.string.array_decoder_value_hw, R.string.array_decoder_value_sw, R.string.array_decoder_value_hw_plus };
	// With preview on, the channel the list rests on plays after a short pause.
	private final Runnable preview = new Runnable() {
		@Override
		public void run() {
			// Unlike playChannel, this plays without closing the list, so browsing goes on.
			if (channelList != null && listed != null) {
				playing = listed.get(channelList.getSelectedIndex());
				player.playChannel(playing);
				infoBar.setEvent(playing);
			}
		}
	};
	private boolean settingsVisible = false;
	// The EPG windows: one channel's schedule, the grid with its description pane, a programme's
	// details over them, and the archive start picker.
	EpgInfoWindow schedule = null;
	private ChannelProgram scheduleChannel = null;
	TimeshiftWindow grid = null;
	private EpgInfoView gridDetails = null;
	EpgInfoMenu epgPopup = null;
	private EpgEvent popupEvent = null;
	private ChannelProgram popupChannel = null;
	EpgTimelineView archive = null;
	// The media files of the device's storage, from the main menu.
	FileBrowserWindow files = null;
	// The on-screen remote of touch screens, and when the screen was last touched.
	RemoteControlPanel remote = null;
	private long touchedAt = 0;
	// The control bar (MENU with nothing open) and the exit prompt over everything.
	PlayerControlsMenu controls = null;
	// The control bar's nested row along the bottom: the same buttons, and the info bar's progress
	// while the info bar is hidden.
	PlayerControlsMenu controlStrip = null;
	YesNoPrompt prompt = null;
	// LEFT/RIGHT with nothing open: the offset being built, applied once the presses stop.
	TimeShiftController seek = new TimeShiftController();
	// The channel of the reminder shown last: OK plays it while the message shows.
	private ChannelProgram remindedChannel = null;
	// Tells of each reminded programme when it starts.
	private final Handler reminders = new Handler(Looper.getMainLooper());
	private final Runnable seekApply = new Runnable() {
		@Override
		public void run() {
			seek.seekPlayback(player);
			// A fresh controller starts the next run of presses from nothing.
			seek = new TimeShiftController();
			invalidate();
		}
	};
	private final TextLabel messageTitle = new TextLabel();
	private final TextLabel messageText = new TextLabel();
	private long messageUntil = 0;
	private final TextLabel subtitles = new TextLabel();
	private final Paint subtitlePaint = new Paint();

	public OverlayView(Context context) {
		super(context);
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		float widthDp = Math.max(metrics.widthPixels, metrics.heightPixels) / metrics.density;
		// The longer side in dp picks the text scale. 1920 px at density 2 is 960 dp, step 0
		// (1.0). 1280 px at 1.5 is about 853 dp, step 1, so rows are 0.06 × 1.2 = 0.072 of the
		// height.
		density = widthDp >= 960 ? 0 : widthDp >= 720 ? 1 : 2;
		rtlLayout = TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) == LAYOUT_DIRECTION_RTL;
		useTwentyFourHour = DateFormat.is24HourFormat(context);
		shieldDevice = "NVIDIA".equalsIgnoreCase(Build.MANUFACTURER) && Build.MODEL.startsWith("SHIELD");
		unitHeight = 0.06f * SCALE_FACTORS[density];
		// The window header and the list rows share the scaled height.
		unitSize = unitHeight;
		// The touch slop in pixels, scaled for this screen.
		dragThreshold = ViewConfiguration.get(context).getScaledTouchSlop();
		subtitles.setBounds(0.1f, 0.82f, 0.8f, 2 * unitHeight);
		subtitles.setGravity(1);
		subtitles.setMaxLines(2);
	}

	/** Makes the info bar for the player and starts the background loader of channels and EPG. */
	public void start() {
		OsdView.setBarRatio(getResources().getConfiguration().orientation);
		infoBar = Theme.themeModel == 2 ? new InfoBarRenderer(player) : new InfoBar(player);
		if (Snowfall.isHolidaySeason())
			infoBar.initProgressBar();
		volumeBar = Theme.themeModel == 2 ? new ActionIconRenderer(0, false) : new ActionButtonRenderer(0, false);
		// The on-screen remote exists only on touch screens; elsewhere it stays null and every use
		// checks for that.
		if (getContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN))
			remote = new RemoteControlPanel(this);
		updateThread = new UpdateThread(this, false);
		updateThread.start();
	}

	public ArrayList<ChannelProgram> getChannels() {
		return channels;
	}

	public UpdateThread getUpdateThread() {
		return updateThread;
	}

	public void stop() {
		// Pending reminders and a pending seek are dropped so they do not run after the view
		// stops.
		reminders.removeCallbacksAndMessages(null);
		removeCallbacks(seekApply);
		if (updateThread != null)
			updateThread.dispose(false);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// A redraw is asked for each frame while anything animates: the info bar, a touch in the
		// last second, an open window, the volume, the splash or a message.
		boolean animating = infoBar.isVisible(true) || System.currentTimeMillis() - touchedAt < 1000;
		boolean opened = windowOpen();
		// The remote's place is kept from the windows under it, which it is drawn over.
		if (remote != null)
			remote.drawRemote(canvas);
		infoBar.draw(canvas);
		// Back to front; the schedule of a channel chosen in the list stands in its place.
		for (WheelList window : new WheelList[] { schedule == null ? channelList : null, epgChannels, groups, gridDetails, grid, schedule,
				files, search, archive, epgPopup, menu, controls, prompt }) {
			if (window != null) {
				window.draw(canvas);
				animating = true;
			}
		}
		if (controls != null)
			controlStrip.drawOverlay(canvas, infoBar);
		if (seek.lastAdjustTime != 0)
			seek.draw(canvas);
		animating |= volumeBar.isActive();
		volumeBar.draw(canvas);
		int[] onRemote = remote != null ? remote.draw(canvas) : null;
		// A tap is taken by the frame that saw its finger lift; one on the picture, with nothing
		// open, opens the control bar.
		if (TouchTracker.getX2() != -1) {
			if (!opened && (onRemote == null || onRemote[3] == 0))
				showMenu();
			// Reset so that each lift is taken only once.
			TouchTracker.reset();
		}
		if (splash != null) {
			if (!splash.isFinished())
				splash.drawDefault(canvas);
			else
				splash.drawBar(canvas, 1.0f);
			animating |= splash.isActive();
		}
		// The last cue goes with what played it: nothing is drawn once the player is stopped.
		float subtitleWidth = player != null && player.isStarted() ? subtitles.measure(canvas) : 0;
		if (subtitleWidth > 0) {
			subtitlePaint.setColor(Theme.windowBackground);
			// The box pads the measured text by 8 px on each side. It spans the same 0.82 top and
			// two-row height as the label's bounds set in the constructor, so the two must change
			// together.
			canvas.drawRect((canvas.getWidth() - subtitleWidth) / 2 - 8, 0.82f * canvas.getHeight(),
					(canvas.getWidth() + subtitleWidth) / 2 + 8, (0.82f + 2 * unitHeight) * canvas.getHeight(), subtitlePaint);
			subtitles.draw(canvas);
		}
		if (System.currentTimeMillis() < messageUntil) {
			messageTitle.setBounds(leftMargin, 0.05f, infoBarWidth, unitHeight);
			messageTitle.draw(canvas);
			messageText.setBounds(leftMargin, 0.05f + unitHeight, infoBarWidth, unitHeight);
			messageText.draw(canvas);
			animating = true;
		}
		if (animating)
			postInvalidateOnAnimation();
	}

	/**
	 * Touches for the windows, through TouchTracker: where the finger went down, where it lifted
	 * (a tap when the two agree, a swipe when they lie apart across a window), where it is while it
	 * moves, and how far it has gone across and down.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float x = event.getX(), y = event.getY();
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			TouchTracker.reset();
			TouchTracker.setDownPoint(x, y);
			TouchTracker.setLastPoint(x, y);
			break;
		case MotionEvent.ACTION_MOVE:
			TouchTracker.setThirdPoint(x, y);
			TouchTracker.setOffsetX(Math.abs(y - TouchTracker.getDownY()));
			TouchTracker.setScrollY(Math.abs(x - TouchTracker.getDownX()));
			break;
		case MotionEvent.ACTION_UP:
			TouchTracker.setSecondPoint(x, y);
			break;
		}
		touchedAt = System.currentTimeMillis();
		invalidate();
		return true;
	}

	// Keys, as the on-screen remote names them.

	/** Opens the channel search over the loaded channels. */
	public void showSearch() {
		hidePanels();
		if (channels != null)
			search = new ChannelSearchPanel(this, 0.25f, 0.1f, 0.5f, 0.8f, channels, shownPlaylists(), 0, false);
		invalidate();
	}

	// UP: with nothing open, the previous channel.
	public void onUpKey(boolean page, int source) {
		// The checks run from the front window back, in the same order as hidePanels; a new window
		// needs its place in each of these key chains.
		if (prompt != null)
			prompt.selectPrevious();
		else if (menu != null)
			menu.selectPrevious();
		else if (epgPopup != null || controls != null)
			return;
		else if (archive != null)
			archive.selectPrevious();
		else if (search != null)
			search.navigateKeyUp(page);
		else if (schedule != null)
			schedule.selectNeighbor(2);
		else if (files != null)
			files.selectPrevious();
		else if (grid != null)
			grid.selectPrevious();
		else if (channelList != null && sideFocus)
			(epgChannels != null ? epgChannels : groups).selectPrevious();
		else if (channelList != null) {
			channelList.selectPrevious();
			followList();
		} else
			zap(-1);
		invalidate();
	}

	// DOWN: with nothing open, the next channel.
	public void onDownKey(boolean page, int source) {
		if (prompt != null)
			prompt.selectNext();
		else if (menu != null)
			menu.selectNext();
		else if (epgPopup != null || controls != null)
			return;
		else if (archive != null)
			archive.selectNext();
		else if (search != null)
			search.navigateKeyDown(page);
		else if (schedule != null)
			schedule.selectNeighbor(1);
		else if (files != null)
			files.selectNext();
		else if (grid != null)
			grid.selectNext();
		else if (channelList != null && sideFocus)
			(epgChannels != null ? epgChannels : groups).selectNext();
		else if (channelList != null) {
			channelList.selectNext();
			followList();
		} else
			zap(1);
		invalidate();
	}

	// LEFT: with nothing open, seeks back.
	public void onLeftKey(int source, boolean page) {
		if (controls != null)
			controls.selectPrevious();
		else if (menu != null && menu.getSelectedItem() instanceof ButtonItem)
			((ButtonItem) menu.getSelectedItem()).decrement();
		else if (epgPopup != null || prompt != null || menu != null)
			return;
		else if (archive != null)
			archive.stepBack();
		else if (search != null)
			search.navigateKeyLeft();
		else if (schedule != null)
			schedule.selectNeighbor(2);
		else if (files != null)
			files.goBack();
		else if (grid != null)
			grid.adjustOffset(3);
		else if (channelList != null && (epgChannels != null || groups != null))
			sideFocus = false;
		else if (channelList != null)
			channelList.pageUp();
		else
			seekStep(2, page);
		invalidate();
	}

	// RIGHT: with nothing open, seeks forward.
	public void onRightKey(int source, boolean page) {
		if (controls != null)
			controls.selectNext();
		else if (menu != null && menu.getSelectedItem() instanceof ButtonItem)
			((ButtonItem) menu.getSelectedItem()).increment();
		else if (epgPopup != null || prompt != null || menu != null)
			return;
		else if (archive != null)
			archive.stepForward();
		else if (search != null)
			search.navigateKeyRight();
		else if (schedule != null)
			schedule.selectNeighbor(1);
		else if (files != null)
			files.goForward();
		else if (grid != null)
			grid.adjustOffset(2);
		else if (channelList != null && (epgChannels != null || groups != null))
			sideFocus = true;
		else if (channelList != null)
			channelList.pageDown();
		else
			seekStep(1, page);
		invalidate();
	}

	// OK: with nothing open, the channel list and the info bar.
	public void onCenterKey(int source) {
		if (prompt != null)
			answerPrompt();
		else if (controls != null)
			controls.pressButton(controls.getSelectedIndex());
		else if (menu != null)
			actOnMenu();
		else if (epgPopup != null)
			actOnProgramme();
		else if (archive != null)
			playArchive();
		else if (search != null)
			search.pressSelected();
		else if (schedule != null)
			showProgramme(schedule.getSelectedProgram(), scheduleChannel);
		else if (files != null)
			playFile(files.activateSelected(true));
		else if (grid != null)
			showProgramme(grid.getSelectedProgram(), channels.get(grid.getSelectedIndex()));
		else if (channelList != null && sideFocus && epgChannels != null)
			assignEpg(epgChannels.getSelectedChannel());
		else if (channelList != null && sideFocus)
			assignGroup(null, false);
		else if (channelList != null)
			playChannel(listed.get(channelList.getSelectedIndex()));
		else if (remindedChannel != null && System.currentTimeMillis() < messageUntil)
			playChannel(remindedChannel);
		else
			showView();
		invalidate();
	}

	// INFO: the schedule of the channel chosen in the list, else the details of the info bar.
	public void toggleDetails() {
		if (channelList != null && channelList.getSelectedIndex() >= 0)
			showSchedule(listed.get(channelList.getSelectedIndex()));
		else
			infoBar.toggle();
		invalidate();
	}

	/** One channel's schedule, from the programme on now. */
	private void showSchedule(ChannelProgram channel) {
		scheduleChannel = channel;
		schedule = new EpgInfoWindow(this);
		schedule.updateBounds(0.05f, 0.05f, 0.5f, 0.9f);
		schedule.setProgram(channel);
	}

	// GUIDE: the grid of the loaded channels, with the description of the programme chosen.
	public void showGuide() {
		hidePanels();
		if (channels == null)
			return;
		grid = new TimeshiftWindow(this, this);
		grid.updateBounds(0.05f, 0.05f, 0.9f, 0.6f);
		grid.setPrograms(channels);
		grid.setProgramSelectListener(this);
		gridDetails = new EpgInfoView(this, 0.25f);
		gridDetails.updateBounds(0.05f, 0.67f, 0.9f, 0.25f);
		// The playing channel is selected, or the first row when it is not in the grid.
		grid.selectIndex(Math.max(0, indexOf(channels, playing)));
		invalidate();
	}

	@Override
	public void onProgramSelected(EpgEvent event) {
		gridDetails.setProgram(event);
	}

	/** The details of a programme over the window it was chosen in. */
	private void showProgramme(EpgEvent event, ChannelProgram channel) {
		if (event == null)
			return;
		popupEvent = event;
		popupChannel = channel;
		// The height is a header, seven rows and a margin: at 0.06 per row, 0.06 + 0.42 + 0.02 =
		// 0.50.
		epgPopup = new EpgInfoMenu(this, 0.3f, 0.15f, 0.4f, unitSize + 7 * unitHeight + 0.02f);
		epgPopup.showEpg(event, channel);
		epgPopup.setTimeoutMillis(0);
	}

	// The popup closes on a tap or BACK.
	public void hideOptionsPanel() {
		if (epgPopup != null)
			epgPopup.releaseItems();
		epgPopup = null;
		invalidate();
	}

	/**
	 * OK on a programme's details: a coming one gets its reminder set or cancelled; a past one on
	 * a channel with an archive opens the archive start picker.
	 */
	private void actOnProgramme() {
		EpgEvent event = popupEvent;
		ChannelProgram channel = popupChannel;
		hideOptionsPanel();
		// Only programmes still to come take a reminder; one on now does nothing here.
		if (event.startTime > System.currentTimeMillis()) {
			if (ReminderStore.isScheduled(event, channel))
				ReminderStore.remove(event, channel);
			else if (ReminderStore.add(event, channel))
				remindAt(event, channel);
			// The schedule anew at that programme, so that its mark shows as it now is.
			if (schedule != null) {
				schedule.releaseItems();
				showSchedule(scheduleChannel);
				// Capped at 100 steps in case the event is not in the rebuilt schedule; the match
				// is by identity.
				for (int i = 0; i < 100 && schedule.getSelectedProgram() != event; i++)
					schedule.selectNeighbor(1);
			}
		} else if (event.endTime <= System.currentTimeMillis() && Catchup.getArchiveState(channel) != 0) {
			archive = new EpgTimelineView(this, 0.3f, 0.1f, 0.4f, 0.8f, channel);
		}
	}

	/** Plays the archive of the channel from the start picked, until the programme's end. */
	private void playArchive() {
		// The copy carries the picked start and end, so only that span plays; it is played only
		// when it has an archive URL after Catchup.start.
		ChannelProgram channel = new ChannelProgram(archive.getEpgData());
		channel.startTime = archive.getSelectedTime();
		channel.endTime = archive.getSelectedEndTime();
		Catchup.start(channel);
		if (channel.archiveUrl != null)
			playChannel(channel);
	}

	/** Adds a step to the seek offset; it is applied a second after the last press. */
	private void seekStep(int direction, boolean longPress) {
		// A channel without a start time seeks with no channel.
		seek.adjustOffset(playing != null && playing.startTime != 0 ? playing : null, direction, longPress);
		seek.setBounds(0.4f, 0.05f, 0.2f, unitHeight);
		seek.setGravity(1);
		removeCallbacks(seekApply);
		// Each press restarts the one-second wait, so a run of presses is applied once, a second
		// after the last.
		postDelayed(seekApply, 1000);
	}

	/** Tells of the reminded programme when it starts, unless cancelled; OK then plays its channel. */
	private void remindAt(final EpgEvent event, final ChannelProgram channel) {
		reminders.postDelayed(new Runnable() {
			@Override
			public void run() {
				// Cancelling removes only the stored reminder, not this callback, so the store
				// decides here whether it still fires. Removing it first makes it fire once.
				if (!ReminderStore.isScheduled(event, channel))
					return;
				ReminderStore.remove(event, channel);
				remindedChannel = channel;
				showNamedMessage(channel.signature, event.title, 0, 30000);
			}
		}, event.startTime - System.currentTimeMillis());
	}

	/** BACK: closes the panel in front; false when none was open. */
	public boolean hidePanels() {
		if (prompt != null)
			prompt = null;
		else if (controls != null)
			controls = null;
		else if (menu != null)
			menu = null;
		else if (epgPopup != null)
			hideOptionsPanel();
		else if (archive != null) {
			archive.releaseItems();
			archive = null;
		} else if (search != null) {
			search.releaseItems();
			search = null;
		} else if (schedule != null) {
			schedule.releaseItems();
			schedule = null;
		} else if (files != null) {
			files.releaseItems();
			files = null;
		} else if (grid != null) {
			grid.releaseItems();
			grid = null;
			gridDetails.releaseItems();
			gridDetails = null;
		} else if (channelList != null) {
			channelList.releaseItems();
			channelList = null;
			epgChannels = null;
			groups = null;
			removeCallbacks(preview);
		} else if (settingsVisible)
			((Activity) getContext()).getFragmentManager().popBackStack();
		else
			return false;
		invalidate();
		return true;
	}

	/** The loaded channels as a list, the playing one selected. */
	private void showChannelList() {
		if (channels == null)
			return;
		// Hidden channels show in the groups management only; adaptive sorting lists the channels
		// played last first.
		listed = new ArrayList<>(channels);
		if (!MainActivity.prefs.getBoolean("pref_key_groups_management_mode", false))
			listed.removeIf(ChannelUtils::isHidden);
		if (MainActivity.prefs.getBoolean("pref_key_channels_favorites_only", false))
			listed.removeIf(channel -> !channel.favorite);
		HashSet<Integer> shown = shownPlaylists();
		// Channels with no source, or source id 0, are kept whatever playlists are selected.
		listed.removeIf(channel -> channel.source != null && channel.source.id != 0 && !shown.contains((int) channel.source.id));
		if (MainActivity.prefs.getBoolean("pref_key_channels_list_sort_by_name", false))
			Collections.sort(listed, (a, b) -> String.valueOf(a.signature).compareToIgnoreCase(String.valueOf(b.signature)));
		if (MainActivity.prefs.getBoolean("pref_key_channels_list_adaptive_sorting", false))
			Collections.sort(listed, (a, b) -> Long.compare(lastPlayed(b), lastPlayed(a)));
		if (listed.isEmpty()) {
			// An empty result opens nothing.
			channelList = null;
			return;
		}
		channelList = new WheelList(this, 0.05f, 0.05f, 0.4f, 0.7f, Theme.windowBackground,
				Theme.selectionBackground, Theme.rolloverBackground);
		TextItem header = new TextItem();
		header.text = getContext().getString(R.string.osd_channels_window_title);
		header.textColor = Theme.windowTitle;
		header.fillColor = Theme.windowTitleBackground;
		channelList.setActiveItem(header);
		ArrayList<HighlightBox> rows = new ArrayList<>(listed.size());
		long now = System.currentTimeMillis();
		for (ChannelProgram channel : listed) {
			channel.updateCurrent();
			TextItem row = new TextItem();
			// The number is the place in the full loaded list, so it stays the same when filters
			// remove rows.
			row.number = channels.indexOf(channel) + 1;
			row.text = channel.signature;
			row.textColor = Theme.windowItem;
			if (channel.currentSlot != null)
				row.progress = (float) (now - channel.currentStart) / (channel.currentEnd - channel.currentStart);
			rows.add(row);
		}
		channelList.setItems(rows);
		// If the playing channel is not listed, the first row is selected.
		channelList.selectIndex(Math.max(0, indexOf(listed, playing)));
		sideFocus = false;
		epgChannels = null;
		groups = null;
		if (MainActivity.prefs.getBoolean("pref_key_epgs_assign_mode", false)) {
			epgChannels = new ChannelListMenu(this);
			epgChannels.updateBounds(0.5f, 0.05f, 0.45f, 0.7f);
			epgChannels.loadChannels();
		} else if (MainActivity.prefs.getBoolean("pref_key_groups_management_mode", false)) {
			groups = new GroupListView(this);
			groups.updateBounds(0.5f, 0.05f, 0.45f, 0.7f);
			ArrayList<String> names = new ArrayList<>();
			for (ChannelProgram channel : channels)
				if (channel.group != null && !names.contains(channel.group))
					names.add(channel.group);
			groups.setGroups(names);
		}
		followList();
		infoBar.showWithMode(infoBar.getMode(), 0);
	}

	// The ids of the playlists chosen to show (Select playlists), kept with the playlists.
	private static HashSet<Integer> shownPlaylists() {
		HashSet<Integer> ids = new HashSet<>();
		// Playlist ids are kept as int here and compared with the channels' source ids cast the
		// same way.
		for (Playlist playlist : UpdateThread.playlistDb.getPlaylists(1))
			if (playlist.checked)
				ids.add((int) playlist.id);
		return ids;
	}

	/** A choice of the playlists whose channels the list shows. */
	private void selectPlaylists() {
		final ArrayList<Playlist> playlists = UpdateThread.playlistDb.getPlaylists(1);
		String[] names = new String[playlists.size()];
		final boolean[] checked = new boolean[playlists.size()];
		for (int i = 0; i < names.length; i++) {
			// Playlists without a name show their URL.
			names[i] = playlists.get(i).name != null ? playlists.get(i).name : playlists.get(i).url;
			checked[i] = playlists.get(i).checked;
		}
		new android.app.AlertDialog.Builder(getContext()).setTitle(R.string.osd_media_list_menu_window_select_playlists)
				.setMultiChoiceItems(names, checked, (dialog, which, isChecked) -> checked[which] = isChecked)
				.setPositiveButton(android.R.string.ok, (dialog, which) -> {
					// Stored only on OK; the checked array was changed in place as the boxes were
					// ticked.
					for (int i = 0; i < checked.length; i++) {
						playlists.get(i).checked = checked[i];
						UpdateThread.playlistDb.updatePlaylist(playlists.get(i));
					}
					showChannelList();
					invalidate();
				}).show();
	}

	// The channels management mode keeps the list in the order saved here, the one shown first.
	private void saveOrder() {
		ArrayList<ChannelProgram> order = new ArrayList<>(listed);
		// Channels not shown (hidden, filtered or from unselected playlists) go after the shown
		// ones, in their old order, so none is dropped.
		for (ChannelProgram channel : channels)
			if (!order.contains(channel))
				order.add(channel);
		channels = order;
		UpdateThread.playlistDb.saveChannels(order, vodChannels);
	}

	private static long lastPlayed(ChannelProgram channel) {
		DecoderCache.Entry entry = DecoderCache.get(PlayerController.getChannelUrl(channel));
		// A channel never played gives 0, which puts it last in adaptive order.
		return entry != null ? entry.timestamp : 0;
	}

	// OK with nothing open: the view chosen in the context menu, the list, its schedule or the grid.
	private void showView() {
		int view = MainActivity.prefs.getInt("pref_key_channels_view", 0);
		// 0 is the list, 1 the list with its schedule, 2 the grid; case 13 of actOnMenu stores the
		// menu's choice here.
		if (view == 2)
			showGuide();
		else {
			showChannelList();
			if (view == 1 && channelList != null)
				showSchedule(listed.get(channelList.getSelectedIndex()));
		}
	}

	private void previewSoon() {
		removeCallbacks(preview);
		// Each move cancels the last wait, so the chosen channel plays only once the list has
		// rested for 1.5 s.
		if (MainActivity.isPreviewAvailable() && MainActivity.prefs.getBoolean("pref_key_preview", false))
			postDelayed(preview, 1500);
	}

	/**
	 * The context menu of the channel chosen in the list: of the EPG list or the groups in their
	 * modes; over a schedule, of its channel, offering to hide it and a reminder of its programme.
	 */
	private void showChannelMenu() {
		ChannelProgram channel = schedule != null ? scheduleChannel : listed.get(channelList.getSelectedIndex());
		// Case 16 of actOnMenu later acts on this programme.
		popupEvent = schedule != null ? schedule.getSelectedProgram() : channel.nextSlot;
		popupChannel = channel;
		int view = MainActivity.prefs.getInt("pref_key_channels_view", 0);
		menu = new MediaListMenu(this, 0.5f, 0.05f, 0.45f, 0.9f);
		// Only the channels management list (type 6) reads the last flag: it can always be saved.
		menu.showChannelMenu(channel, true, MainActivity.prefs.getBoolean("pref_key_channels_favorites_only", false), false,
				view + 1, epgChannels != null ? 2 : groups != null ? 5
						: MainActivity.prefs.getBoolean("pref_key_channels_management_mode", false) ? 6 : 1,
				schedule != null, UpdateThread.playlistDb.getPlaylists(1).size() > 1, popupEvent, true);
		menu.setTimeoutMillis(0);
	}

	/** What the context menu's entry asks, on the channel it was opened for; kept for the next start. */
	private void actOnMenu() {
		ChannelProgram channel = menu.getChannel();
		String filter = menu.getFilter();
		HighlightBox item = menu.getSelectedItem();
		int action = menu.getSelectedType();
		// The menu is dropped before acting, so windows opened below come up without it. In case
		// 3, hidePanels then closes the window that was under the menu.
		menu = null;
		SharedPreferences.Editor prefs = MainActivity.prefs.edit();
		switch (action) {
		case 1:
			showMainMenu();
			break;
		case 2:
			showSchedule(channel);
			break;
		case 3:
			hidePanels();
			break;
		case 16:
			// This acts on popupEvent and popupChannel as set when this menu opened: the
			// schedule's chosen programme, or the channel's next one.
			actOnProgramme();
			break;
		case 4:
			channel.favorite = !channel.favorite;
			UpdateThread.playlistDb.saveChannelMarks(channel);
			break;
		case 5:
			channel.locked = !channel.locked;
			UpdateThread.playlistDb.saveChannelMarks(channel);
			break;
		case 6:
			channel.hidden = !channel.hidden;
			UpdateThread.playlistDb.saveChannelMarks(channel);
			break;
		case 21:
			// The index becomes the shift: 0 gives -10, 10 gives 0, 20 gives +10.
			channel.tvgShift = ((ButtonItem) item).selectedIndex - 10;
			// The list's chosen channel is processed again with its guide entry, so the new shift
			// takes effect.
			assignEpg(channel.schedule);
			break;
		case 11:
			prefs.putBoolean("pref_key_channels_favorites_only",
					!MainActivity.prefs.getBoolean("pref_key_channels_favorites_only", false)).apply();
			showChannelList();
			break;
		case 13:
			prefs.putInt("pref_key_channels_view", ((ButtonItem) item).selectedIndex).apply();
			break;
		case 15:
			prefs.putBoolean("pref_key_channels_list_adaptive_sorting",
					!MainActivity.prefs.getBoolean("pref_key_channels_list_adaptive_sorting", false)).apply();
			showChannelList();
			break;
		case 17:
			showSearch();
			break;
		case 7:
			selectPlaylists();
			break;
		case 25:
			saveOrder();
			showChannelList();
			break;
		case 26:
			prefs.putBoolean("pref_key_channels_list_sort_by_name",
					!MainActivity.prefs.getBoolean("pref_key_channels_list_sort_by_name", false)).apply();
			showChannelList();
			break;
		case 19:
		case 20:
			int decoder = DECODERS[((ButtonItem) item).selectedIndex];
			if (action == 19)
				PlayerController.setChannelDecoder(channel, decoder == 0 ? null : getContext().getString(decoder));
			else
				PlayerController.rememberDecoder(filter, decoder == 0 ? null : getContext().getString(decoder));
			break;
		case 24:
			archive = new EpgTimelineView(this, 0.3f, 0.1f, 0.4f, 0.8f, channel);
			break;
		case 27:
			// Without a player there is nothing to preview, so the setting is left as it is.
			if (MainActivity.isPreviewAvailable())
				prefs.putBoolean("pref_key_preview", !MainActivity.prefs.getBoolean("pref_key_preview", false)).apply();
			break;
		}
		invalidate();
	}

	// Where the channel stands in the list, the same channel though maybe from another load.
	private static int indexOf(ArrayList<ChannelProgram> list, ChannelProgram channel) {
		// A null list gives -1.
		for (int i = 0; list != null && i < list.size(); i++)
			if (list.get(i).isSameChannel(channel))
				return i;
		return -1;
	}

	// Plays the channel step places away in the loaded list, wrapping at its ends.
	private void zap(int step) {
		if (channels == null || channels.isEmpty())
			return;
		int index = indexOf(channels, playing);
		// With no playing channel, or one missing from this load, zapping starts at the first
		// channel. Otherwise it wraps: at index 0 of 10 with step -1, (0 − 1 + 10) % 10 = 9, the
		// last.
		playChannel(channels.get(index < 0 ? 0 : (index + step + channels.size()) % channels.size()));
	}

	/** Plays the channel of that row of the loaded list. */
	@Override
	public void onProgramIndexSelected(int index) {
		// Rows outside the loaded list are ignored.
		if (channels != null && index >= 0 && index < channels.size())
			playChannel(channels.get(index));
	}

	// PLAY/PAUSE
	public void togglePlayPause() {
		player.togglePause(true);
		infoBar.showWithMode(player.isPaused() ? 4 : 3, 0);
		invalidate();
	}

	public void toggleMute() {
		player.setMuted(!player.isMuted());
		showVolume();
	}

	/** The volume bar with the player's volume, its icon marked while muted. */
	public void showVolume() {
		volumeBar.setValueTimed(player.getVolume(), 3000);
		volumeBar.setPinnedTimed(player.isMuted(), 3000);
		invalidate();
	}

	// The side panel shows what the channel chosen in the list has; preview plays it.
	private void followList() {
		ChannelProgram channel = listed.get(channelList.getSelectedIndex());
		if (epgChannels != null)
			epgChannels.setActiveItem(channel.schedule);
		if (groups != null)
			groups.selectGroup(channel.group);
		previewSoon();
	}

	/** Gives the channel chosen in the list the guide's channel, and so its programmes; kept. */
	private void assignEpg(CatchupSettings epg) {
		ChannelProgram channel = listed.get(channelList.getSelectedIndex());
		// A null guide entry changes nothing.
		if (epg == null)
			return;
		// Without an xmltv id the channel keeps its own id but is still processed again.
		if (epg.xmltvId != null)
			channel.epgId = epg.xmltvId;
		UpdateThread.playlistDb.saveChannelMarks(channel);
		ChannelProgram assigned = updateThread.processChannel(channel);
		// If the loader returns nothing, the old schedule stays.
		if (assigned != null)
			channel.schedule = assigned.schedule;
		// The programme on now is looked up again in the new list.
		channel.currentSlot = null;
		channel.updateCurrent();
		followList();
	}

	/**
	 * Puts the channel chosen in the channel list into the named group (null: the one chosen in
	 * the groups window, which asks for a new name on its first row); kept.
	 */
	public void assignGroup(String name, boolean unused) {
		if (name == null && groups != null)
			name = groups.getSelectedGroup();
		// With no name given and no groups window open, nothing changes.
		if (name == null || channelList == null)
			return;
		ChannelProgram channel = listed.get(channelList.getSelectedIndex());
		channel.group = name;
		UpdateThread.playlistDb.saveChannelMarks(channel);
		showChannelList();
		// The list was rebuilt, so the channel is found again with indexOf.
		channelList.selectIndex(indexOf(listed, channel));
		followList();
		invalidate();
	}

	// A window over the list, the schedule and the grid.
	private boolean windowOpenOverList() {
		return prompt != null || controls != null || menu != null || epgPopup != null || archive != null || search != null;
	}

	private boolean windowOpen() {
		return windowOpenOverList() || schedule != null || grid != null || channelList != null || files != null;
	}

	/** HOME: closes every window over the picture. */
	public void hideAllPanels(boolean unused) {
		// Each call closes one of the windows that windowOpen counts, so the loop ends. The
		// settings screen is not counted and stays open.
		while (windowOpen())
			hidePanels();
	}

	// MENU: on the channel list or a schedule their context menu, on a file of the browser the
	// choice of its decoder (kept under its path), with nothing open the control bar.
	public void showMenu() {
		// The list's context menu opens only when the list is the front window; an open grid also
		// keeps it from opening.
		if (channelList != null && grid == null && !windowOpenOverList())
			showChannelMenu();
		else if (files != null && !windowOpenOverList() && files.activateSelected(false) != null) {
			menu = new MediaListMenu(this, 0.5f, 0.05f, 0.45f, 0.9f);
			menu.showFilterMenu(files.getCurrentPath(), ((TextItem) files.getSelectedItem()).text);
			menu.setTimeoutMillis(0);
		} else if (!windowOpen()) {
			controls = new PlayerControlsMenu(this, player, 0, 0, 0, 0, Theme.buttonPressed);
			// The strip's bounds are in canvas-height units, so they are scaled by the aspect. At
			// 16:9 the strip starts 0.036 in and is 1.71 wide, 96% of the width. max(1) keeps a
			// zero height from dividing before layout.
			float aspect = (float) getWidth() / Math.max(1, getHeight());
			controls.initButtons(null, aspect);
			controls.centerRow(0.8f, unitHeight, aspect);
			controls.setTimeoutMillis(0);
			controlStrip = new PlayerControlsMenu(this, player, 0, 0, 0, 0, Theme.buttonPressed);
			controlStrip.initButtons(controls, aspect);
			controlStrip.updateBounds(0.02f * aspect, 0.92f, 0.96f * aspect, unitHeight);
			controlStrip.setTimeoutMillis(0);
		}
		invalidate();
	}

	// The control bar's update button.
	public void startUpdate(boolean unused) {
		requestUpdate(true, true);
	}

	/** The file browser, in the device's storage. */
	public void showFiles() {
		hideAllPanels(false);
		files = new FileBrowserWindow(this);
		files.updateBounds(0.05f, 0.05f, 0.5f, 0.9f);
		files.navigateTo(android.os.Environment.getExternalStorageDirectory().getPath());
		invalidate();
	}

	/** Plays the file chosen in the browser from where it stopped last time. */
	private void playFile(HighlightBox row) {
		if (row == null)
			return;
		String path = files.getCurrentPath() + ((TextItem) row).text;
		DecoderCache.Entry kept = DecoderCache.get(path);
		hideAllPanels(false);
		// A file is not a channel: playing is cleared so that seek steps get no channel.
		playing = null;
		// Playback resumes at the position cached for this path, or at 0 when there is none.
		player.playUrl(path, path, 0, kept != null ? (int) kept.position : 0);
		infoBar.setSource(path, null);
		infoBar.showWithMode(3, 0);
	}

	/** Asks whether to leave the app; Yes finishes it. */
	public void showExitDialog(boolean unused) {
		prompt = new YesNoPrompt(this, 0.35f, 0.35f, 0.3f, unitSize + 2 * unitHeight + 0.02f,
				getContext().getString(R.string.text_exit), null, 1, 0);
		invalidate();
	}

	private void answerPrompt() {
		int answer = prompt.getAnswer();
		prompt = null;
		if (answer == 1)
			((Activity) getContext()).finish();
	}

	/** The video options: a choice of audio track, subtitles and aspect from the player's lists. */
	public void showTrackPanel() {
		final ArrayList<String> audio = player.getAudioTrackNames() != null ? player.getAudioTrackNames() : new ArrayList<String>();
		final ArrayList<String> subtitles = player.getTextTrackNames() != null ? player.getTextTrackNames() : new ArrayList<String>();
		final ArrayList<String> choices = new ArrayList<>();
		for (String name : audio)
			choices.add(getContext().getString(R.string.text_audio) + ": " + name);
		choices.add(getContext().getString(R.string.text_subtitles) + ": " + getContext().getString(R.string.text_off));
		for (String name : subtitles)
			choices.add(getContext().getString(R.string.text_subtitles) + ": " + name);
		for (String ratio : PlayerController.aspectRatios)
			choices.add(getContext().getString(R.string.text_aspect) + ": " + ratio);
		new android.app.AlertDialog.Builder(getContext()).setItems(choices.toArray(new String[0]), (dialog, which) -> {
			// The choices run: audio tracks, one "off" entry, subtitle tracks, then aspect ratios.
			// With 2 audio and 3 subtitle tracks, 0 and 1 are audio, 2 is off (track -1), 3 to 5
			// are subtitles 0 to 2, and 6 is aspect 0.
			if (which < audio.size())
				player.setAudioTrack(which);
			else if (which <= audio.size() + subtitles.size())
				player.setSubtitleTrack(which - audio.size() - 1);
			else
				player.setAspectAndZoom(which - audio.size() - subtitles.size() - 1, player.getZoomMode());
		}).show();
	}

	public void playChannel(ChannelProgram channel) {
		hideAllPanels(false);
		playing = channel;
		player.playChannel(channel);
		infoBar.setEvent(channel);
		infoBar.showWithMode(3, 0);
		invalidate();
	}

	// Player events, on the main thread.
	@Override
	public void onPlayerEvent(int code, Object arg) {
		// Events 1 and 2 keep playing in step with the player's own current channel.
		if (code == 1 || code == 2)
			playing = player.getCurrentChannel();
		if (code == 9 || code == 1) {
			// Cues without text are skipped; the rest are joined one per line.
			StringBuilder text = new StringBuilder();
			if (code == 9)
				for (Cue cue : (List<Cue>) arg)
					if (cue.text != null)
						text.append(text.length() > 0 ? "\n" : "").append(cue.text);
			// On event 1 the text stays empty, which clears the last stream's subtitles.
			subtitles.setText(text.toString(), Theme.windowTitle);
		}
		if (code == 10)
			showNamedMessage(playing != null ? playing.signature : "",
					String.valueOf(arg), 0, 5000);
		invalidate();
	}

	// Loader callbacks, on the main thread.

	public void setSplashStart(boolean show) {
		// Passing false drops the splash at once.
		splash = show ? new ProgressBar(0.3f, 0.3f, 0.4f, 0.4f, true) : null;
		if (splash != null) {
			splash.setBitmap(Theme.decodeThemeBitmap("splash.png"));
			splash.setDurations(250, 1000, 500);
			splash.start();
		}
		invalidate();
	}

	// The splash ends after its current hold; its bar then stays docked for later progress.
	public void hideProgress() {
		if (splash != null)
			splash.enableLoop();
		invalidate();
	}

	// Loading progress; once loading is over (not visible) the splash ends after its hold.
	public void setLoadingProgress(float progress, boolean visible) {
		if (splash != null) {
			splash.setProgress(progress);
			splash.setForced(visible);
			if (!visible)
				splash.enableLoop();
		}
		invalidate();
	}

	public void updateChannels(ArrayList<ChannelProgram> channels, ArrayList<Playlist> playlists,
			boolean verbose, boolean onlyChannels) {
		this.channels = channels;
		infoBar.findEvent(channels);
		// An open list goes on with the same channels of the new load.
		for (int i = 0; listed != null && channels != null && i < listed.size(); i++) {
			// Entries not found in the new load keep their old object.
			int at = indexOf(channels, listed.get(i));
			if (at >= 0)
				listed.set(i, channels.get(at));
		}
		// The reminders kept, timed anew on this load's programmes in place of the last load's.
		reminders.removeCallbacksAndMessages(null);
		if (channels != null && ReminderStore.isEnabled())
			for (ChannelProgram channel : channels)
				if (channel.schedule != null)
					for (EpgEvent event : channel.schedule.events)
						if (ReminderStore.isScheduled(event, channel))
							remindAt(event, channel);
		// A null playlists argument keeps the previous ones.
		if (playlists != null)
			this.playlists = playlists;
		invalidate();
	}

	public void setChannelsVOD(ArrayList<ChannelProgram> channels) {
		vodChannels = channels;
		invalidate();
	}

	public void showNamedMessage(String title, String message, int icon, int millis) {
		messageTitle.setText(title, Theme.windowTitle);
		messageText.setText(message, Theme.windowItem);
		messageUntil = System.currentTimeMillis() + millis;
		invalidate();
	}

	public void requestUpdate(boolean update, boolean reload) {
		if (update && updateThread != null)
			updateThread.requestUpdate(true, true, reload, false);
	}

	/** The Activity's menu: the settings and the update. */
	public void showMainMenu() {
		hidePanels();
		((Activity) getContext()).openOptionsMenu();
	}

	/** Opens the settings screen over the picture. */
	public void showSettings(boolean unusedA, boolean unusedB) {
		hidePanels();
		settingsVisible = true;
		((Activity) getContext()).getFragmentManager().beginTransaction()
				.add(android.R.id.content, new SettingsFragment()).addToBackStack(null).commit();
	}

	public boolean isSettingsVisible() {
		return settingsVisible;
	}

	public boolean hasBoolSelection(ArrayList<Boolean> selection) {
		return selection != null && selection.contains(Boolean.TRUE);
	}

	// A new load: the preview waiting for the list to rest goes.
	public void stopPreview() {
		removeCallbacks(preview);
		invalidate();
	}

	public void refreshChannelPanel() {
		invalidate();
	}

	/** The settings screen closed: imports the playlist and EPG entries given there and updates. */
	public void onSettingsClosed() {
		// This runs once per opening, since the flag is cleared here, and never while the playlist
		// database is null.
		if (!settingsVisible || UpdateThread.playlistDb == null)
			return;
		settingsVisible = false;
		MainActivity.instance.applyRemoteSetting();
		UpdateThread.playlistDb.migrateLegacyPlaylists();
		UpdateThread.epgDb.prepare();
		requestUpdate(true, true);
	}

	// The largest finger movement in pixels that still counts as a tap.
	public static float getDragThreshold() {
		return dragThreshold;
	}
}
