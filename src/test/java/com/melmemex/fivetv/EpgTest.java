/*
 * Drives the running app through Robolectric with remote key presses and checks four features
 * against the channels that startWithProvider returns: the schedule list and its details popup,
 * the programme grid, reminders, and archive playback. Each test starts the app through its own
 * StartTest helper, and tearDown stops it afterwards. The screen helper draws the overlay into a
 * 960x540 bitmap, the size the landscape qualifier sets, and can write it out as a PNG. Time moves
 * by idling the main looper, and DataTest.await polls for player state that a later message or
 * thread sets.
 */
package com.melmemex.fivetv;

import static com.melmemex.fivetv.StartTest.overlay;
import static com.melmemex.fivetv.StartTest.press;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.KeyEvent;

import com.melmemex.fivetv.channel.ChannelProgram;
import com.melmemex.fivetv.clockwidget.BarItem;
import com.melmemex.fivetv.clockwidget.ButtonItem;
import com.melmemex.fivetv.clockwidget.LabeledPanel;
import com.melmemex.fivetv.epg.EpgEvent;
import com.melmemex.fivetv.epg.ReminderStore;
import com.melmemex.fivetv.player.PlayerController;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Locale;

/** The EPG windows, reminders and catch-up in the running app, over the stand-in provider's guide. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land")
public class EpgTest {

    /**
     * Each test class instance gets its own helper, so every test begins with its own start call
     * and ends in the tearDown below.
     */
    private final StartTest app = new StartTest();

    @After
    public void tearDown() throws Exception {
        app.tearDown();
    }

    /**
     * Draws the current overlay over a black background and returns the bitmap. A null name skips
     * the file, for callers that only need a drawing pass; the grid test relies on a draw to act
     * on the touch points it sets just before.
     */
    private static Bitmap screen(String name) throws Exception {
        Bitmap screen = Bitmap.createBitmap(960, 540, Bitmap.Config.ARGB_8888);
        screen.eraseColor(Color.BLACK);
        overlay().draw(new Canvas(screen));
        // FileOutputStream throws if the target folder is missing under the working directory, so
        // a named capture fails the test in that case.
        if (name != null)
            try (FileOutputStream out = new FileOutputStream(new File("target/" + name + ".png"))) {
                // PNG is lossless, so the quality argument of 100 has no effect on the output.
                screen.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        return screen;
    }

    @Test
    public void theScheduleStepsToTheNextProgrammeAndOkShowsItsDetails() throws Exception {
        // Index 0 is the channel whose details are checked below as "Demo News".
        ChannelProgram news = app.startWithProvider().get(0);
        // OK opens the channel list and INFO opens the schedule of the selected channel.
        press(KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_INFO);
        assertNotNull(overlay().schedule);
        // RIGHT steps from the current programme to the next one, and OK opens its details popup.
        press(KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_CENTER);
        screen("schedule");
        EpgEvent next = news.nextSlot;
        ArrayList<?> rows = overlay().epgPopup.getItems();
        // The expected text follows the app's 12/24-hour setting. With the 12-hour pattern,
        // Locale.US writes the marker as AM or PM, so the shown text is upper-cased before the
        // comparison, whatever case the popup uses.
        SimpleDateFormat format = new SimpleDateFormat(OverlayView.useTwentyFourHour ? "dd.MM.yyyy HH:mm" : "dd.MM.yyyy hh:mm a", Locale.US);
        // Expected row order: channel name, start, end, genre, then the description as a BarItem
        // at index 4.
        assertEquals("Demo News", ((ButtonItem) rows.get(0)).values[0]);
        assertEquals(format.format(next.startTime), ((ButtonItem) rows.get(1)).values[0].toUpperCase(Locale.US));
        assertEquals(format.format(next.endTime), ((ButtonItem) rows.get(2)).values[0].toUpperCase(Locale.US));
        assertEquals("News", ((ButtonItem) rows.get(3)).values[0]);
        assertEquals(next.description, ((BarItem) rows.get(4)).text);
        // BACK closes only the details popup and leaves the schedule open.
        press(KeyEvent.KEYCODE_BACK);
        assertNull(overlay().epgPopup);
        assertNotNull(overlay().schedule);
    }

    @Test
    public void theGridShowsTheProgrammesMovesInTimeAndATappedRowPlaysItsChannel() throws Exception {
        ArrayList<ChannelProgram> channels = app.startWithProvider();
        // GUIDE opens the grid, and DOWN moves the selection to the second channel, where the
        // current programme is selected.
        press(KeyEvent.KEYCODE_GUIDE, KeyEvent.KEYCODE_DPAD_DOWN);
        screen(null);
        assertEquals(channels.get(1).currentSlot.title, overlay().grid.getSelectedProgram().title);
        // RIGHT moves forward in time along the same channel to its next programme.
        press(KeyEvent.KEYCODE_DPAD_RIGHT);
        screen(null);
        screen("grid");
        assertEquals(channels.get(1).nextSlot.title, overlay().grid.getSelectedProgram().title);

        // A tap on the third row, past the header.
        float y = (0.05f + OverlayView.unitSize + 2.5f * OverlayView.unitHeight) * 540;
        // y is in screen-height units: 0.05 plus unitSize passes the header, and 2.5 row heights
        // land in the middle of the third row (rows 0 and 1 fill 2 units). Multiplying by 540
        // gives pixels. Setting both points to the same spot makes a tap, not a drag.
        TouchTracker.setLastPoint(480, y);
        TouchTracker.setSecondPoint(480, y);
        screen(null);
        // TouchTracker holds these points in static state, so it is reset before anything else
        // could read the tap.
        TouchTracker.reset();
        // The third row belongs to Demo Movies, so the tap must have tuned to it.
        assertEquals("Demo Movies", MainActivity.instance.player.getCurrentChannel().signature);
    }

    /** The marks on the schedule's row of the programme. */
    private static ArrayList<Bitmap> marks(EpgEvent event) throws Exception {
        // The draw also writes reminder.png. The images of the matching LabeledPanel are returned
        // as they are, so a row with no marks gives null.
        screen("reminder");
        for (Object row : overlay().schedule.getItems())
            if (row instanceof LabeledPanel && event.title.equals(((LabeledPanel) row).titleText))
                return ((LabeledPanel) row).images;
        // Reached when no LabeledPanel in the schedule carries the programme's title.
        throw new AssertionError("no row of " + event.title);
    }

    @Test
    public void aReminderOnAComingProgrammeShowsItsIconAndTellsOfItWhenItStarts() throws Exception {
        ChannelProgram news = app.startWithProvider().get(0);
        press(KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_INFO, KeyEvent.KEYCODE_DPAD_RIGHT);
        // Before any reminder, the next programme's row carries no images.
        assertNull(marks(news.nextSlot));
        // The first OK opens the programme's details and the second sets the reminder, as the next
        // assertion checks.
        press(KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(ReminderStore.isScheduled(news.nextSlot, news));
        // Bitmap does not override equals, so this checks that the row holds the very bitmap
        // Theme.getIcon returns.
        assertEquals(Theme.getIcon(3003), marks(news.nextSlot).get(0));

        press(KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_BACK);
        // Idles the looper until one second past the next programme's start, so the reminder due
        // at that time has run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(news.nextSlot.startTime - System.currentTimeMillis() + 1000));
        // A reminder that has fired is no longer scheduled.
        assertFalse(ReminderStore.isScheduled(news.nextSlot, news));
        // OK on the reminder tunes to its channel and leaves no channel list open.
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals("Demo News", MainActivity.instance.player.getCurrentChannel().signature);
        assertNull(overlay().channelList);
    }

    /**
     * Keeps only the digits of the utc query parameter. The pattern needs an & after them; without
     * it replaceAll returns the URL unchanged, and parseLong throws NumberFormatException.
     */
    private static long utc(String url) {
        return Long.parseLong(url.replaceAll(".*\\?utc=(\\d+)&.*", "$1"));
    }

    @Test
    public void anArchiveStartPlaysTheCatchUpUrlAndSeeksMoveByTheStepShown() throws Exception {
        ChannelProgram news = app.startWithProvider().get(0);
        PlayerController player = MainActivity.instance.player;
        // The schedule, back to the programme before, its details, the archive picker, play.
        press(KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_INFO, KeyEvent.KEYCODE_DPAD_LEFT,
                KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_DPAD_CENTER);
        // The archive picker opens for a programme that has already started.
        assertNotNull(overlay().archive);
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        String url = player.getCurrentChannel().archiveUrl;
        assertTrue(url, url.startsWith("http://iptv-provider.example/live/demo/demo123/1.ts?utc="));
        // The URL carries seconds and startTime is in milliseconds. For example, a start of
        // 1700000000000 ms gives utc=1700000000.
        assertEquals(news.currentSlot.startTime / 1000, utc(url));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Waits until the player is started and ready before seeking, so the presses act on a
        // running stream.
        DataTest.await(() -> player.isStarted() && player.isReady());
        // Two RIGHT presses; the extra 1100 ms of looper time lets the resulting seek rebuild the
        // archive URL.
        press(KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_RIGHT);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        long moved = utc(player.getCurrentChannel().archiveUrl) - news.currentSlot.startTime / 1000;
        // The shown step is 10 s, so two presses move the URL's utc by 20 s. The bound up to 24
        // allows for the seconds already played before the seek.
        assertTrue("moved " + moved, moved >= 20 && moved < 25);

        // A file: LEFT goes back by the 10 s shown.
        player.playUrl("http://iptv-provider.example/film.mkv", "film", 0, 30000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Waits until playback of the file has reached 30000 ms, where the LEFT press starts from.
        DataTest.await(() -> player.isStarted() && player.getPosition() >= 30000);
        press(KeyEvent.KEYCODE_DPAD_LEFT);
        // The position is read right after the press, before the looper has applied the seek.
        long position = player.getPosition();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        // Expects a move back of 10000 ms within 1500 ms; from 31000 the position should settle
        // near 21000.
        DataTest.await(() -> Math.abs(player.getPosition() - (position - 10000)) < 1500);
    }
}
