/*
 * Draws overlay widgets into a 960 by 540 ARGB bitmap with Robolectric's native graphics and
 * checks the results through pixels and returned values. Each test gets a fresh OverlayView,
 * bitmap and canvas from setUp. Taps are simulated by setting TouchTracker's static points before
 * a draw, and tearDown clears them. The tests cover a paged, tappable WheelList, a TextLabel that
 * scrolls when too long, a ButtonItem cycling its values, a progress bar's time labels and touch
 * percent, the guide's TimeScale, braced emphasis in a BarItem, and a CheckBoxItem's check colour.
 */
package com.melmemex.fivetv.overlay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import com.melmemex.fivetv.OverlayView;
import com.melmemex.fivetv.Theme;
import com.melmemex.fivetv.TouchTracker;
import com.melmemex.fivetv.clockwidget.BarItem;
import com.melmemex.fivetv.clockwidget.ButtonItem;
import com.melmemex.fivetv.clockwidget.CheckBoxItem;
import com.melmemex.fivetv.clockwidget.TextItem;
import com.melmemex.fivetv.clockwidget.TimeScale;
import com.melmemex.fivetv.overlay.progress.StandardProgressBar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

/** The drawing framework, drawn into real pixels. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land")
public class DrawingTest {

    private Bitmap bitmap;
    private Canvas canvas;
    private OverlayView overlay;

    @Before
    public void setUp() {
        overlay = new OverlayView(RuntimeEnvironment.getApplication());
        bitmap = Bitmap.createBitmap(960, 540, Bitmap.Config.ARGB_8888);
        canvas = new Canvas(bitmap);
    }

    @After
    public void tearDown() {
        // TouchTracker keeps its points in static state, so without the reset a tap would carry
        // over into later tests.
        TouchTracker.reset();
    }

    private void tap(float x, float y) {
        // The last and second points are set to the same spot, so the touch has no movement.
        TouchTracker.setLastPoint(x, y);
        TouchTracker.setSecondPoint(x, y);
    }

    private TextItem row(String text, int iconId) {
        TextItem item = new TextItem();
        item.text = text;
        item.textColor = Theme.windowItem;
        item.icon = Theme.getIcon(iconId);
        return item;
    }

    private WheelList window(int rows) {
        // Fractions of the screen: x 0.1, y 0.1, width 0.5, height 0.66; with rows 0.06 high, the
        // part below a one-row header holds (0.66 − 0.06) / 0.06 = 10 rows.
        WheelList list = new WheelList(overlay, 0.1f, 0.1f, 0.5f, 0.66f,
                Theme.windowBackground, Theme.selectionBackground, Theme.rolloverBackground);
        TextItem header = row("Channels", 2008);
        header.fillColor = Theme.windowTitleBackground;
        header.textColor = Theme.windowTitle;
        header.align = 1;
        list.setActiveItem(header);
        ArrayList<HighlightBox> items = new ArrayList<>();
        for (int i = 0; i < rows; i++) items.add(row("Channel " + (i + 1), 2018));
        list.setItems(items);
        return list;
    }

    /** Pixels that differ from the bitmap's first pixel, counted in a column range. */
    private int ink(int fromX, int toX) {
        // Pixel (0, 0) is taken as the background, so callers erase the bitmap before they draw
        // and count.
        int background = bitmap.getPixel(0, 0);
        int count = 0;
        for (int y = 0; y < bitmap.getHeight(); y++)
            for (int x = fromX; x < toX; x++)
                if (bitmap.getPixel(x, y) != background) count++;
        return count;
    }

    @Test
    public void wheelListSelectsPagesAndReportsTheRowTapped() throws Exception {
        WheelList list = window(30);
        // This 0.06 row height is the figure that the page size and the tap position below are
        // worked out from.
        assertEquals(0.06f, OverlayView.unitHeight, 1e-6);

        list.selectNext();
        assertEquals(1, list.getSelectedIndex());
        // 0.6 of height below the header holds 10 rows.
        list.pageDown();
        // From index 1, one page of 10 rows goes to 11; the two pages up go 11 to 1 and then stop
        // at 0 instead of wrapping.
        assertEquals(11, list.getSelectedIndex());
        list.pageUp();
        list.pageUp();
        assertEquals(0, list.getSelectedIndex());

        // The first draw lays the list out before the tap; the second draw is the one that reports
        // it.
        list.draw(canvas);
        // The top of the third row in pixels, two row heights below the rows' start; the tap goes
        // half a row (0.03 × 540) lower, at x 288, so it lands inside row index 2.
        float rowTop = (0.1f + OverlayView.unitSize + 2 * OverlayView.unitHeight) * 540;
        tap(0.3f * 960, rowTop + 0.03f * 540);
        int[] result = list.draw(canvas);
        assertEquals(2, result[0]);
        assertEquals(1, result[3]);

        // Saves the drawn window as target/window.png, which needs the target directory to exist.
        File png = new File("target/window.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    @Test
    public void textTooLongForItsBoxScrollsAndIsMeasured() throws Exception {
        String text = "A programme title far too long for the narrow box that shows it";
        TextLabel label = new TextLabel(text, Color.WHITE);
        label.setBounds(0.1f, 0.1f, 0.2f, 0.06f);
        // measure returns the full text width, which must exceed the box's 0.2 × 960 = 192 pixels.
        float width = label.measure(canvas);
        assertTrue(width > 0.2f * 960);
        label.setMarquee(true, 300, 0);
        // With the marquee on, draw returns the width clipped to the 192-pixel box, within one
        // pixel.
        assertEquals(0.2f * 960, label.draw(canvas), 1f);

        Bitmap first = bitmap.copy(Bitmap.Config.ARGB_8888, false);
        // After 150 ms the marquee has moved the text, so a redraw onto the cleared bitmap differs
        // from the first frame.
        Thread.sleep(150);
        bitmap.eraseColor(0);
        label.draw(canvas);
        assertFalse(first.sameAs(bitmap));

        // Without a marquee the text stays where it is.
        label.setMarquee(false, 0, 0);
        bitmap.eraseColor(0);
        label.draw(canvas);
        first = bitmap.copy(Bitmap.Config.ARGB_8888, false);
        Thread.sleep(150);
        bitmap.eraseColor(0);
        label.draw(canvas);
        assertTrue(first.sameAs(bitmap));
    }

    @Test
    public void buttonItemStepsThroughItsValues() {
        ButtonItem item = new ButtonItem();
        item.text = "EPG shift";
        item.values = new String[] {"-1", "0", "+1"};
        item.selectedIndex = 1;
        // Values wrap both ways: from 1, increment gives 2 and then 0, and decrement from 0 gives
        // 2.
        item.increment();
        assertEquals(2, item.selectedIndex);
        item.increment();
        assertEquals(0, item.selectedIndex);
        item.decrement();
        assertEquals(2, item.selectedIndex);
    }

    @Test
    public void progressBarDrawsBothTimesAtOneSizeAndTurnsATouchIntoAPercent() {
        StandardProgressBar bar = new StandardProgressBar();
        bar.setBounds(0.1f, 0.8f, 0.8f, 0.06f);
        bar.setTimeRange(0, 100, 50);
        bar.setTitle("10:00");
        bar.setSubtitle("11:00");
        // measure returns 0 while no touch is set, and it also sizes the two time labels whose
        // widths are read next.
        assertEquals(0f, bar.measure(canvas), 0f);
        assertTrue(bar.getLeftWidth() > 0);
        // The end time, which may take two lines, is as large as the start time on one.
        assertEquals(bar.getLeftWidth(), bar.getRightWidth(), 2f);

        // The track runs from 96 plus the left label's width to 864 minus the right label's width;
        // a tap a quarter of the way along, at the bar's vertical middle, must read as 25 percent.
        float left = 0.1f * 960 + bar.getLeftWidth();
        float right = 0.9f * 960 - bar.getRightWidth();
        tap(left + (right - left) / 4, (0.8f + 0.03f) * 540);
        assertEquals(25f, bar.measure(canvas), 0.5f);
    }

    @Test
    public void theGuidesTimeScaleShowsItsTimesOverItsBar() {
        TimeScale scale = new TimeScale();
        scale.fillColor = Theme.windowTitleBackground;
        // In pixels the rectangle is x 96 to 864 and y 54 to 86, the same area the loop below
        // scans.
        scale.setRect(0.1f, 0.1f, 0.8f, 0.06f);
        scale.onFocusLost();
        bitmap.eraseColor(Color.BLACK);
        scale.draw(canvas, null);
        // The times are in the window title's white, not dimmed by the bar.
        int brightest = 0;
        // The red channel is scanned across the bar; a value above 200 shows near-white text
        // rather than text dimmed by the bar's fill.
        for (int y = 54; y < 86; y++)
            for (int x = 96; x < 864; x++)
                brightest = Math.max(brightest, Color.red(bitmap.getPixel(x, y)));
        assertTrue(brightest > 200);
    }

    @Test
    public void barItemDrawsBracedTextEmphasised() {
        BarItem braced = new BarItem();
        // Both items show the same visible words; only the first marks a part with braces.
        braced.text = "{Category:} News";
        BarItem plain = new BarItem();
        plain.text = "Category: News";
        int[] ink = new int[2];
        BarItem[] items = {braced, plain};
        for (int i = 0; i < 2; i++) {
            bitmap.eraseColor(Color.BLACK);
            items[i].textColor = Color.WHITE;
            items[i].lineHeight = 0.06f;
            items[i].setRect(0.1f, 0.1f, 0.6f, 0.2f);
            items[i].onFocusLost();
            items[i].draw(canvas, null);
            // Counts every pixel that differs from the black background, over the full width, for
            // each item in turn.
            ink[i] = ink(0, 960);
        }
        // Bold strokes cover more pixels, and the braces are not drawn.
        assertTrue(ink[0] > ink[1]);
    }

    @Test
    public void checkBoxAndIconsDrawFromTheTheme() {
        assertNotNull(Theme.getIcon(2204));
        CheckBoxItem box = new CheckBoxItem();
        box.text = "Preview";
        box.textColor = Theme.windowItem;
        box.setRect(0.1f, 0.1f, 0.5f, 0.06f);
        box.onFocusLost();
        bitmap.eraseColor(Color.BLACK);
        box.setChecked(true, false);
        box.draw(canvas, null);
        // The check fills the middle of the icon slot at the row's start.
        float half = (0.06f - 0.016f) / 2;
        int x = Math.round(0.1f * 960 + (0.008f + half) * 540);
        int y = Math.round((0.1f + 0.008f + half) * 540);
        assertEquals(Theme.checkboxForeground, bitmap.getPixel(x, y));
    }
}
