/*
 * Shows the channels from ChannelRepository as a scrolling list with a header row above it.
 * loadChannels builds one button per repository channel in the same order. setActiveItem
 * binary-searches the repository for a given channel, selects that row and writes the channel's
 * name and subtitle into the header. getSelectedChannel turns the selected row back into a channel
 * by index. Because of this, the rows must match the repository's order and length, so
 * loadChannels has to run again whenever the repository list changes.
 */
package com.melmemex.fivetv.osd;

import android.graphics.Canvas;

import com.melmemex.fivetv.OverlayView;
import com.melmemex.fivetv.Theme;
import com.melmemex.fivetv.epg.CatchupSettings;
import com.melmemex.fivetv.epg.ChannelRepository;
import com.melmemex.fivetv.overlay.HighlightBox;
import com.melmemex.fivetv.overlay.WheelList;
import com.melmemex.fivetv.clockwidget.ButtonItem;

import java.util.ArrayList;
import java.util.Collections;

public class ChannelListMenu extends WheelList {
	public ChannelListMenu(OverlayView o) {
		super(o, 0, 0, 0, 0, 0, Theme.selectionBackground, Theme.rolloverBackground);
		this.setMargins(new float[]{
				0.003f, 0, 0.003f, 0.006f
		});
		this.setInnerMargins(new float[]{
				0.003f, 0, 0.003f, 0.006f
		});
		this.setSlideEnabled(true);
		// The header is the active item, drawn in title colours above the rows. setHeaderItem
		// later reuses this same ButtonItem and only replaces its text, colour and value.
		ButtonItem bi = new ButtonItem();
		bi.fillColor = Theme.windowTitleBackground;
		bi.textColor = Theme.windowTitle;
		bi.valueColor = Theme.windowTitle;
		bi.styleA = 1;
		bi.setTitleWeight(0.85f);
		this.setActiveItem(bi);
	}
	private void setHeaderItem(String chNum, String name, int color) {
		// Reuses the constructor's ButtonItem. Calling setActiveItem again afterwards lets the
		// base list pick up the changed fields.
		ButtonItem bi = (ButtonItem) this.activeItem;
		bi.text = chNum;
		bi.textColor = color;
		bi.values = new String[]{name != null ? name : ""};
		this.setActiveItem(bi);
	}
	/**
	 * @return int[]{ index, hasExactMatch }
	 */
	private int[] findChannelIndex(ArrayList<CatchupSettings> channels, CatchupSettings ci) {
		int[] ret = new int[2];
		// binarySearch only gives correct results if channels is sorted by CatchupSettings'
		// natural order. A miss returns -(insertionPoint) - 1, so for example -4 becomes insertion
		// point 3.
		int index = Collections.binarySearch(channels, ci);
		if (index >= 0)
			ret[1] = 1;
		else {
			index = -index - 1;
			// A miss still counts as a match if the channel at the insertion point has the same
			// name, and either the searched subtitle is null or both subtitles are equal.
			ret[1] = (index < channels.size() && ci.getName().equals(channels.get(index).getName())
					&& (ci.getSubtitle() == null || ci.getSubtitle().equals(channels.get(index).getSubtitle()))) ? 1 : 0;
		}
		ret[0] = index;
		return ret;
	}
	public void setActiveItem(CatchupSettings c) {
		ArrayList<CatchupSettings> channels = ChannelRepository.getChannels();
		if (channels == null || c == null || c.getName() == null || this.items == null || this.items.size() == 0) {
			this.setHeaderItem("", null, 0);
			return;
		}
		int[] index = this.findChannelIndex(channels, c);
		// Clamps the position to the rows. For example, with 10 rows and an insertion point of 10
		// (past the end), row 9 is selected.
		if (index[0] < 0)
			index[0] = 0;
		else if (index[0] >= this.items.size())
			index[0] = this.items.size() - 1;
		this.selectIndex(index[0]);
		// The header turns to the warning colour when the channel was not found exactly, so the
		// selected row is only the nearest neighbour.
		this.setHeaderItem(c.getName().replace('_', ' '), c.getSubtitle(), index[1] == 1 ? Theme.windowTitle : Theme.windowItemWarning);
	}
	@Override
	public int[] draw(Canvas cv) {
		int[] hov = super.draw(cv);
		if (hov != null) {
			// onCenterKey is forwarded only when a row index was reported and onIndexClicked
			// accepts it.
			if (hov[0] >= 0 && this.onIndexClicked(hov[0]))
				this.config.onCenterKey(0);
			// hov[4] values 2 and 1 are forwarded as the DOWN and UP keys.
			if (hov[4] == 2)
				this.config.onDownKey(false, 1);
			else if (hov[4] == 1)
				this.config.onUpKey(false, 1);
		}
		return hov;
	}
	public void loadChannels() {
		ArrayList<CatchupSettings> channels = ChannelRepository.getChannels();
		if (channels == null) {
			this.clearChannels();
			return;
		}
		// Rows are added in repository order, so row i is channel i. getSelectedChannel depends on
		// this.
		ArrayList<HighlightBox> chItems = new ArrayList<>(channels.size());
		for (CatchupSettings channelInfo : channels) {
			ButtonItem bi = new ButtonItem();
			bi.textColor = Theme.windowItem;
			bi.text = channelInfo.getName().replace('_', ' ');
			bi.values = new String[]{channelInfo.getSubtitle()};
			bi.valueColor = Theme.windowItem;
			bi.styleA = 1;
			bi.setTitleWeight(0.85f);
			chItems.add(bi);
		}
		this.setItems(chItems);
		// A new list carries no selection, so the header is cleared until setActiveItem is called.
		this.setHeaderItem("", null, 0);
	}
	public void clearChannels() {
		this.setItems((ArrayList<HighlightBox>) null);
		this.setHeaderItem("", null, 0);
	}
	public CatchupSettings getSelectedChannel() {
		ArrayList<CatchupSettings> channels = ChannelRepository.getChannels();
		int index = this.getSelectedIndex();
		// Returns null when the repository is empty or null, or when there is no valid selection,
		// such as a negative index.
		if (channels == null || index < 0 || index >= channels.size())
			return null;
		return channels.get(index);
	}
}
