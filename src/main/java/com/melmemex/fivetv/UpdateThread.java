/*
 * Runs one background thread that opens the playlist and EPG databases, then loops every 500 ms to
 * carry out whatever channel, EPG and logo work has been requested. Other threads request work
 * through requestUpdate, requestRefresh and setPendingChannels, which set pending flags under the
 * instance lock. Each pass of run copies those flags, downloads and parses playlists and XMLTV
 * sources, assigns programs and logos, saves the channels and then clears the flags. Every result
 * reaches the OverlayView listener or MainActivity through Runnables posted to the main looper.
 * dispose sets a static flag, which the loop checks at the start of each pass to close the
 * databases and end the thread.
 */
package com.melmemex.fivetv;

import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import br.com.alfadev.alfatv.R;

import com.melmemex.fivetv.channel.ChannelChecker;
import com.melmemex.fivetv.channel.ChannelProcessor;
import com.melmemex.fivetv.channel.ChannelProgram;
import com.melmemex.fivetv.channel.ChannelUtils;
import com.melmemex.fivetv.channel.Playlist;
import com.melmemex.fivetv.channel.PlaylistLoader;
import com.melmemex.fivetv.database.EpgDatabase;
import com.melmemex.fivetv.database.PlaylistDatabase;
import com.melmemex.fivetv.epg.ChannelRepository;
import com.melmemex.fivetv.epg.EpgChecker;
import com.melmemex.fivetv.epg.EpgDownloader;
import com.melmemex.fivetv.epg.EpgSource;
import com.melmemex.fivetv.epg.EpgXmltvParser;
import com.melmemex.fivetv.logo.LogoDownloader;
import com.melmemex.fivetv.logo.LogoUtils;
import com.melmemex.fivetv.overlay.Snowfall;
import com.melmemex.fivetv.util.ProgressReporter;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

// Maintains background loading of channels (from playlists) and EPG (xmltv)
public class UpdateThread extends Thread {
	private static final String TAG = "a";

	/**
	 * Receives every UI update; the constructor dereferences it at once, so it must not be null.
	 */
	private OverlayView listener = null;
	private boolean silentStart = false;

	/**
	 * Static so that other classes can reach the open databases; both are null before run opens
	 * them and after dispose closes them, and requestUpdate returns early in either case.
	 */
	public static PlaylistDatabase playlistDb = null;
	public static EpgDatabase epgDb = null;

	private ArrayList<Playlist> playlistSources = null;
	private Playlist defaultPlaylist = null;
	private ChannelRepository channelUpdater = null;


	private ArrayList<EpgSource> epgSources = null;
	private EpgSource defaultEpg = null;

	/**
	 * Stays null until the first pass sets it, so processChannel refuses work before then.
	 */
	private Boolean useCache = null;

	/**
	 * All pending flags start true, and so does busy, so hasPendingWork reports true until the
	 * first pass has finished.
	 */
	private boolean pendingPlaylist = true;
	private boolean pendingEpg = true;
	private boolean forceReload = false;
	private boolean pendingLoad = true;
	private boolean firstRun = true;
	private boolean notifyUser = false;
	private boolean verbose = true;
	private ArrayList<ChannelProgram> pendingChannels = null;
	/**
	 * Bit 1 means a request arrived while work was pending, bit 2 asks for verbose output and bit
	 * 4 asks for a reload; the loop replays it after the pass.
	 */
	private int reloadFlags = 0;

	private boolean busy = true;
	private boolean managementMode = false;

	/**
	 * Zero means no full update has run yet, which forces the six-hour refresh on the first idle
	 * check.
	 */
	private long lastFullUpdate = 0;
	private long lastCheck = 0;

	private ArrayList<ChannelProgram> loadedChannels = null;  // linear TV channels
	private ArrayList<ChannelProgram> extraChannels = null;  // VOD channels
	/**
	 * Static so that a new instance can wait in waitForReady until the previous thread has
	 * released the shared databases.
	 */
	private static boolean disposeRequested = false;
	private boolean disposed = false;
	private boolean deleteDatabases = false;

	public UpdateThread(OverlayView listener, boolean silentStart) {
		super();
		this.listener = listener;
		this.silentStart = silentStart;
		listener.setSplashStart(true);
	}

	/**
	 * Runs on the main thread through a Handler, because the listener is a view; the list passed
	 * is the same object the loop holds, not a copy.
	 */
	private void postToView(final ArrayList<ChannelProgram> channels, final ArrayList<Playlist> playlists, final boolean showVerbose, final boolean onlyChannels) {
		Handler h = new Handler(Looper.getMainLooper());
		Runnable r;
		r = new Runnable() {
			@Override
			public void run() {
				listener.updateChannels(channels, playlists, showVerbose, onlyChannels);
			}
		};
		h.post(r);
	}

	/**
	 * Decides per channel whether a stored logo, the player's logo or the supposed URL from
	 * LogoUtils is shown. For example, with supposed set, a local file present and a player logo
	 * found, logoUrl becomes null, and when forTv is set the old file name moves into channelLogo
	 * first. With no local file, no logoData and no supposed URL, logoUrl is cleared. Otherwise a
	 * non-empty supposed URL replaces logoUrl, saving the previous value into channelLogo when
	 * both forTv and the channel's logoForTv are set.
	 */
	private void applyLogos(boolean supposed, boolean forTv) {
		if (loadedChannels == null) return;
		String dir = ProgressReporter.getLogoDir();
		if (dir == null) return;
		for (ChannelProgram channel : loadedChannels) {
			String url = LogoUtils.getLogoUrl(channel.signature);
			String logo = channel.logoUrl;
			boolean playerLogo = false;
			if (logo != null) {
				// Relative logo names are resolved against the logo directory, so a missing
				// directory already returned above.
				boolean hasLocalLogo = new File(dir, channel.logoUrl).isFile();
				if (supposed && !TextUtils.isEmpty(LogoUtils.getPlayerLogo(channel.signature))) {
					playerLogo = true;
				}
				if (hasLocalLogo || channel.logoData != null) {
					channel.logoForTv = forTv;
					if (playerLogo) {
						if (forTv) { // Keep the current logo as channel logo
							channel.channelLogo = channel.logoUrl;
						}
						channel.logoUrl = null;
					}
				} else {
					if (supposed && TextUtils.isEmpty(url)) { // No local logo and no supposed one
						channel.logoUrl = null;
					}
				}
			}
			// Use the supposed logo
			if (!playerLogo && !TextUtils.isEmpty(url)) {
				if (forTv && channel.logoForTv) {
					channel.channelLogo = channel.logoUrl;
				}
				channel.logoUrl = url;
			}
		}
	}

	private void postVodChannels(final ArrayList<ChannelProgram> channels) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				listener.setChannelsVOD(channels);
			}
		});
	}

	/**
	 * disposeRequested is static, so a previous instance may still be shutting down. This waits
	 * for it to clear, however long the previous instance's last pass takes, before opening the
	 * databases again: until then the shared databases and the flag are still the previous one's.
	 */
	private void waitForReady() {
		while (true) {
			synchronized (this) {
				if (!disposeRequested)
					break;
			}
			try {
				sleep(100);
			} catch (InterruptedException e) {
				Log.e(TAG, e.getMessage());
			}
		}
	}

	private void resetPending() {
		pendingPlaylist = false;
		pendingEpg = false;
		forceReload = false;
		pendingLoad = false;
		notifyUser = false;
		verbose = false;
		pendingChannels = null;
	}

	private void postReady() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				listener.hideProgress();
			}
		});
	}

	// Check the logos dir, the plugins dir and the source paths to show a hint on main menu
	private void updateMainMenu() {
		// The logos directory takes priority: once show is 2, the plugin directory and source
		// paths are not checked.
		int show = 0; // 0: nothing to show, 1: plugins dir or a source path, 2: logos dir
		if (ProgressReporter.isMissing(MainActivity.prefs.getString("pref_key_logos_dir", null)))
			show = 2;
		if (show == 0 && ProgressReporter.isMissing(MainActivity.prefs.getString("pref_key_plugins_dir", null)))
			show = 1;
		if (show == 0) {
			// Stops at the first missing playlist path, since one hint covers every missing
			// source.
			for (Playlist p : playlistSources) {
				if (ProgressReporter.isMissing(p.url)) {
					show = 1;
					break;
				}
			}
		}
		if (show == 0) {
			for (EpgSource e : epgSources) {
				if (ProgressReporter.isMissing(e.path)) {
					show = 1;
					break;
				}
			}
		}
		if (show > 0) {
			final int a = show;
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					if (a == 2) {
						MainActivity.instance.showLogosDirHint();
					} else {
						MainActivity.instance.showPluginsDirHint();
					}
				}
			});
		}
	}

	// Get program data for a copy of the channel
	public ChannelProgram processChannel(ChannelProgram program) {
		// Returns null while a pass is running or before the first pass has created the repository
		// and set useCache. Programs are assigned to a one-element list holding a copy, so the
		// caller's channel and the loaded list stay unchanged.
		synchronized (this) {
			if (busy || channelUpdater == null || useCache == null) return null;
			ArrayList<ChannelProgram> channels = new ArrayList<ChannelProgram>(1);
			channels.add(new ChannelProgram(program));
			channelUpdater.assignPrograms(channels, useCache, false, true);
			return channels.get(0);
		}
	}

	public void postProgress(final float progress, final boolean visible) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				listener.setLoadingProgress(progress, visible);
			}
		});
	}

	public void postMessage(final String title, final String message, final int icon, final int delay) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				listener.showNamedMessage(title, message, icon, delay);
			}
		});
	}

	/**
	 * Clears every other request, so the next pass only downloads supposed logos for these
	 * channels; verbose is left as it was. A null list changes nothing.
	 */
	public synchronized void setPendingChannels(ArrayList<ChannelProgram> chans) {
		if (chans == null) return;
		pendingPlaylist = false;
		pendingEpg = false;
		forceReload = false;
		pendingLoad = false;
		notifyUser = false;
		pendingChannels = chans;
	}

	/**
	 * Only sets flags; the thread finishes its current pass and does the teardown at the start of
	 * the next one.
	 */
	public void dispose(boolean deleteData) {
		synchronized (this) {
			disposeRequested = true;
			deleteDatabases = deleteData;
		}
	}

	public void setLoading(boolean update, boolean reload) {
		listener.requestUpdate(update, reload);
	}

	// While work is pending, the request is kept in reloadFlags and repeated afterwards
	public void requestUpdate(boolean notify, boolean showVerbose, boolean reload, boolean force) {
		// Does nothing until run has opened both databases.
		synchronized (this) {
			if (playlistDb == null || epgDb == null) return;
			// Requests arriving while a pass is pending are not lost: they are folded into
			// reloadFlags and replayed once the pass ends. For example, showVerbose true and
			// reload false give 1 | 2 = 3, replayed as requestUpdate(true, true, false, false).
			if (force || !hasPendingWork()) {
				if (EpgScheduler.isEnabled()) {
					// The default playlist and EPG source are taken from the database or created
					// once, then kept for the thread's lifetime.
					if (defaultPlaylist == null) {
						ArrayList<Playlist> sources = playlistDb.getPlaylists(2);
						if (sources.size() > 0)
							defaultPlaylist = sources.get(0);
						else {
							defaultPlaylist = new Playlist();
							defaultPlaylist.numPref = -1;
							defaultPlaylist.id = playlistDb.addPlaylist(defaultPlaylist);
						}
						// The default playlist always uses the key suffix 0, so a playlist with
						// numPref 3 gets "playlist3" below while the default gets "playlist0".
						defaultPlaylist.fileKey = "playlist" + 0;
						defaultPlaylist.encoding = "UTF8";
					}
					if (defaultEpg == null) {
						ArrayList<EpgSource> sources = epgDb.getSources(4);
						if (sources.size() > 0)
							defaultEpg = sources.get(0);
						else {
							defaultEpg = new EpgSource();
							defaultEpg.code = "0";
							defaultEpg.index = -1;
							defaultEpg.kind = 2;
							defaultEpg.id = epgDb.insert(defaultEpg);
						}
						defaultEpg.name = "epg" + 0;
					}
				}
				playlistSources = playlistDb.getPlaylists(1);
				for (Playlist p : playlistSources) {
					p.fileKey = "playlist" + p.numPref;
					p.encoding = "UTF8";
				}
				forceReload = reload;
				// The list is rebuilt on every request, and each source is compared with the
				// previous list by id to mark the ones whose path or type changed.
				ArrayList<EpgSource> newSources = epgDb.getSources(2);
				for (EpgSource e : newSources) {
					if (e.index > 0) {
						e.name = "epg" + e.index;
						// Find same epg source in previous sources
						if (epgSources != null && !forceReload) {
							boolean found = false;
							for (EpgSource c : epgSources) {
								if (e.id == c.id) {
									if ((e.path == null && c.path != null) || e.path != null && !e.path.equals(c.path) || e.type != c.type)
										// If its source path or type was changed
										e.changed = true;
									found = true;
									break;
								}
							}
							if (!found)
								e.changed = true;
						}
					} else
						e.name = "epg" + (e.code != null ? e.code.toLowerCase() : "p0");
				}
				epgSources = newSources;
				pendingPlaylist = true;
				pendingEpg = true;
				pendingLoad = true;
				notifyUser = notify;
				verbose = showVerbose;
				pendingChannels = null;
			} else
				reloadFlags = 1 | (showVerbose ? 2 : 0) | (reload ? 4 : 0);
		}
	}

	/**
	 * True while a pass runs, while any pending flag is set, or while pending channels wait for
	 * logos.
	 */
	public boolean hasPendingWork() {
		synchronized (this) {
			return busy || pendingPlaylist || pendingEpg || pendingLoad ||
					(pendingChannels != null && pendingChannels.size() > 0);
		}
	}

	/**
	 * The check runs on the main thread, and no refresh is requested while settings are open.
	 */
	public void reloadChannels(final boolean force) {
		Handler h = new Handler(Looper.getMainLooper());
		Runnable r;
		r = new Runnable() {
			@Override
			public void run() {
				if (!listener.isSettingsVisible())
					requestRefresh(force);
			}
		};
		h.post(r);
	}

	public synchronized boolean isRunning() {
		return !disposeRequested && !disposed;
	}

	/**
	 * A refresh is only offered between passes.
	 */
	public boolean canRefresh(ArrayList<Boolean> testLocks) {
		synchronized (this) {
			return !busy && listener.hasBoolSelection(testLocks);
		}
	}

	public void postUpdateMenu() {
		Handler h = new Handler(Looper.getMainLooper());
		Runnable r;
		r = new Runnable() {
			@Override
			public void run() {
				if (MainActivity.instance != null) {
					MainActivity.instance.updateMenu();
					MainActivity.instance.updateComboBoxes();
				}
			}
		};
		h.post(r);
	}

	/**
	 * Unlike requestUpdate, this does not reload the sources from the databases, and it always
	 * notifies the user.
	 */
	public void requestRefresh(boolean force) {
		synchronized (this) {
			pendingPlaylist = true;
			pendingEpg = true;
			forceReload = force;
			pendingLoad = true;
			notifyUser = true;
			pendingChannels = null;
		}
	}

	public void postRefresh() {
		Handler h = new Handler(Looper.getMainLooper());
		Runnable r;
		r = new Runnable() {
			@Override
			public void run() {
				listener.stopPreview();
			}
		};
		h.post(r);
	}

	/**
	 * Posts refreshChannelPanel to the main thread.
	 */
	public void postHideProgress() {
		Handler h = new Handler(Looper.getMainLooper());
		Runnable r;
		r = new Runnable() {
			@Override
			public void run() {
				listener.refreshChannelPanel();
			}
		};
		h.post(r);
	}

	/**
	 * Called from the dispose teardown to post onSettingsClosed to the main thread.
	 */
	public void postShowError() {
		Handler h = new Handler(Looper.getMainLooper());
		Runnable r;
		r = new Runnable() {
			@Override
			public void run() { listener.onSettingsClosed(); }
		};
		h.post(r);
	}

	/**
	 * Leaves only pendingLoad set, so the next pass reloads the stored playlist files without
	 * checking for downloads or EPG updates.
	 */
	public void clearPendingExceptEpg() {
		synchronized (this) {
			pendingPlaylist = false;
			pendingEpg = false;
			forceReload = false;
			pendingLoad = true;
			notifyUser = false;
			pendingChannels = null;
		}
	}

	@Override
	public void run() {
		// Async start
		waitForReady();

		// Opened only after waitForReady, so a previous instance has closed its databases before
		// these are created.
		UpdateThread.playlistDb = new PlaylistDatabase(MainActivity.appContext);
		UpdateThread.playlistDb.open();
		UpdateThread.playlistDb.migrateLegacyPlaylists();
		UpdateThread.epgDb = new EpgDatabase(MainActivity.appContext);
		UpdateThread.epgDb.open();
		UpdateThread.epgDb.prepare();

		ChannelChecker channelLoader = new ChannelChecker(this);
		PlaylistLoader playlistLoader = new PlaylistLoader();
		EpgChecker epgLoader = new EpgChecker(this);
		channelUpdater = new ChannelRepository(this);
		EpgXmltvParser epgScanner = new EpgXmltvParser(this);
		LogoDownloader logoLoader = new LogoDownloader(this);
		EpgScheduler scheduler = new EpgScheduler(this);

		if (!silentStart)
			ProgressReporter.showProgress(MainActivity.appContext, 30);
		postUpdateMenu();

		// Hide progress if Snow is shown
		if (Snowfall.isHolidaySeason())
			postReady();

		// Update check once per calendar day
		if (!silentStart) {
			String startupDate = new SimpleDateFormat("dd.MM.yyyy", Locale.US).format(System.currentTimeMillis());
			if (startupDate != null && !startupDate.equals(MainActivity.prefs.getString("pref_key_last_startup_day", null))) {
				UpdateChecker.check();
				SharedPreferences.Editor editor = MainActivity.prefs.edit();
				editor.putString("pref_key_last_startup_day", startupDate);
				editor.apply();
			}
		}

		// Forced because busy starts true, which would otherwise route this first request into
		// reloadFlags.
		requestUpdate(false, true, false, true);

		// Async loading
		while (true) {
			boolean pendPlaylist, pendEpg, pendForce, pendLoad, pendNotify, pendVerbose;
			boolean manual;
			ArrayList<ChannelProgram> pendChannels;
			// The pending flags are copied under the lock so that requests made during the pass
			// apply to the next pass instead of changing this one halfway.
			synchronized (this) {
				// Cleared at the start of every pass, so only requests made during this pass are
				// replayed at its end.
				reloadFlags = 0;
				// Teardown: the static databases are closed and set to null, so requestUpdate
				// stops working. Clearing the static flag lets a waiting instance continue, and
				// disposed makes isRunning return false.
				if (disposeRequested) {
					playlistDb.close();
					playlistDb = null;
					epgDb.close();
					epgDb = null;
					if (deleteDatabases) {
						MainActivity.appContext.deleteDatabase("playlist.db");
						MainActivity.appContext.deleteDatabase("epg.db");
					}

					if (logoLoader != null)
						logoLoader.stop();
					postShowError();
					Log.i(TAG, "Thread disposed");

					disposeRequested = false;
					disposed = true;
					return;
				}
				manual = MainActivity.prefs.getBoolean("pref_key_channels_management_mode", false);
				// Once a manual-mode pass has run, every request is discarded while the preference
				// stays on; turning it off ends this.
				if (!manual)
					managementMode = false;
				else if (managementMode)
					resetPending();
				pendPlaylist = pendingPlaylist;
				pendEpg = pendingEpg;
				pendForce = forceReload;
				pendLoad = pendingLoad;
				pendNotify = notifyUser;
				pendVerbose = verbose;
				pendChannels = pendingChannels;
				// Also true when only pendingChannels is set, which is what makes the progress and
				// main-menu steps run for a logo-only pass.
				busy = pendPlaylist || pendEpg || pendLoad || (pendChannels != null && pendChannels.size() > 0);
			}
			if (!pendPlaylist && !pendEpg) {
				// Refresh when the last full update is over 6 hours old, checked at most once a minute
				if (!busy && System.currentTimeMillis() - lastCheck > 60000) {
					lastCheck = System.currentTimeMillis();
					// Six hours is 21,600,000 ms. The continue skips this pass and the sleep, and
					// the refresh arrives from the main thread on a later pass.
					if (lastFullUpdate == 0 || System.currentTimeMillis() - lastFullUpdate > 6 * 3600 * 1000) {
						if (ProgressReporter.isUpdateAllowed(MainActivity.appContext))
							reloadChannels(false);
						continue;
					}
				}
			} else {
				// Any pass with playlist or EPG work counts as a full update and restarts the
				// six-hour timer.
				lastFullUpdate = System.currentTimeMillis();
				lastCheck = System.currentTimeMillis();
			}

			if (pendNotify)
				postMessage(MainActivity.appContext.getString(R.string.text_update),
						MainActivity.appContext.getString(R.string.text_playlist_update_started), 6, 5000);

			// First run: show the stored channels at once
			if (busy && firstRun) {
				int loaded;
				if (EpgScheduler.isEnabled() && scheduler.usesCache(defaultPlaylist)) {
					loadedChannels = playlistDb.getChannels(true, false, this);
					if (loadedChannels == null)
						loaded = 0;
					else {
						ChannelUtils.normalize(loadedChannels, false, false);
						channelUpdater.assignPrograms(loadedChannels, true, true, false);
						postToView(loadedChannels, null, verbose, false);
						loaded = 1;
					}
				} else {
					loadedChannels = playlistDb.getChannels(false, false, this);
					loaded = loadedChannels != null ? 1 : 0;
					if (loaded != 0) {
						ChannelUtils.normalize(loadedChannels, false, false);
						channelUpdater.assignPrograms(loadedChannels, false, true, false);
						postToView(loadedChannels, playlistSources, verbose, false);
					}
					extraChannels = playlistDb.getChannels(false, true, this);
					if (extraChannels != null) {
						ChannelUtils.normalize(extraChannels, false, false);
						postVodChannels(extraChannels);
						loaded = 1;
					}
				}
				// firstRun stays set when nothing was stored, and is cleared after the load
				// section instead.
				if (loaded != 0) {
					firstRun = false;
					postRefresh();
				}
				// The stored lists were only for display; the load section builds fresh ones.
				loadedChannels = null;
				extraChannels = null;
				// A silent start only shows stored channels, with no download or EPG work in this
				// pass.
				if (silentStart) {
					pendPlaylist = false;
					pendLoad = false;
					pendEpg = false;
				}
			}

			scheduler.configure(pendPlaylist, defaultPlaylist != null ? defaultPlaylist.getConfig(true) : null,
					defaultEpg != null ? defaultEpg.getConfig() : null);
			// In cache mode the scheduler fetches the playlist, so the per-source checks below are
			// skipped.
			useCache = EpgScheduler.isEnabled() && scheduler.usesCache(defaultPlaylist);
			boolean channelsUpdated;
			if (useCache) {
				channelsUpdated = scheduler.downloadPlaylist();
				pendPlaylist = false;
			} else
				channelsUpdated = false;
			if (pendPlaylist) {  // channels
				for (Playlist p : playlistSources) {
					p.updated = false;
					// p.updated records which sources changed in this pass; sources without a URL
					// are never checked.
					if (p.url != null && channelLoader.update(p)) {
						p.updated = true;
						channelsUpdated = true;
					}
				}
			}
			// These modes apply only in a pass that has work; onlyChannels skips program
			// assignment and saving.
			boolean epgAssignMode = busy && MainActivity.prefs.getBoolean("pref_key_epgs_assign_mode", false);
			boolean logosAssignMode = busy && MainActivity.prefs.getBoolean("pref_key_logos_assign_mode", false);
			boolean groupsManagementMode = busy && MainActivity.prefs.getBoolean("pref_key_groups_management_mode", false);
			boolean manualMode = busy && manual;
			if (manualMode) managementMode = true;
			boolean onlyChannels = epgAssignMode || logosAssignMode || groupsManagementMode || manualMode;
			int loadedChannelsCount;
			int addedChannelsCount;
			int programsCount;
			boolean epgLoaded;
			boolean saveChannels;
			int added;
			if (pendLoad) {
				loadedChannels = new ArrayList<ChannelProgram>();
				extraChannels = null;
				playlistLoader.reset();
				int downloadLogos;
				if (useCache) {
					// A load result of 0 counts as success and sets added.
					if (playlistLoader.load(defaultPlaylist, loadedChannels, true, this) == 0)
						added = 1;
					else
						added = 0;
					downloadLogos = 0;
				} else {
					added = 0;
					downloadLogos = 0;
					for (Playlist p : playlistSources) {
						// VOD sources go to a separate list, created on the first VOD source met.
						if (p.vod && extraChannels == null)
							extraChannels = new ArrayList<ChannelProgram>();
						if (playlistLoader.load(p, p.vod ? extraChannels : loadedChannels, false, this) == 0) {
							// Format 2 non-VOD sources also turn on logo downloading.
							if (p.format == 2 && !p.vod)
								added = downloadLogos = 1;
							else
								added = 1;
						}
					}
				}
				if (added != 0) {
					ChannelUtils.normalize(loadedChannels, groupsManagementMode, true);
					// The processed list replaces loadedChannels, so counts and later steps use
					// the processed result.
					loadedChannels = ChannelProcessor.process(loadedChannels, manualMode, this);
					loadedChannelsCount = loadedChannels.size();
					if (extraChannels != null) {
						addedChannelsCount = extraChannels.size();
						ChannelUtils.normalize(extraChannels, false, false);
					} else
						addedChannelsCount = 0;
					Log.i(TAG, "Loaded " + loadedChannelsCount + (addedChannelsCount > 0 ? ("/" + addedChannelsCount): "") + " channels");
					// Add the epg sources named by the playlist, if there are none yet
					if (!useCache) {
						ArrayList<String> epgUrls = playlistLoader.getEpgUrls();
						// Sources named by the playlist are inserted only when the database has
						// none. For example, two URLs become sources 1 and 2, with type 2 when the
						// URL ends in ".zip" and type 1 otherwise; reloadFlags then replays a
						// request so they are loaded.
						if (epgUrls != null && epgDb.getSources(2).size() == 0) {
							int index = 1;
							for (String url : epgUrls) {
								EpgSource e = new EpgSource();
								e.index = index;
								e.code = Integer.toString(index);
								e.path = url;
								if (url.toLowerCase().endsWith(".zip"))
									e.type = 2;
								else
									e.type = 1;
								epgDb.insert(e);
								if (reloadFlags == 0)
									reloadFlags = 1;
								index++;
							}
						}
					}
					if (loadedChannelsCount > 0) {
						if (scheduler.isCacheEnabled())
							scheduler.saveGroups(loadedChannels);
						boolean logoSupposed = MainActivity.prefs.getBoolean("pref_key_download_supposed_logos", true);
						applyLogos(logoSupposed, logosAssignMode);

						if (downloadLogos != 0 || logoSupposed)
							logoLoader.download(loadedChannels, logoSupposed, logosAssignMode);
						if (!onlyChannels) {
							// programsCount stays -1 whenever no programs were assigned, and the
							// notification then shows no program count.
							programsCount = channelUpdater.assignPrograms(loadedChannels, useCache, false, false);
							epgLoaded = programsCount > 0;
						} else {
							epgLoaded = false;
							programsCount = -1;
						}
					} else {
						epgLoaded = false;
						programsCount = -1;
					}
				} else {
					loadedChannelsCount = 0;
					epgLoaded = false;
					addedChannelsCount = 0;
					programsCount = -1;
				}
				// In cache mode no playlist list is sent to the view.
				if (!epgAssignMode)  // Otherwise, posted after the epg is assigned
					postToView(loadedChannels, useCache ? null : playlistSources, pendVerbose, onlyChannels);
				postVodChannels(extraChannels);
				saveChannels = !onlyChannels;
			} else {
				loadedChannelsCount = 0;
				saveChannels = false;
				epgLoaded = false;
				addedChannelsCount = 0;
				programsCount = -1;
				added = 0;
			}
			// Covers a first pass where nothing was stored, so the preview is stopped once either
			// way.
			if (firstRun) {
				firstRun = false;
				postRefresh();
			}
			boolean epgUpdated;
			if (pendEpg) {
				if (useCache) {
					if (scheduler.hasEpgUpdate()) {
						epgScanner.importXmltv(defaultEpg);
						epgUpdated = true;
					} else
						epgUpdated = false;
				} else {
					epgUpdated = false;
					for (EpgSource epg : epgSources) {
						// Type 2 sources are fetched through EpgDownloader; all others are
						// imported as XMLTV directly.
						if (epg.path != null && epgLoader.update(epg, pendForce)) {
							if (epg.type == 2)
								EpgDownloader.download(epg, this);
							else
								epgScanner.importXmltv(epg);
							epgUpdated = true;
						}
					}
				}
				// Programs are assigned to copies of the channels, and the copies are shown and
				// saved. Clearing saveChannels stops the channels from being saved a second time
				// below.
				if (loadedChannelsCount > 0 && epgUpdated && !onlyChannels) {
					ArrayList<ChannelProgram> channelsEpg = new ArrayList<ChannelProgram>();
					for (ChannelProgram channel : loadedChannels)
						channelsEpg.add(new ChannelProgram(channel));
					programsCount = channelUpdater.assignPrograms(channelsEpg, useCache, false, false);
					epgLoaded = programsCount > 0;
					if (programsCount > 0) {
						postToView(channelsEpg, useCache ? null : playlistSources, false, false);
						playlistDb.saveChannels(channelsEpg, extraChannels);
						saveChannels = false;
					}
				}
			} else
				epgUpdated = false;
			if (saveChannels)
				playlistDb.saveChannels(loadedChannels, extraChannels);
			// EPG assign mode posts its list here, after assignEpgs, instead of in the load
			// section.
			if (pendLoad && epgAssignMode) {
				programsCount = channelUpdater.assignEpgs(loadedChannels, useCache);
				epgLoaded = programsCount > 0;
				postToView(loadedChannels, useCache ? null : playlistSources, false, true);
			}

			// Download supposed logos for the pending channels
			if (pendChannels != null && (pendChannels.size() > 0 &&
					MainActivity.prefs.getBoolean("pref_key_download_supposed_logos", true))) {
				logoLoader.downloadSupposed(pendChannels, logosAssignMode);
			}
			// Notification
			if (pendNotify) {
				// Builds one line from the playlist and EPG results. For example, a downloaded
				// playlist with 120 linear and 15 VOD channels plus an EPG update with 3000
				// programs gives the downloaded text, " (120/15)", a comma, then the EPG text and
				// " (3000)". When nothing changed, a shorter message is shown for 5000 ms instead
				// of 10000.
				String s = null;
				if (channelsUpdated) {
					s = MainActivity.appContext.getString(R.string.text_playlist_downloaded) +
							(added != 0 ? " (" + loadedChannelsCount +
							(addedChannelsCount > 0 ? ("/" + addedChannelsCount): "")
							+ ")" : "");
				} else if (added != 0) {
					s = MainActivity.appContext.getString(R.string.text_playlist_loaded) + " (" + loadedChannelsCount +
							(addedChannelsCount > 0 ? ("/" + addedChannelsCount): "")
							+ ")";
				}
				if (s == null) {
					s = "";
				}
				if (epgUpdated) {
					s += (s.length() > 0 ? ", " : "") + MainActivity.appContext.getString(R.string.text_epg_downloaded) +
							(epgLoaded ? " (" + programsCount + ")" : "");
				} else if (epgLoaded) {
					s += (s.length() > 0 ? ", " : "") + MainActivity.appContext.getString(R.string.text_epg_loaded) +
							" (" + programsCount + ")";
				}
				if (s != null && s.length() > 0)
					postMessage(MainActivity.appContext.getString(R.string.text_update), s, 6, 10000);
				else
					postMessage(MainActivity.appContext.getString(R.string.text_update),
							MainActivity.appContext.getString(R.string.text_nothing_updated),
							6, 5000);
			}
			// The progress bar is hidden and the menu hints are checked only after a pass that did
			// work.
			if (busy) {
				postProgress(0, false);
				updateMainMenu();
			}
			synchronized (this) {
				resetPending();
				// Reset within synchronized, so that requestUpdate sees a consistent state
				busy = false;
			}
			// Read after busy is cleared, and the replay is posted to the main thread. Replayed
			// requests always notify the user and are never forced.
			final int replayFlags = reloadFlags;
			if (replayFlags > 0) {
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						requestUpdate(true, (replayFlags & 2) != 0, (replayFlags & 4) != 0, false);
					}
				});

			}
			try {
				// Sets the polling rate: new requests are picked up at most about 500 ms after
				// they are made.
				sleep(500);
			} catch (InterruptedException e) {
				Log.e(TAG, e.getMessage());
			}
		}
	}
}
