/*
 * Shows the details of one EPG event in a window: the title as the header item, then rows for
 * channel, start, stop and category, and a multi-line description. showEpg creates each row on its
 * first call and reuses it on later calls, only replacing its text. The row list itself is rebuilt
 * on every call. onChanged stacks the rows one itemHeight apart and gives the last row, the
 * description, the taller rowHeight. The date format is chosen once, in the constructor, from
 * OverlayView.useTwentyFourHour.
 */
package com.melmemex.fivetv.osd;

import android.graphics.Canvas;

import br.com.alfadev.alfatv.R;

import com.melmemex.fivetv.MainActivity;
import com.melmemex.fivetv.OverlayView;
import com.melmemex.fivetv.Theme;
import com.melmemex.fivetv.channel.ChannelProgram;
import com.melmemex.fivetv.epg.EpgEvent;
import com.melmemex.fivetv.overlay.HighlightBox;
import com.melmemex.fivetv.overlay.WheelList;
import com.melmemex.fivetv.clockwidget.BarItem;
import com.melmemex.fivetv.clockwidget.ButtonItem;
import com.melmemex.fivetv.clockwidget.TextItem;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

public class EpgInfoMenu extends WheelList {
	public EpgInfoMenu(OverlayView o, float x, float y, float w, float h) {
		super(o, x, y, w, h, Theme.windowBackground, 0, 0);
		if (OverlayView.useTwentyFourHour)
			this.dateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.US);
		else {
			DateFormatSymbols dfs = new DateFormatSymbols(Locale.getDefault());
			dfs.setAmPmStrings(new String[]{"am", "pm"});
			// In 12-hour mode hours run 1-12 with a lowercase am/pm suffix, e.g. 02:05 pm.
			this.dateFormat = new SimpleDateFormat("dd.MM.yyyy hh:mm a", Locale.US);
			// The pattern uses Locale.US, but these symbols replace its AM/PM strings with the
			// lowercase ones set above.
			this.dateFormat.setDateFormatSymbols(dfs);
		}
		// With the base layout turned off, onChanged alone sets where each row goes.
		this.setLayoutEnabled(false);
		this.setHighlightEnabled(true);
		this.setAutoHideEnabled(true);
		this.setTimeoutMillis(-1);
	}
	public void showEpg(EpgEvent epg, ChannelProgram channel) {
		// Created on first use and kept for later events, so its colours and animation are set
		// only once.
		if (this.titleLabel == null) {
			this.titleLabel = new TextItem();
			this.titleLabel.fillColor = Theme.windowTitleBackground;
			this.titleLabel.textColor = Theme.windowTitle;
			this.titleLabel.align = 1;
			this.titleLabel.setAnimation(true, 2000, 2000);
		}
		// epg must be non-null. Its title is read without any check.
		this.titleLabel.text = epg.title;
		this.setActiveItem(this.titleLabel);
		if (this.channelRow == null) {
			this.channelRow = new ButtonItem();
			this.channelRow.textColor = Theme.windowItem;
			this.channelRow.valueColor = Theme.windowItem;
			this.channelRow.setTitleWeight(0.4f);
			this.channelRow.setAnimation(true, 2000, 2000);
		}
		this.channelRow.text = MainActivity.appContext.getString(R.string.osd_epg_info_window_channel);
		this.channelRow.values = new String[]{channel.signature};
		if (this.startRow == null) {
			this.startRow = new ButtonItem();
			this.startRow.textColor = Theme.windowItem;
			this.startRow.valueColor = Theme.windowItem;
			this.startRow.setTitleWeight(0.4f);
			this.startRow.setAnimation(true, 2000, 2000);
		}
		this.startRow.text = MainActivity.appContext.getString(R.string.osd_epg_info_window_start);
		// A start time of 0 means unknown and shows as an empty value. Any other value goes
		// through DateFormat.format, which treats a Long as milliseconds since the epoch.
		this.startRow.values = new String[]{epg.startTime == 0 ? "" : this.dateFormat.format(epg.startTime)};
		if (this.stopRow == null) {
			this.stopRow = new ButtonItem();
			this.stopRow.textColor = Theme.windowItem;
			this.stopRow.valueColor = Theme.windowItem;
			this.stopRow.setTitleWeight(0.4f);
			this.stopRow.setAnimation(true, 2000, 2000);
		}
		this.stopRow.text = MainActivity.appContext.getString(R.string.osd_epg_info_window_stop);
		// Same rule as the start time: an end time of 0 shows as an empty value.
		this.stopRow.values = new String[]{epg.endTime == 0 ? "" : this.dateFormat.format(epg.endTime)};
		if (this.categoryRow == null) {
			this.categoryRow = new ButtonItem();
			this.categoryRow.textColor = Theme.windowItem;
			this.categoryRow.valueColor = Theme.windowItem;
			this.categoryRow.setTitleWeight(0.4f);
			this.categoryRow.setAnimation(true, 2000, 2000);
		}
		this.categoryRow.text = MainActivity.appContext.getString(R.string.osd_epg_info_window_category);
		// A null category shows as an empty value instead of failing.
		this.categoryRow.values = new String[]{epg.category == null ? "" : epg.category};
		if (this.descriptionRow == null) {
			this.descriptionRow = new BarItem();
			this.descriptionRow.textColor = Theme.windowItem;
			// A line is a quarter of rowHeight after subtracting the top and bottom margins plus
			// 0.02.
			this.descriptionRow.lineHeight = (EpgInfoMenu.rowHeight - (this.descriptionRow.getMargins()[0] + this.descriptionRow.getMargins()[2] + 0.02f)) / 4.0f;
		}
		this.descriptionRow.text = epg.description;
		// The list holds the five detail rows, not channels. Their order here is their
		// top-to-bottom order in onChanged, and the description must stay last to get the tall
		// row.
		ArrayList<HighlightBox> channels = new ArrayList<>(5);
		channels.add(this.channelRow);
		channels.add(this.startRow);
		channels.add(this.stopRow);
		channels.add(this.categoryRow);
		channels.add(this.descriptionRow);
		this.setItems(channels);
	}
	@Override
	public int[] draw(Canvas cv) {
		int[] hov = super.draw(cv);
		// Hides the options panel whenever the base draw reports a positive hov[3].
		if (hov != null && hov[3] > 0)
			this.config.hideOptionsPanel();
		return hov;
	}
	@Override
	public void onChanged() {
		if (this.items != null)
			for (int i = 0; i < this.items.size(); ++i) {
				// Row i starts at relTop + topPadding + i * itemHeight, so row 2 sits two item
				// heights below the padding. Only the last row is rowHeight tall.
				this.items.get(i).setRect(this.relLeft, this.relTop + this.topPadding + i * this.itemHeight, this.relWidth,
						i == (this.items.size() - 1) ? EpgInfoMenu.rowHeight : this.itemHeight);
			}
	}
	/**
	 * Header item showing the event title.
	 */
	private TextItem titleLabel = null;
	/**
	 * Created in showEpg and reused on every later call.
	 */
	private ButtonItem startRow = null, stopRow = null, channelRow = null, categoryRow = null;
	private BarItem descriptionRow = null;
	/**
	 * Set once by the constructor according to the 24-hour setting.
	 */
	private SimpleDateFormat dateFormat = null;
	/**
	 * Three unit heights, used both for the description row's height and for its line height.
	 */
	public static final float rowHeight = OverlayView.unitHeight * 3;
}
