/*
 * Builds the screen once in onCreate: a root frame stacks a video frame holding a SurfaceView
 * under the OverlayView, and a PlayerController is wired to draw on that surface and report frames
 * to the overlay before the overlay starts. After that it mostly routes remote keys and menu
 * choices to the overlay or the player. It publishes the application context, the default
 * preferences and itself in statics that the other classes read. On destroy it stops the overlay
 * before releasing the player.
 */
package com.melmemex.fivetv;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import br.com.alfadev.alfatv.R;

import com.melmemex.fivetv.player.PlayerController;
import com.melmemex.fivetv.util.VideoFrameLayout;

/**
 * The app's start: a full-screen video surface with the overlay over it. Its statics are the
 * app-wide context and preferences that the other classes read.
 */
public class MainActivity extends Activity {
	/**
	 * Null until the first onCreate sets it, as are prefs and instance.
	 */
	public static Context appContext;
	public static SharedPreferences prefs;
	/**
	 * Cleared in onDestroy only while it still points at this activity, so an older activity's
	 * destruction leaves a newer one's value in place.
	 */
	public static MainActivity instance;
	public static boolean isFireTv = false;
	// The purchase flag: set only by a completed purchase.
	public static boolean fullVersionUnlocked = false;
	// The entries of the main menu.
	static final int MENU_SETTINGS = 1, MENU_UPDATE = 2, MENU_FILES = 3;

	public OverlayView overlay = null;
	public PlayerController player = null;
	private boolean inBackground = false;
	/**
	 * True once a held OK has opened the menu; the first press of the next OK resets it.
	 */
	private boolean okHeld = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		appContext = getApplicationContext();
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		instance = this;
		isFireTv = getPackageManager().hasSystemFeature("amazon.hardware.fire_tv");

		FrameLayout root = new FrameLayout(this);
		VideoFrameLayout video = new VideoFrameLayout(this);
		SurfaceView surface = new SurfaceView(this);
		video.addView(surface);
		root.addView(video);
		overlay = new OverlayView(this);
		// Added after the video frame, so it is drawn over the picture.
		root.addView(overlay);
		setContentView(root);
		// The player must be set on the overlay before overlay.start(), which builds the info bar
		// for that player and starts the loader.
		player = new PlayerController();
		player.setSurfaceView(surface);
		player.setFrameListener(overlay);
		overlay.player = player;
		overlay.start();
		InfaHelper.checkInitialLoginDialog(prefs, this);
		applyRemoteSetting();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Auto-repeats of a held key reach the overlay as its page or long-press flag.
		boolean repeat = event.getRepeatCount() > 0;
		switch (keyCode) {
		case KeyEvent.KEYCODE_DPAD_UP:
		case KeyEvent.KEYCODE_CHANNEL_UP:
			overlay.onUpKey(repeat, 0);
			return true;
		case KeyEvent.KEYCODE_DPAD_DOWN:
		case KeyEvent.KEYCODE_CHANNEL_DOWN:
			overlay.onDownKey(repeat, 0);
			return true;
		case KeyEvent.KEYCODE_DPAD_LEFT:
			overlay.onLeftKey(0, repeat);
			return true;
		case KeyEvent.KEYCODE_DPAD_RIGHT:
			overlay.onRightKey(0, repeat);
			return true;
		case KeyEvent.KEYCODE_DPAD_CENTER:
		case KeyEvent.KEYCODE_ENTER:
			// OK acts when it is let go; held, it is MENU (the channel list's context menu).
			if (event.getRepeatCount() == 0)
				okHeld = false;
			else if (!okHeld) {
				// Set before the menu opens, so the later repeats of the same hold do not open it
				// again.
				okHeld = true;
				openMenu();
			}
			return true;
		case KeyEvent.KEYCODE_MENU:
			openMenu();
			return true;
		case KeyEvent.KEYCODE_INFO:
			overlay.toggleDetails();
			return true;
		case KeyEvent.KEYCODE_GUIDE:
			overlay.showGuide();
			return true;
		case KeyEvent.KEYCODE_SEARCH:
			overlay.showSearch();
			return true;
		case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
			overlay.togglePlayPause();
			return true;
		case KeyEvent.KEYCODE_MUTE:
			overlay.toggleMute();
			return true;
		case KeyEvent.KEYCODE_MEDIA_STOP:
			player.stop();
			return true;
		case KeyEvent.KEYCODE_VOLUME_UP:
			player.increaseVolume();
			overlay.showVolume();
			return true;
		case KeyEvent.KEYCODE_VOLUME_DOWN:
			player.decreaseVolume();
			overlay.showVolume();
			return true;
		case KeyEvent.KEYCODE_BACK:
			// With no panel open, BACK falls through to the default Activity handling.
			if (overlay.hidePanels())
				return true;
			break;
		}
		return super.onKeyDown(keyCode, event);
	}

	/** Starts the remote-control server's service while the setting is on, and stops it once it is off. */
	void applyRemoteSetting() {
		if (prefs.getBoolean("pref_key_enable_perfect_remote", false))
			BootupReceiver.startStandbyService(this);
		else
			BootupReceiver.stopStandbyService(this);
	}

	/** Whether the channel list can preview the channel it rests on: there is a player to do it. */
	public static boolean isPreviewAvailable() {
		return instance != null && instance.player != null;
	}

	/** MENU, from the key or the on-screen remote. */
	public void openMenu() {
		overlay.showMenu();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, MENU_SETTINGS, 0, R.string.text_settings);
		menu.add(0, MENU_UPDATE, 0, R.string.text_update);
		menu.add(0, MENU_FILES, 0, R.string.osd_files_window_files);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Ids are those given in onCreateOptionsMenu; any other id is still reported as handled.
		if (item.getItemId() == MENU_SETTINGS)
			overlay.showSettings(false, false);
		else if (item.getItemId() == MENU_UPDATE)
			reloadEpg();
		else if (item.getItemId() == MENU_FILES)
			overlay.showFiles();
		return true;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// A plain OK acts here on release; after a hold opened the menu, okHeld is still true, so
		// the release goes to the default handling instead of selecting.
		if ((keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) && !okHeld) {
			overlay.onCenterKey(0);
			return true;
		}
		return super.onKeyUp(keyCode, event);
	}

	@Override
	protected void onResume() {
		super.onResume();
		inBackground = false;
	}

	@Override
	protected void onPause() {
		inBackground = true;
		super.onPause();
	}

	/**
	 * True from onPause until the next onResume.
	 */
	public boolean isInBackground() {
		return inBackground;
	}

	// Lays the window out again after the display mode changed.
	public void refreshDisplay() {
		getWindow().getDecorView().requestLayout();
		overlay.invalidate();
	}

	@Override
	protected void onDestroy() {
		// The overlay stops first, cancelling its reminders and pending seek and disposing the
		// loader, then the player is released.
		overlay.stop();
		player.release();
		if (instance == this)
			instance = null;
		super.onDestroy();
	}

	public void reloadEpg() {
		// Does nothing until overlay.start() has created the loader.
		if (overlay.updateThread != null)
			overlay.updateThread.requestUpdate(true, true, true, false);
	}

	/**
	 * Both this and updateComboBoxes only ask the overlay to redraw.
	 */
	public void updateMenu() {
		overlay.invalidate();
	}

	public void updateComboBoxes() {
		overlay.invalidate();
	}

	public void showLogosDirHint() {
		// Shows the configured logos folder, or an empty line when none is set, for five seconds.
		overlay.showNamedMessage(getString(R.string.pref_general_title_logos_dir),
				prefs.getString("pref_key_logos_dir", ""), 0, 5000);
	}

	public void showPluginsDirHint() {
		overlay.showNamedMessage(getString(R.string.text_update), "A plugins folder or a source path is missing", 0, 5000);
	}
}
