/*
 * Lets the user pick a moment in one channel's past schedule. The constructor keeps the events
 * that have already started and, when the channel has a timeshift window, have not ended before
 * that window. It shows them newest first as ButtonItems under a title with the channel's
 * signature, followed by one ClockFace for a free time. Selecting a slot expands it into twelve
 * evenly spaced times and collapses any other expanded slot. getSelectedTime parses the chosen
 * label back with the same timeFormat that produced it. alignToGrid keeps every clock time inside
 * the window, not after now, and on a five-minute step.
 */
package com.melmemex.fivetv.osd;

import java.text.DateFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

import com.melmemex.fivetv.OverlayView;
import com.melmemex.fivetv.Theme;
import com.melmemex.fivetv.channel.ChannelProgram;
import com.melmemex.fivetv.epg.EpgEvent;
import com.melmemex.fivetv.overlay.HighlightBox;
import com.melmemex.fivetv.overlay.LayoutItem;
import com.melmemex.fivetv.overlay.SelectionListener;
import com.melmemex.fivetv.clockwidget.ButtonItem;
import com.melmemex.fivetv.clockwidget.ClockFace;
import com.melmemex.fivetv.clockwidget.TextItem;

public class EpgTimelineView extends LayoutItem {
	private ChannelProgram epgData = null;
	private ArrayList<EpgEvent> programs = new ArrayList<>();
	private SimpleDateFormat timeFormat = null;
	
	public EpgTimelineView(OverlayView config, float x, float y, float width, float height, ChannelProgram epgData) {
		super(config, x, y, width, height);
		this.epgData = epgData;
		setListener(new SelectionListener() {
			@Override
			public void onTap() {
			}

			@Override
			public void onItemSelected(HighlightBox box, int index) {
				if (box == null || items == null) {
					return;
				}

				// At most one slot stays expanded: every other expanded slot is rebound in its
				// compact form before the selected one is expanded.
				for (int i = 0; i < items.size(); i++) {
					if (i != index && items.get(i) instanceof ButtonItem) {
						ButtonItem programSlot = (ButtonItem) items.get(i);
						if (programSlot.expanded) {
							bindSlot(programSlot, i, false);
							programSlot.onFocusLost();
						}
					}
				}

				// The ClockFace is not a ButtonItem, so selecting it only collapses the other
				// slots.
				if (box instanceof ButtonItem) {
					bindSlot((ButtonItem) box, index, true);
					box.onFocusLost();
				}
			}
		});

		TextItem titleBox = new TextItem();
		titleBox.text = epgData.signature;
		titleBox.textColor = Theme.windowTitle;
		titleBox.align = 1;
		titleBox.fillColor = Theme.windowTitleBackground;
		setActiveItem(titleBox);
		
		if (OverlayView.useTwentyFourHour) {
			timeFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.US);
		} else {
			DateFormatSymbols dfs = new DateFormatSymbols(Locale.getDefault());
			// Lowercase am/pm symbols are set here because this same format also parses labels in
			// getSelectedTime.
			dfs.setAmPmStrings(new String[] { "am", "pm" });
			timeFormat = new SimpleDateFormat("dd.MM.yyyy hh:mm a", Locale.US);
			timeFormat.setDateFormatSymbols(dfs);
		}

		long maxTime = System.currentTimeMillis();
		// No channel info, or a zero window, means no lower limit on past events.
		long timeShiftInterval = epgData.channelInfo != null ? epgData.channelInfo.timeshiftMillis : 0;
		if (epgData.schedule != null && epgData.schedule.events != null && epgData.schedule.events.size() > 0) {
			for (EpgEvent currentEvent : epgData.schedule.events) {
				// With a two-hour window at 20:00, an event that ended at 17:30 is skipped.
				if (timeShiftInterval > 0 && currentEvent.endTime < maxTime - timeShiftInterval) {
					continue;
				}
				
				if (currentEvent.startTime < maxTime) {
					programs.add(currentEvent);
				} else {
					// Reading stops at the first event that has not started, so later entries are
					// never examined.
					break;
				}
			}
		}

		// The extra place is for the ClockFace appended after the slots.
		ArrayList<HighlightBox> programSlots = new ArrayList<>(programs.size() + 1);
		long lastEventStartTime = 0;
		for (int i = 0; i < programs.size(); i++) {
			ButtonItem programSlot = new ButtonItem();
			// The last call binds slot size-1, which maps to programs[0], so this ends as the
			// earliest kept start. For events at 10:00, 11:00 and 12:00, the slots show 12:00,
			// 11:00 and 10:00, and the clock starts at 10:00.
			lastEventStartTime = bindSlot(programSlot, i, false);
			programSlots.add(programSlot);
		}

		// With no events the clock starts from now.
		if (lastEventStartTime <= 0) {
			lastEventStartTime = System.currentTimeMillis();
		}
		
		long clockStartTime = alignToGrid(lastEventStartTime);
		programSlots.add(new ClockFace(clockStartTime));
		setItems(programSlots);
	}

	/**
	 * Clamps the time to the timeshift window and to now, then floors it to 300,000 ms: 10:07:42
	 * becomes 10:05:00.
	 */
	private long alignToGrid(long epochTime) {
		long maxTime = System.currentTimeMillis();
		long timeShiftInterval = epgData.channelInfo != null ? epgData.channelInfo.timeshiftMillis : 0;
		if (timeShiftInterval > 0) {
			long minTime = maxTime - timeShiftInterval;
			if (epochTime < minTime) {
				epochTime = minTime;
			}
		}

		if (epochTime > maxTime) {
			epochTime = maxTime;
		}

		// round to 5 minutes
		return epochTime - epochTime % (5 * 60 * 1000L);
	}

	private long bindSlot(ButtonItem programSlot, int pos, boolean expand) {
		// Slot indexes count from the newest event: with 3 programs, slot 0 is programs[2]. An
		// index beyond them, such as the ClockFace, returns 0.
		pos = programs.size() - pos - 1;
		if (pos < 0 || pos >= programs.size()) {
			return 0;
		}

		programSlot.textColor = Theme.windowItem;
		programSlot.text = programs.get(pos).title;
		if (!expand) {
			programSlot.values = new String[] { timeFormat.format(programs.get(pos).startTime) };
			programSlot.textScale = 1;
			programSlot.expanded = false;
			programSlot.bgColor = 0;
			programSlot.selectedBgColor = 0;
			programSlot.centerColor = 0;
			programSlot.fgColor = 0;
		} else {
			// Twelve labels run from the start toward now, or toward the end if the event
			// finished. With a start at 10:00 and an end at 11:00, steps of 300,000 ms give 10:00
			// to 10:55, so the last label never reaches the end.
			String[] labels = new String[12];
			long now = System.currentTimeMillis();
			if (programs.get(pos).endTime <= now) {
				now = programs.get(pos).endTime;
			}

			long epgProgramInterval = (now - programs.get(pos).startTime) / labels.length;
			for (int i = 0; i < labels.length; i++) {
				labels[i] = timeFormat.format(programs.get(pos).startTime + i * epgProgramInterval);
			}

			programSlot.values = labels;
			programSlot.textScale = 0.725F;
			programSlot.expanded = true;
			programSlot.bgColor = Theme.spinnerPosBackground;
			programSlot.selectedBgColor = Theme.spinnerPosSelectedBackground;
			programSlot.centerColor = Theme.spinnerPosCenter;
			programSlot.fgColor = Theme.spinnerPosForeground;
		}

		// Rebinding always moves the selection back to the first label, the event start.
		programSlot.selectedIndex = 0;
		programSlot.valueColor = Theme.windowItem;
		programSlot.columns = 1;
		programSlot.setTitleWeight(0.65F);
		return programs.get(pos).startTime;
	}
	
	@Override
	public void selectNext() {
		HighlightBox selectedItem = getSelectedItem();
		if (selectedItem instanceof ClockFace) {
			ClockFace clockFace = (ClockFace) selectedItem;
			// While the ClockFace is selected, selectNext changes its time by previousStep,
			// aligned, instead of moving the selection; selectPrevious mirrors this with nextStep.
			long time = alignToGrid(clockFace.previousStep());
			clockFace.setTime(time);
		} else {
			super.selectNext();
		}
	}

	@Override
	public void selectPrevious() {
		HighlightBox selectedItem = getSelectedItem();
		if (selectedItem instanceof ClockFace) {
			ClockFace clockFace = (ClockFace) selectedItem;
			long time = alignToGrid(clockFace.nextStep());
			clockFace.setTime(time);
		} else {
			super.selectPrevious();
		}
	}

	public void stepForward() {
		HighlightBox selectedItem = getSelectedItem();
		if (selectedItem instanceof ButtonItem) {
			ButtonItem programSlot = (ButtonItem) selectedItem;
			programSlot.decrement();
		} else if (selectedItem instanceof ClockFace) {
			ClockFace clockFace = (ClockFace) selectedItem;
			// At clock step 9 the selection moves on instead, provided the list holds more than
			// the clock; stepBack does the same at step 1.
			if (clockFace.getStep() == 9 && items != null && items.size() > 1) {
				super.selectNext();
			} else {
				clockFace.advance();
			}
		}
	}
	
	public void stepBack() {
		HighlightBox selectedItem = getSelectedItem();
		if (selectedItem instanceof ButtonItem) {
			ButtonItem programSlot = (ButtonItem) selectedItem;
			programSlot.increment();
		} else if (selectedItem instanceof ClockFace) {
			ClockFace clockFace = (ClockFace) selectedItem;
			if (clockFace.getStep() == 1 && items != null && items.size() > 1) {
				super.selectPrevious();
			} else {
				clockFace.retreat();
			}
		}
	}

	/**
	 * @return the time shown by the selected program slot or clock face, 0 if there is none
	 */
	public long getSelectedTime() {
		HighlightBox selectedItem = getSelectedItem();
		if (selectedItem instanceof ButtonItem) {
			ButtonItem programSlot = (ButtonItem) selectedItem;
			try {
				// Labels hold only day and minute, so the result drops seconds, and a label that
				// fails to parse gives 0.
				return timeFormat.parse(programSlot.values[programSlot.selectedIndex]).getTime();
			} catch (ParseException ex) {
				return 0;
			}
		} else if (selectedItem instanceof ClockFace) {
			return ((ClockFace) selectedItem).getCurrentTime();
		}

		return 0;
	}

	/**
	 * @return the end time of the selected program; for the clock face, two hours after its time,
	 * but not later than now
	 */
	public long getSelectedEndTime() {
		HighlightBox selectedItem = getSelectedItem();
		if (selectedItem instanceof ClockFace) {
			long now = System.currentTimeMillis();
			long endTime = getSelectedTime();
			// A clock time more than two hours back gets a two-hour span, so three hours ago ends
			// one hour ago; a nearer time ends now.
			if (now - endTime > 2 * 3600 * 1000L) {
				endTime += 2 * 3600 * 1000L;
			} else {
				endTime = now;
			}
			return endTime;
		} else {
			// Uses the same newest-first mapping as bindSlot, and an index outside the programs
			// gives 0.
			int pos = this.programs.size() - getSelectedIndex() - 1;
			if (pos < 0 || pos >= programs.size()) {
				return 0;
			}

			return this.programs.get(pos).endTime;
		}
	}
	
	public ChannelProgram getEpgData() {
		return epgData;
	}
}
