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
		// The row is six icons wide, each iconSize plus pad, and is centred horizontally on the
		// canvas.
		this.updateBounds((canvasWidth - 6 * (this.iconSize + pad)) / 2, y, 6 * (this.iconSize + pad), pad);
	}
	public void setFadeStart(long time) {
		this.fadeStart = time;
	}
	public void initButtons(PlayerControlsMenu p, float w) {
		this.parent = p;
		this.setItemAlign(Theme.buttonPressed);
		this.setVertical(true);
		this.setFlipped(true);
		boolean minimal = (Theme.themeModel == 2);
		Bitmap stopIcon = null, settingsIcon = null, videoOptionsIcon = null, sourceIcon = null, updateIcon = null;
		float halfPad = 0;
		if (minimal) {
			this.playIcon = null;
			this.pauseIcon = null;
			// Minimal theme loads no bitmaps; each button falls back to a theme URI as its text,
			// and spacing depends on whether this is a nested menu.
			halfPad = p != null ? 0.009f : w * 0.18f;
		} else {
			this.playIcon = Theme.getIcon(p != null ? 2300 : 2301);
			this.pauseIcon = Theme.getIcon(p != null ? 2302 : 2303);
			halfPad = 0.005f;
			stopIcon = Theme.getIcon(p != null ? 2304 : 2305);
			sourceIcon = Theme.getIcon(p != null ? 2306 : 2307);
			videoOptionsIcon = Theme.getIcon(p != null ? 2308 : 2309);
			updateIcon = Theme.getIcon(p != null ? 2310 : 2311);
			settingsIcon = Theme.getIcon(p != null ? 2312 : 2313);
		}
		// Icon size is 3.5% of the given width; the padding for a top-level menu is derived from
		// it.
		this.iconSize = w * 0.035f;
		BitmapItem bi = new BitmapItem(minimal ? 6 : 1);
		bi.icon = this.playIcon;
		if (this.playIcon == null)
			bi.text = Theme.toThemeUri("play.png");
		bi.mode = 1;
		if (p != null) {
			if (minimal)
				bi.padding = new float[]{0, 0, 0, 0};
			else
				bi.padding = new float[]{0, 0.005f, 0, 0};
		} else
			bi.padding = new float[]{0, this.iconSize / 2, 0, 0};
		bi.offset = halfPad;
		bi.fillColor = Theme.buttonBackground;
		BitmapItem bi2 = new BitmapItem(minimal ? 6 : 1);
		bi2.icon = stopIcon;
		if (stopIcon == null)
			bi2.text = Theme.toThemeUri("stop.png");
		bi2.mode = 1;
		if (p != null)
			if (minimal)
				bi2.padding = new float[]{0, 0.002f, 0, 0};
			else
				bi2.padding = new float[]{0, 0.001f, 0, 0};
		else
			bi2.padding = new float[]{0, this.iconSize, 0, 0};
		bi2.offset = halfPad;
		bi2.fillColor = Theme.buttonBackground;
		BitmapItem bi3 = new BitmapItem(minimal ? 6 : 1);
		bi3.icon = sourceIcon;
		if (sourceIcon == null)
			bi3.text = Theme.toThemeUri("source.png");
		bi3.mode = 1;
		if (p != null)
			if (minimal)
				bi3.padding = new float[]{0, 0.002f, 0, 0};
			else
				bi3.padding = new float[]{0, 0.001f, 0, 0};
		else
			bi3.padding = new float[]{0, this.iconSize, 0, 0};
		bi3.offset = halfPad;
		bi3.fillColor = Theme.buttonBackground;
		BitmapItem bi3a = new BitmapItem(minimal ? 6 : 1);
		bi3a.icon = videoOptionsIcon;
		if (videoOptionsIcon == null)
			bi3a.text = Theme.toThemeUri("video_options.png");
		bi3a.mode = 1;
		if (p != null)
			if (minimal)
				bi3a.padding = new float[]{0, 0.002f, 0, 0};
			else
				bi3a.padding = new float[]{0, 0.001f, 0, 0};
		else
			bi3a.padding = new float[]{0, this.iconSize, 0, 0};
		bi3a.offset = halfPad;
		bi3a.fillColor = Theme.buttonBackground;
		BitmapItem bi5 = new BitmapItem(minimal ? 6 : 1);
		bi5.icon = updateIcon;
		if (updateIcon == null)
			bi5.text = Theme.toThemeUri("update.png");
		bi5.mode = 1;
		if (p != null)
			if (minimal)
				bi5.padding = new float[]{0, 0.002f, 0, 0};
			else
				bi5.padding = new float[]{0, 0.001f, 0, 0};
		else
			bi5.padding = new float[]{0, this.iconSize, 0, 0};
		bi5.offset = halfPad;
		bi5.fillColor = Theme.buttonBackground;
		BitmapItem bi6 = new BitmapItem(minimal ? 6 : 1);
		bi6.icon = settingsIcon;
		if (settingsIcon == null)
			bi6.text = Theme.toThemeUri("settings.png");
		bi6.mode = 1;
		if (p != null)
			if (minimal)
				bi6.padding = new float[]{0, 0.002f, 0, 0};
			else
				bi6.padding = new float[]{0, 0.001f, 0, 0};
		else
			bi6.padding = new float[]{0, this.iconSize, 0, 0};
		bi6.offset = halfPad;
		bi6.fillColor = Theme.buttonBackground;
		// The order here fixes the button indexes handled in drawOverlay.
		ArrayList<HighlightBox> buttons = new ArrayList<>(6);
		buttons.add(bi);
		buttons.add(bi2);
		buttons.add(bi3);
		buttons.add(bi3a);
		buttons.add(bi5);
		buttons.add(bi6);
		this.setItems(buttons);
		this.onChanged();
	}
	@Override
	public boolean updateBounds(float x, float y, float w, float h) {
		boolean reset = super.updateBounds(x, y, w, h);
		if (reset)
			this.onChanged();
		return reset;
	}
	@Override
	public int[] draw(Canvas cv) {
		return this.drawOverlay(cv, null);
	}
	public int[] drawOverlay(Canvas cv, OsdView osd) {
		// Only the top-level menu (no parent) dims the background, and only when fadeStart is not
		// -1.
		if (this.parent == null && this.isVisible() && this.fadeStart >= 0) {
			// dims the background while the menu fades in
			float partialVal = 1.0f;
			if (this.fadeStart > 0) {
				// The fade runs over 400 ms; a start time in the future gives zero dimming, and
				// once past 1.0 fadeStart drops to 0 so later frames use full strength.
				float elapsed = (System.currentTimeMillis() - this.fadeStart) / 400.0f;
				if (elapsed < 0)
					partialVal = 0;
				else if (elapsed > 1.0f)
					this.fadeStart = 0;
				else
					partialVal = elapsed;
			}
			// Dimming is capped at 75% alpha, e.g. fully faded in gives round(255 * 0.75) = 191.
			partialVal *= .75f;
			int a = Math.round(255 * partialVal);
			cv.drawColor(Color.argb(a, 0, 0, 0));
		}
		if (this.items != null)
			if (!this.player.isStarted() || this.player.isPaused()) {
				if (this.paused) {
					// When no icon was loaded, the bitmap currently drawn is cached before
					// swapping, so the next toggle can restore it without re-rendering from the
					// theme URI.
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
			this.pressButton(hov[0]);
		}
		// The progress bar is drawn only for a nested menu, and only while the OSD itself is
		// hidden, in the space after the last button.
		if (this.parent != null && osd != null && this.isVisible() && !osd.isVisible(true)) {
			float[] btnLayout = this.items.get(this.items.size() - 1).getLayout();
			float x, y, width;
			if (OverlayView.rtlLayout) {
				// Layout x values may be in height units; multiplying by height/width converts
				// them to width units before they are added to other x offsets.
				if (this.items.get(this.items.size() - 1).isXUsesHeight())
					btnLayout[0] = btnLayout[0] * cv.getHeight() / cv.getWidth();
				x = 0.012f * cv.getHeight() / cv.getWidth();
				// The bar is 0.026 tall and centred vertically in the row.
				y = this.relTop + (this.relHeight - 0.025999999f) / 2;
				width = btnLayout[0] - (0.02f * cv.getHeight() / cv.getWidth());
			} else {
				if (this.items.get(this.items.size() - 1).isXUsesHeight())
					btnLayout[0] = btnLayout[0] * cv.getHeight() / cv.getWidth();
				btnLayout[0] += 0.008f * cv.getHeight() / cv.getWidth();
				if (this.items.get(this.items.size() - 1).isYUsesHeight())
					btnLayout[2] = btnLayout[2] * cv.getHeight() / cv.getWidth();
				x = btnLayout[0] + btnLayout[2];
				y = this.relTop + (this.relHeight - 0.025999999f) / 2;
				width = this.relWidth * cv.getHeight() / cv.getWidth() - (btnLayout[0] + btnLayout[2] + 0.012f * cv.getHeight() / cv.getWidth());
			}
			osd.drawProgress(cv, x, y, width, 0.025999999f, true, this.animProgress);
			return hov;
		}
		return hov;
	}
	/** Runs the button's action, as a tap on it or OK does. */
	public void pressButton(int index) {
		// Button indexes follow the insertion order in initButtons: 0 play, 1 stop, 2 source,
		// 3 video options, 4 update, 5 settings. Reordering the list changes which action each
		// runs.
		if (index == 0) {
			if (this.parent == null ? this.isVisible() : this.parent.isVisible())
				this.config.hidePanels();
			this.config.onPrimaryKey();
		} else if (index == 1) {
			if (this.parent == null ? this.isVisible() : this.parent.isVisible())
				this.config.hidePanels();
			this.player.stop();
		} else if (index == 2) {
			if (this.parent == null ? this.isVisible() : this.parent.isVisible())
				this.config.hidePanels();
			this.config.showMainMenu();
		} else if (index == 3) {
			// Video options hides the panels only while the player has started.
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
			// Only the top-level menu honours the exit-instead-of-settings preference.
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
				// hpad accumulates the left and right padding of every earlier item, so each
				// button is shifted by all previous padding plus its own left padding. In RTL the
				// same offsets are measured from the right edge.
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
		// A negative timeout, or any nested menu, disables the fade by setting fadeStart to -1.
		if (this.parent == null && ms >= 0)
			this.fadeStart = System.currentTimeMillis();
		else
			this.fadeStart = -1;
	}
	private Bitmap playIcon = null, pauseIcon = null;
	private boolean paused = false;
	private PlayerController player = null;
	private long fadeStart = -1;
	private PlayerControlsMenu parent = null;
	private float iconSize = 0;
}
