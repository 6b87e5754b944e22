/*
 * Shows an editable date-and-time row as twelve text cells (spacer, day, '.', month, '.', year,
 * space, hour, ':', minute, am/pm, spacer), all formatted from one Calendar. The constructor and
 * setTime fill the cells through refresh, which sets a flag so the next draw re-measures the cells
 * and recomputes the margins that centre the row. nextStep and previousStep only compute a shifted
 * timestamp for the selected field; the calendar changes only when setTime is called with a new
 * value.
 */
package com.melmemex.fivetv.clockwidget;

import android.graphics.Canvas;
import android.graphics.RectF;

import com.melmemex.fivetv.OverlayView;
import com.melmemex.fivetv.Theme;
import com.melmemex.fivetv.overlay.HighlightBox;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

public class ClockFace extends FocusableItem {

    /**
     * Every cell's text is formatted from this calendar in refresh, and computeStep works on a
     * copy of its millis rather than changing it.
     */
    private Calendar calendar = GregorianCalendar.getInstance();

    private TextItem leadingSpacer = new TextItem();

    private TextItem trailingSpacer = new TextItem();

    private TextItem dayMonthSeparator = new TextItem();

    private TextItem monthYearSeparator = new TextItem();

    private TextItem dateTimeSeparator = new TextItem();

    private TextItem hourMinuteSeparator = new TextItem();

    private TextItem day = new TextItem();

    private TextItem month = new TextItem();

    private TextItem year = new TextItem();

    private TextItem hour = new TextItem();

    private TextItem minute = new TextItem();

    private TextItem ampm = new TextItem();

    /**
     * Set by refresh and cleared by draw, so cell widths are measured again only after the texts
     * have changed.
     */
    private boolean update = true;


    /**
     * startTime is in epoch milliseconds; the calendar is set before refresh so the first cell
     * texts match it.
     */
    public ClockFace(long startTime)
    {
        calendar.setTimeInMillis(startTime);
        refresh(true);
        ArrayList<HighlightBox> boxes = new ArrayList<>(12);
        boxes.add(leadingSpacer);
        boxes.add(day);
        boxes.add(dayMonthSeparator);
        boxes.add(month);
        boxes.add(monthYearSeparator);
        boxes.add(year);
        boxes.add(dateTimeSeparator);
        boxes.add(hour);
        boxes.add(hourMinuteSeparator);
        boxes.add(minute);
        boxes.add(ampm);
        boxes.add(trailingSpacer);
        // Each row holds one cell's margins, in the same order as boxes; the first draw overwrites
        // them with measured widths.
        float[][] margins = {{0.003f, 0,  0.003f, 0},
                             {0.003f, 0,  0.003f, 0},
                             {0.003f, 0,  0.003f, 0},
                             {0.003f, 0,  0.003f, 0},
                             {0.003f, 0,  0.003f, 0},
                             {0.003f, 0,  0.003f, 0},
                             {0.003f, 0,  0.003f, 0},
                             {0.003f, 0,  0.003f, 0},
                             {0.003f, 0,  0.003f, 0},
                             {0.003f, 0,  0.003f, 0},
                             {0.003f, 0,  0.003f, 0},
                             {0.003f, 0,  0.003f, 0} };
        setItemsWithMargins(boxes, margins);
        // The minute field (9) is only selected once the items exist, because setItemsWithMargins
        // replaces the item set.
        setSelectedIndex(9);
    }


    /**
     * A false animation flag drops the field back to its unfocused look. A true flag restyles it,
     * and when updated is false it also clears the fill and outline colours so the cell starts out blank.
     */
    private void setItem(TextItem item, String text, boolean updated, boolean animation)
    {
        item.text = text;
        if (!animation) {
            item.onFocusLost();
        } else {
            item.align = 1;
            item.textColor = Theme.windowItem;
            if (!updated) {
                item.fillColor = 0;
                item.strokeColor = 0;
            }
            item.dirty = true;
            // Enabled state follows updated, so the date and time digits are enabled while
            // spacers, separators and the am/pm cell are not.
            item.setEnabled(updated);
        }
    }


    /**
     * columns is true only from the constructor, where it also fills the fixed spacer and
     * separator cells; setTime passes false, so only the digit and am/pm texts change and each
     * cell is reset through onFocusLost instead of restyled.
     */
    private void refresh(boolean columns)
    {
        if (columns) {
            setItem(leadingSpacer, null, false, true);
            setItem(trailingSpacer, null, false, true);
            setItem(dayMonthSeparator, ".", false, true);
            setItem(monthYearSeparator, ".", false, true);
            setItem(dateTimeSeparator, " ", false, true);
            setItem(hourMinuteSeparator, ":", false, true);
        }

        setItem(day, String.format(
                Locale.US, "%02d",
                calendar.get(Calendar.DATE)),
                true, columns);

        setItem(month, String.format(Locale.US, "%02d",
                calendar.get(Calendar.MONTH) + 1),
                true, columns);

        setItem(year, String.format(Locale.US, "%04d",
                calendar.get(Calendar.YEAR)),
                true, columns);

        // 24-hour mode shows HOUR_OF_DAY, otherwise Calendar.HOUR; e.g. 14:07 gives "14", or "02"
        // with "pm" in the am/pm cell.
        setItem(hour, String.format(Locale.US, "%02d",
                    (OverlayView.useTwentyFourHour)
                    ? calendar.get(Calendar.HOUR_OF_DAY)
                    : calendar.get(Calendar.HOUR)),
                true, columns);

        setItem(minute, String.format(Locale.US, "%02d",
                calendar.get(Calendar.MINUTE)),
                true, columns);

        // The am/pm text is null in 24-hour mode, which draw matches by giving that cell zero
        // width.
        setItem(ampm, (OverlayView.useTwentyFourHour)
                    ? null
                    : (calendar.get(Calendar.AM_PM) == Calendar.AM)
                    ? "am"
                    : "pm",
                false, columns);

        update = true;
    }


    /**
     * Calendar.add carries into larger fields, e.g. a minute step forward from 23:58 on 31 Dec
     * gives 00:03 on 1 Jan of the next year.
     */
    private long computeStep(boolean forward)
    {
        HighlightBox item = getSelectedItem();
        // Returns 0 instead of a time when the selection is not a text cell or, further down, is a
        // spacer, separator or the am/pm cell.
        if (!(item instanceof TextItem)) return 0;
        Calendar clone = GregorianCalendar.getInstance();
        clone.setTimeInMillis(calendar.getTimeInMillis());
        if (item == day) {
            clone.add(Calendar.DATE, (forward) ? 1 : -1);
        } else if (item == month) {
            clone.add(Calendar.MONTH, (forward) ? 1 : -1);
        } else if (item == year) {
            clone.add(Calendar.YEAR, (forward) ? 1 : -1);
        } else if (item == hour) {
            clone.add(Calendar.HOUR_OF_DAY, (forward) ? 1 : -1);
        } else if (item == minute) {
            clone.add(Calendar.MINUTE, forward ? 5 : -5);
        } else
            return 0;

        return clone.getTimeInMillis();
    }


    @Override
    public int draw(Canvas canvas, RectF box) {
        if (update) {
            float[] margins = new float[12];
            // Slots 1 to 10 get their measured text width times scaleW plus 30 %; e.g. if these
            // sum to 0.8, each spacer becomes (1 − 0.8) / 2 = 0.1.
            margins[1] = day.measure(canvas) * scaleW * 1.3f;
            margins[2] = dayMonthSeparator.measure(canvas) * scaleW * 1.3f;
            margins[3] = month.measure(canvas) * scaleW * 1.3f;
            margins[4] = monthYearSeparator.measure(canvas) * scaleW * 1.3f;
            margins[5] = year.measure(canvas) * scaleW * 1.3f;
            margins[6] = dateTimeSeparator.measure(canvas) * scaleW * 1.3f;
            margins[7] = hour.measure(canvas) * scaleW * 1.3f;
            margins[8] = hourMinuteSeparator.measure(canvas) * scaleW * 1.3f;
            margins[9] = minute.measure(canvas) * scaleW * 1.3f;
            margins[10] = (OverlayView.useTwentyFourHour) ?
                        0 : ampm.measure(canvas) * scaleW * 1.3f;
            // center the row by splitting the remaining width between both spacers
            margins[0] = (1f -
                    (margins[1] + margins[2] +
                    margins[3] + margins[4] +
                    margins[5] + margins[6] +
                    margins[7] + margins[8] +
                    margins[9] + margins[10])) / 2f;
            margins[11] = margins[0];
            setMarginValues(margins);
            setRect(originX, originY, scaleW, scaleH);
            update = false;
        }

        return super.draw(canvas, box);
    }

    /// ITEMVIEW INTERFACE \\\


    public void setTime(long time)
    {
        // Replaces the shown time, e.g. with a value from nextStep, and marks the layout for
        // re-measurement on the next draw.
        calendar.setTimeInMillis(time);
        refresh(false);
    }


    public long nextStep()
    {
        // Returns an absolute timestamp one step later for the selected field, or 0 when no field
        // applies.
        return computeStep(true);
    }


    public long previousStep()
    {
        return computeStep(false);
    }


    public long getCurrentTime()
    {
        return calendar.getTimeInMillis();
    }

}
