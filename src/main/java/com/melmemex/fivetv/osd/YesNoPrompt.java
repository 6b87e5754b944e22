/*
 * Shows a yes/no prompt: a label row with an optional icon as the header, and two selectable
 * buttons, Yes then No. The constructor stores two caller-chosen integers. getAnswer returns one
 * of them depending on whether the selected button carries a tag.
 */
package com.melmemex.fivetv.osd;

import android.graphics.Bitmap;

import br.com.alfadev.alfatv.R;

import com.melmemex.fivetv.MainActivity;
import com.melmemex.fivetv.OverlayView;
import com.melmemex.fivetv.Theme;
import com.melmemex.fivetv.overlay.HighlightBox;
import com.melmemex.fivetv.overlay.LayoutItem;
import com.melmemex.fivetv.clockwidget.TextItem;

import java.util.ArrayList;

public class YesNoPrompt extends LayoutItem {
	public YesNoPrompt(OverlayView o, float x, float y, float w, float h, String lab, Bitmap ico, int yesv, int nov) {
		super(o, x, y, w, h);
		this.yesValue = yesv;
		this.noValue = nov;
		// The label row is added before setItems so it stays separate from the two selectable
		// buttons.
		this.setAutoCenter(false);
		TextItem ti = new TextItem();
		ti.text = lab;
		ti.textColor = Theme.windowTitle;
		ti.fillColor = Theme.windowTitleBackground;
		ti.align = 1;
		ti.icon = ico;
		// The label row cannot be pressed, so only the two buttons react.
		ti.setCanPress(false);
		this.setActiveItem(ti);
		ArrayList<HighlightBox> buttons = new ArrayList<>(2);
		ti = new TextItem();
		ti.text = MainActivity.appContext.getString(R.string.text_yes);
		ti.textColor = Theme.windowItem;
		ti.align = 1;
		ti.tag = "yes"; // not null
		buttons.add(ti);
		ti = new TextItem();
		ti.text = MainActivity.appContext.getString(R.string.text_no);
		ti.textColor = Theme.windowItem;
		ti.align = 1;
		// A null tag marks No. getAnswer looks only at the tag, not at the text or position.
		ti.tag = null;
		buttons.add(ti);
		this.setItems(buttons);
	}
	public int getAnswer() {
		// Returns yesValue when the selected button has a tag, and noValue otherwise.
		if (((TextItem) this.getSelectedItem()).tag != null)
			return this.yesValue;
		else
			return this.noValue;
	}
	/**
	 * Values returned by getAnswer. The constructor sets them and nothing changes them afterwards.
	 */
	private int yesValue = 0, noValue = 0;
}
