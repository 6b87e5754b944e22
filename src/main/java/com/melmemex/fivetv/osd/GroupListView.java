/*
 * Lists channel groups for choosing one. Index 0 is always an entry for adding into a new group,
 * followed by one TextItem per group name, and the active item shows the chosen name as a title.
 * getSelectedGroup returns the selected name, or for index 0 opens a text dialog whose OK passes
 * the trimmed name to config.assignGroup. draw forwards the base list's result. A click at a
 * non-negative index that onIndexClicked accepts calls assignGroup with a null name, and result[4]
 * values 2 and 1 become single up and down key presses.
 */
package com.melmemex.fivetv.osd;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.text.InputType;
import android.text.TextUtils;
import android.widget.EditText;

import br.com.alfadev.alfatv.R;

import com.melmemex.fivetv.MainActivity;
import com.melmemex.fivetv.OverlayView;
import com.melmemex.fivetv.Theme;
import com.melmemex.fivetv.overlay.HighlightBox;
import com.melmemex.fivetv.overlay.WheelList;
import com.melmemex.fivetv.clockwidget.TextItem;

import java.util.ArrayList;

public class GroupListView extends WheelList {
	public GroupListView(OverlayView config) {
		super(config, 0, 0, 0, 0, 0, Theme.selectionBackground, Theme.rolloverBackground);
		setMargins(new float[] { 0.003F, 0, 0.003F, 0.006F });
		setInnerMargins(new float[] { 0.003F, 0, 0.003F, 0.006F });
		
		// setup active item
		TextItem selectedGroupName = new TextItem();
		selectedGroupName.fillColor = Theme.windowTitleBackground;
		selectedGroupName.textColor = Theme.windowTitle;
		selectedGroupName.align = 1;
		setActiveItem(selectedGroupName);
	}
	
	private void setGroupName(String name) {
		// Assumes activeItem is still the TextItem set in the constructor; any other type would
		// fail the cast.
		TextItem selectedGroupName = (TextItem) activeItem;
		selectedGroupName.text = name;
		setActiveItem(selectedGroupName);
	}
	
	private void showNewGroupDialog() {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(MainActivity.instance);
		alertDialogBuilder.setTitle(MainActivity.appContext.getString(R.string.text_add_into_a_new_group));
		final EditText input = new EditText(MainActivity.instance);
		input.setInputType(InputType.TYPE_CLASS_TEXT);
		input.setSingleLine();
		alertDialogBuilder.setView(input);
		alertDialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				String name = input.getText().toString().trim();
				// A name that is empty after trimming is ignored, and the dialog closes on either
				// button.
				if (!TextUtils.isEmpty(name)) {
					GroupListView.this.config.assignGroup(name, false);
				}
			}
		});
		alertDialogBuilder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});
		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
	}
	
	public void selectGroup(String groupName) {
		// A null name only blanks the title and keeps the current selection.
		if (groupName == null) {
			setGroupName("");
			return;
		}
		
		setGroupName(groupName);

		ArrayList<HighlightBox> items = getItems();
		if (items == null) {
			return;
		}
		
		int pos = 0;
		// The first TextItem whose text equals the name is selected; if none matches, the title
		// still shows the name but the selection stays where it was.
		for (HighlightBox item : items) {
			if (item instanceof TextItem && groupName.equals(((TextItem) item).text)) {
				selectIndex(pos);
				return;
			}
			
			pos++;
		}
	}

	@Override
	public int[] draw(Canvas canvas) {
		int result[] = super.draw(canvas);

		if (result != null) {
			if (result[0] >= 0 && onIndexClicked(result[0])) {
				config.assignGroup(null, false);
			}

			if (result[4] == 2) {
				config.onUpKey(false, 1);
			} else if (result[4] == 1) {
				config.onDownKey(false, 1);
			}
		}

		return result;
	}

	public void setGroups(ArrayList<String> groupNames) {
		// A null list still yields the add entry alone at index 0.
		int groupCount = groupNames == null ? 0 : groupNames.size();
		ArrayList<HighlightBox> groupItems = new ArrayList<>(1 + groupCount);
		TextItem addNewGroup = new TextItem();
		addNewGroup.textColor = Theme.windowItem;
		addNewGroup.text = MainActivity.appContext.getString(R.string.text_add_into_a_new_group);
		addNewGroup.icon = Theme.getIcon(2315);
		groupItems.add(addNewGroup);
		if (groupNames != null) {
			for (String name : groupNames) {
				TextItem groupItem = new TextItem();
				groupItem.textColor = Theme.windowItem;
				groupItem.text = name;
				groupItems.add(groupItem);
			}
		}

		setItems(groupItems);

		// reset currently selected group
		setGroupName("");
	}

	public void clearGroups() {
		// Unlike setGroups, this also removes the add entry.
		setItems(null);

		// reset currently selected group
		setGroupName("");
	}

	public String getSelectedGroup() {
		// Index 0 returns null and opens the dialog; the chosen group arrives later through
		// assignGroup, not as this return value.
		if (getSelectedIndex() == 0) {
			showNewGroupDialog();
			return null;
		} else {
			HighlightBox selectedItem = getSelectedItem();
			if (selectedItem instanceof TextItem) {
				return ((TextItem) selectedItem).text;
			} else {
				return null;
			}
		}
	}
}
