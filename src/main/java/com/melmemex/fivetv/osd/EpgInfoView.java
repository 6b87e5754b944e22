/*
 * Shows the category and description of one EPG event as a single text block inside a one-item
 * wheel list. The constructor sizes the item for seven lines. setProgram rebuilds its text from
 * the event, wrapping each label in braces and, for right-to-left layouts, in Unicode embedding
 * marks.
 */
package com.melmemex.fivetv.osd;

import br.com.alfadev.alfatv.R;

import com.melmemex.fivetv.MainActivity;
import com.melmemex.fivetv.OverlayView;
import com.melmemex.fivetv.Theme;
import com.melmemex.fivetv.epg.EpgEvent;
import com.melmemex.fivetv.overlay.HighlightBox;
import com.melmemex.fivetv.overlay.WheelList;
import com.melmemex.fivetv.clockwidget.BarItem;

import java.util.ArrayList;

public class EpgInfoView extends WheelList {
	private BarItem infoItem = null;
	
	public EpgInfoView(OverlayView config, float itemHeight) {
		super(config, 0, 0, 0, 0, 0, 0 ,0);
		setInnerMargins(new float[] { 0.003F, 0, 0.003F, 0.006F });
		setItemHeight(itemHeight);
		
		infoItem = new BarItem();
		infoItem.noFill = false;
		infoItem.textColor = Theme.windowItem;
		float leftMargin = infoItem.getMargins()[0] + infoItem.getMargins()[2];
		// Item height less margins 0 and 2 and a further 0.02, split over seven lines: height 0.3
		// with margins summing to 0.01 gives (0.3 - 0.03) / 7, about 0.0386.
		infoItem.lineHeight = (itemHeight - (leftMargin + 0.02F)) / 7;
		infoItem.styleId = 401;
		
		ArrayList<HighlightBox> items = new ArrayList<>(1);
		items.add(infoItem);
		setItems(items);
	}
	
	public void setProgram(EpgEvent program) {
		String info = null;
		
		if (program != null) {
			if (OverlayView.rtlLayout) {
				if (program.category != null) {
					// U+202B opens a right-to-left embedding and U+202C closes it around the
					// braced label.
					info = "\u202b{" + MainActivity.appContext.getString(R.string.osd_epg_info_window_category) + ": }\u202c" +
							program.category;
				}

				if (program.description != null) {
					// A newline separates the two parts only when a category was already written.
					String infoPrefix = info == null ? "" : info + "\n";
					info = infoPrefix + "\u202b{" + MainActivity.appContext.getString(R.string.osd_epg_info_window_description) + ": }\u202c" +
							program.description;
				}
			} else {
				if (program.category != null) {
					info = "{" + MainActivity.appContext.getString(R.string.osd_epg_info_window_category) + ":} " + program.category;
				}

				if (program.description != null) {
					String infoPrefix = info == null ? "" : info + "\n";
					info = infoPrefix + "{" + MainActivity.appContext.getString(R.string.osd_epg_info_window_description) + ":} " +
							program.description;
				}
			}
		}
		
		// A null event, or one with neither field, leaves the item blank.
		infoItem.text = info == null ? "" : info;
		infoItem.onFocusLost();
	}
}
