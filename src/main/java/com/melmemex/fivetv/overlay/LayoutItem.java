/*
 * Uses WheelList with the theme's window, selection and rollover colours. When a draw reports an
 * index at or above 0 in element 0, it fires onIndexClicked for that index, gives element 2 to a
 * FocusableItem selection, then calls config.onCenterKey.
 */
package com.melmemex.fivetv.overlay;

import android.graphics.Canvas;

import com.melmemex.fivetv.OverlayView;
import com.melmemex.fivetv.Theme;
import com.melmemex.fivetv.clockwidget.FocusableItem;

public class LayoutItem extends WheelList {
	public LayoutItem(OverlayView overlayview, float f, float f1, float f2, float f3) {
		super(overlayview, f, f1, f2, f3, Theme.windowBackground, Theme.selectionBackground, Theme.rolloverBackground);
	}

	@Override
	public int[] draw(Canvas canvas) {
		int ai[] = super.draw(canvas);
		if (ai != null && ai[0] >= 0) {
			onIndexClicked(ai[0]);
			if (ai[2] >= 0 && (getSelectedItem() instanceof FocusableItem))
				((FocusableItem) getSelectedItem())
						.setSelectedIndex(ai[2]);
			config.onCenterKey(0);
		}
		return ai;
	}
}
