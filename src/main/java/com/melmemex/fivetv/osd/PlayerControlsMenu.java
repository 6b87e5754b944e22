/*
 * Draws a row of six player buttons: play/pause, stop, source, video options, update and settings.
 * An instance with no parent dims the screen behind it with a 400 ms fade. An instance given a
 * parent in initButtons uses tighter padding and, while the OSD is hidden, draws the progress bar
 * next to its last button. On every draw, drawOverlay first switches button 0 between the play and
 * pause images to match the player. It then passes the clicked index to pressButton, which hides
 * open panels and runs that button's action through config. initButtons must run before the first
 * draw.
 */
package com.melmemex.fivetv.osd;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import com.melmemex.fivetv.MainActivity;
import com.melmemex.fivetv.OverlayView;
import com.melmemex.fivetv.Theme;
import com.melmemex.fivetv.overlay.HighlightBox;
import com.melmemex.fivetv.overlay.WheelList;
import com.melmemex.fivetv.clockwidget.BitmapItem;
import com.melmemex.fivetv.player.PlayerController;

import java.util.ArrayList;

public class PlayerControlsMenu extends WheelList {
	public PlayerControlsMenu(OverlayView o, PlayerController p, float x, float y, float w, float h, int style) {
		super(o, 2, x, y, w, h, Theme.windowBackground, style, Theme.buttonRollover);
		this.player = p;
	}
	public void centerRow(float y, float pad, float canvasWidth) {
		// Centers a row six (iconSize + pad) wide. For example, canvasWidth 1, iconSize 0.035 and
		// pad 0.005 give a width of 0.24 and a left edge of 0.38. pad is also passed as the
		// height.
		this.updateBounds((canvasWidth - 6 * (this.iconSize + pad)) / 2, y, 6 * (this.iconSize + pad), pad);
	}
	public void setFadeStart(long time) {
		// -1 turns dimming off, 0 keeps full dimming, and a positive value is the time the fade-in
		// started.
		this.fadeStart = time;
	}
	public void initButtons(PlayerControlsMenu p, float w) {
		this.parent = p;
		this.setItemAlign(Theme.buttonPressed);
		this.setVertical(true);
		this.setFlipped(true);
		// Theme model 2 loads no bitmaps. Each button then gets a theme URI text instead of an
		// icon and is built with style 6 instead of 1.
		boolean minimal = (Theme.themeModel == 2);
		Bitmap stopIcon = null, settingsIcon = null, videoOptionsIcon = null, sourceIcon = null, updateIcon = null;
		float halfPad = 0;
		if (minimal) {
			this.playIcon = null;
			this.pauseIcon = null;
			// In the minimal theme the offset is 0.009 with a parent, or 18% of w without one.
			halfPad = p != null ? 0.009f : w * 0.18f;
		} else {
			// Each icon pair gives the first id when a parent is set and the second when it is
			// not.
			this.playIcon = Theme.getIcon(p != null ? 2300 : 2301);
			this.pauseIcon = Theme.getIcon(p != null ? 2302 : 2303);
			halfPad = 0.005f;
			stopIcon = Theme.getIcon(p != null ? 2304 : 2305);
			sourceIcon = Theme.getIcon(p != null ? 2306 : 2307);
			videoOptionsIcon = Theme.getIcon(p != null ? 2308 : 2309);
			updateIcon = Theme.getIcon(p != null ? 2310 : 2311);
			settingsIcon = Theme.getIcon(p != null ? 2312 : 2313);
		}
		// Buttons are 3.5% of w. This value also feeds the padding of a menu with no parent and
		// centerRow.
		this.iconSize = w * 0.035f;
		BitmapItem playButton = new BitmapItem(minimal ? 6 : 1);
		playButton.icon = this.playIcon;
		if (this.playIcon == null)
			playButton.text = Theme.toThemeUri("play.png");
		playButton.mode = 1;
		if (p != null) {
			if (minimal)
				playButton.padding = new float[]{0, 0, 0, 0};
			else
				playButton.padding = new float[]{0, 0.005f, 0, 0};
		} else
			playButton.padding = new float[]{0, this.iconSize / 2, 0, 0};
		playButton.offset = halfPad;
		playButton.fillColor = Theme.buttonBackground;
		BitmapItem stopButton = new BitmapItem(minimal ? 6 : 1);
		stopButton.icon = stopIcon;
		if (stopIcon == null)
			stopButton.text = Theme.toThemeUri("stop.png");
		stopButton.mode = 1;
		if (p != null)
			if (minimal)
				stopButton.padding = new float[]{0, 0.002f, 0, 0};
			else
				stopButton.padding = new float[]{0, 0.001f, 0, 0};
		else
			stopButton.padding = new float[]{0, this.iconSize, 0, 0};
		stopButton.offset = halfPad;
		stopButton.fillColor = Theme.buttonBackground;
		BitmapItem sourceButton = new BitmapItem(minimal ? 6 : 1);
		sourceButton.icon = sourceIcon;
		if (sourceIcon == null)
			sourceButton.text = Theme.toThemeUri("source.png");
		sourceButton.mode = 1;
		if (p != null)
			if (minimal)
				sourceButton.padding = new float[]{0, 0.002f, 0, 0};
			else
				sourceButton.padding = new float[]{0, 0.001f, 0, 0};
		else
			sourceButton.padding = new float[]{0, this.iconSize, 0, 0};
		sourceButton.offset = halfPad;
		sourceButton.fillColor = Theme.buttonBackground;
		BitmapItem videoOptionsButton = new BitmapItem(minimal ? 6 : 1);
		videoOptionsButton.icon = videoOptionsIcon;
		if (videoOptionsIcon == null)
			videoOptionsButton.text = Theme.toThemeUri("video_options.png");
		videoOptionsButton.mode = 1;
		if (p != null)
			if (minimal)
				videoOptionsButton.padding = new float[]{0, 0.002f, 0, 0};
			else
				videoOptionsButton.padding = new float[]{0, 0.001f, 0, 0};
		else
			videoOptionsButton.padding = new float[]{0, this.iconSize, 0, 0};
		videoOptionsButton.offset = halfPad;
		videoOptionsButton.fillColor = Theme.buttonBackground;
		BitmapItem updateButton = new BitmapItem(minimal ? 6 : 1);
		updateButton.icon = updateIcon;
		if (updateIcon == null)
			updateButton.text = Theme.toThemeUri("update.png");
		updateButton.mode = 1;
		if (p != null)
			if (minimal)
				updateButton.padding = new float[]{0, 0.002f, 0, 0};
			else
				updateButton.padding = new float[]{0, 0.001f, 0, 0};
		else
			updateButton.padding = new float[]{0, this.iconSize, 0, 0};
		updateButton.offset = halfPad;
		updateButton.fillColor = Theme.buttonBackground;
		BitmapItem settingsButton = new BitmapItem(minimal ? 6 : 1);
		settingsButton.icon = settingsIcon;
		if (settingsIcon == null)
			settingsButton.text = Theme.toThemeUri("settings.png");
		settingsButton.mode = 1;
		if (p != null)
			if (minimal)
				settingsButton.padding = new float[]{0, 0.002f, 0, 0};
			else
				settingsButton.padding = new float[]{0, 0.001f, 0, 0};
		else
			settingsButton.padding = new float[]{0, this.iconSize, 0, 0};
		settingsButton.offset = halfPad;
		settingsButton.fillColor = Theme.buttonBackground;
		// This order sets the indices pressButton handles: 0 play/pause, 1 stop, 2 source, 3 video
		// options, 4 update, 5 settings.
		ArrayList<HighlightBox> buttons = new ArrayList<>(6);
		buttons.add(playButton);
		buttons.add(stopButton);
		buttons.add(sourceButton);
		buttons.add(videoOptionsButton);
		buttons.add(updateButton);
		buttons.add(settingsButton);
		this.setItems(buttons);
		// Places the new buttons right away instead of waiting for a bounds change.
		this.onChanged();
	}
	@Override
	public boolean updateBounds(float x, float y, float w, float h) {
		boolean reset = super.updateBounds(x, y, w, h);
		// Lays the buttons out again only when the base class reports that the bounds actually
		// changed.
		if (reset)
			this.onChanged();
		return reset;
	}
	@Override
	public int[] draw(Canvas cv) {
		return this.drawOverlay(cv, null);
	}
	public int[] drawOverlay(Canvas cv, OsdView osd) {
		if (this.parent == null && this.isVisible() && this.fadeStart >= 0) {
			// dims the background while the menu fades in
			float partialVal = 1.0f;
			if (this.fadeStart > 0) {
				// The fade runs over 400 ms. For example, 200 ms gives 0.5, then times 0.75 gives
				// alpha round(95.6) = 96. After 400 ms fadeStart becomes 0, so later frames keep
				// alpha 191. A clock reading earlier than fadeStart gives alpha 0.
				float elapsed = (System.currentTimeMillis() - this.fadeStart) / 400.0f;
				if (elapsed < 0)
					partialVal = 0;
				else if (elapsed > 1.0f)
					this.fadeStart = 0;
				else
					partialVal = elapsed;
			}
			partialVal *= .75f;
			int a = Math.round(255 * partialVal);
			cv.drawColor(Color.argb(a, 0, 0, 0));
		}
		if (this.items != null)
			if (!this.player.isStarted() || this.player.isPaused()) {
				if (this.paused) {
					if (this.pauseIcon == null)
						this.pauseIcon = ((BitmapItem) this.items.get(0)).getOverlayBitmap();
					if (this.playIcon != null)
						((BitmapItem) this.items.get(0)).icon = this.playIcon;
					else
						((BitmapItem) this.items.get(0)).text = Theme.toThemeUri("play.png");
					((BitmapItem) this.items.get(0)).updateOverlay();
					this.paused = false;
				}
			} else if (!this.paused) {
				if (this.playIcon == null)
					this.playIcon = ((BitmapItem) this.items.get(0)).getOverlayBitmap();
				if (this.pauseIcon != null)
					((BitmapItem) this.items.get(0)).icon = this.pauseIcon;
				else
					((BitmapItem) this.items.get(0)).text = Theme.toThemeUri("pause.png");
				((BitmapItem) this.items.get(0)).updateOverlay();
				this.paused = true;
			}
		int[] hov = super.draw(cv);
		if (hov != null) {
			if (hov[0] >= 0)
				this.onIndexClicked(hov[0]);
			// pressButton also receives negative indices, which match no branch and do nothing.
			this.pressButton(hov[0]);
		}
		// Only an instance with a parent draws the progress bar, and only while the OSD itself is
		// hidden. The bar is placed relative to the last button's layout.
		if (this.parent != null && osd != null && this.isVisible() && !osd.isVisible(true)) {
			float[] btnLayout = this.items.get(this.items.size() - 1).getLayout();
			float x, y, width;
			if (OverlayView.rtlLayout) {
				if (this.items.get(this.items.size() - 1).isXUsesHeight())
					btnLayout[0] = btnLayout[0] * cv.getHeight() / cv.getWidth();
				x = 0.012f * cv.getHeight() / cv.getWidth();
				// Centers a bar 0.026 tall vertically in the row.
				y = this.relTop + (this.relHeight - 0.025999999f) / 2;
				// In right-to-left layouts the bar starts near the left edge and ends 0.02
				// height-units before the last button.
				width = btnLayout[0] - (0.02f * cv.getHeight() / cv.getWidth());
			} else {
				if (this.items.get(this.items.size() - 1).isXUsesHeight())
					btnLayout[0] = btnLayout[0] * cv.getHeight() / cv.getWidth();
				btnLayout[0] += 0.008f * cv.getHeight() / cv.getWidth();
				if (this.items.get(this.items.size() - 1).isYUsesHeight())
					btnLayout[2] = btnLayout[2] * cv.getHeight() / cv.getWidth();
				x = btnLayout[0] + btnLayout[2];
				y = this.relTop + (this.relHeight - 0.025999999f) / 2;
				// In left-to-right layouts the bar begins after the last button and fills the rest
				// of the row, less a 0.012 margin.
				width = this.relWidth * cv.getHeight() / cv.getWidth() - (btnLayout[0] + btnLayout[2] + 0.012f * cv.getHeight() / cv.getWidth());
			}
			osd.drawProgress(cv, x, y, width, 0.025999999f, true, this.animProgress);
			return hov;
		}
		return hov;
	}
	/** Runs the button's action, as a tap on it or OK does. */
	public void pressButton(int index) {
		if (index == 0) {
			// A child checks its parent's visibility, because the parent is the menu the user sees
			// as open.
			if (this.parent == null ? this.isVisible() : this.parent.isVisible())
				this.config.hidePanels();
			this.config.togglePlayPause();
		} else if (index == 1) {
			if (this.parent == null ? this.isVisible() : this.parent.isVisible())
				this.config.hidePanels();
			this.player.stop();
		} else if (index == 2) {
			if (this.parent == null ? this.isVisible() : this.parent.isVisible())
				this.config.hidePanels();
			this.config.showMainMenu();
		} else if (index == 3) {
			// Video options hides the panels only while playback has started. Otherwise the track
			// panel opens on top of them.
			if (this.player.isStarted() && (this.parent == null ? this.isVisible() : this.parent.isVisible()))
				this.config.hidePanels();
			this.config.showTrackPanel();
		} else if (index == 4) {
			if (this.parent == null ? this.isVisible() : this.parent.isVisible())
				this.config.hidePanels();
			this.config.startUpdate(false);
		} else if (index == 5) {
			if (this.parent == null ? this.isVisible() : this.parent.isVisible())
				this.config.hidePanels();
			// Only the top-level menu obeys the exit preference. A child always opens the
			// settings.
			if (this.parent == null && MainActivity.prefs.getBoolean("pref_key_exit_insteadof_settings", false))
				this.config.showExitDialog(false);
			else
				this.config.showSettings(false, false);
		}
	}
	@Override
	public void onChanged() {
		int c;
		float hpad = 0;
		if (this.items != null)
			for (c = 0; c < this.items.size(); ++c) {
				// Button c starts at c * spacing, plus the left and right padding of all earlier
				// buttons (hpad), plus its own left padding. In right-to-left layouts the same
				// distance is measured back from the right edge.
				if (OverlayView.rtlLayout)
					this.items.get(c).setRect(this.relLeft + this.relWidth - ((c + 1) * this.spacing + hpad + ((BitmapItem) this.items.get(c)).padding[1]), this.relTop, this.spacing, this.itemHeight);
				else
					this.items.get(c).setRect(this.relLeft + c * this.spacing + hpad + ((BitmapItem) this.items.get(c)).padding[1], this.relTop, this.spacing, this.itemHeight);
				hpad += ((BitmapItem) this.items.get(c)).padding[1] + ((BitmapItem) this.items.get(c)).padding[3];
			}
	}
	@Override
	public void setTimeoutMillis(int ms) {
		super.setTimeoutMillis(ms);
		// A non-negative timeout restarts the fade for the top-level menu. Anything else sets -1,
		// which turns dimming off.
		if (this.parent == null && ms >= 0)
			this.fadeStart = System.currentTimeMillis();
		else
			this.fadeStart = -1;
	}
	/**
	 * Cached images for button 0. In the minimal theme they are filled from the button's overlay
	 * the first time it switches.
	 */
	private Bitmap playIcon = null, pauseIcon = null;
	private boolean paused = false;
	/**
	 * Checked on every draw to choose the play or pause image, so it must not be null.
	 */
	private PlayerController player = null;
	private long fadeStart = -1;
	/**
	 * Set only by initButtons. Null marks the top-level menu.
	 */
	private PlayerControlsMenu parent = null;
	private float iconSize = 0;
}
