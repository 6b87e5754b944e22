/*
 * Drives the running app by remote keys, touches and dialog clicks. It checks the control bar, the
 * context menus of the channel list, schedule and file browser, playlists, groups, EPG assignment,
 * the on-screen remote, the volume bar, file resume and the exit prompt. The controlBar and
 * contextMenu helpers open a menu, step to an entry and confirm it. Persistence is checked by
 * tearing the app down and starting it again, through restart or the same steps written out
 * inline, and then reading the preferences, channels and DecoderCache the new run loads. Looper
 * idling and DataTest.await sit between steps whose effects arrive in later messages or background
 * work.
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

import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.melmemex.fivetv.channel.ChannelProgram;
import com.melmemex.fivetv.clockwidget.TextItem;
import com.melmemex.fivetv.epg.ReminderStore;
import com.melmemex.fivetv.player.DecoderCache;
import com.melmemex.fivetv.player.PlayerController;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;

/** The menus and bars of the running app, by the remote's keys. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land")
public class MenusTest {

    /**
     * Each test gets its own helper; tests that restart call its tearDown and start methods
     * several times on the same instance.
     */
    private final StartTest app = new StartTest();

    @After
    public void tearDown() throws Exception {
        app.tearDown();
    }

    /** MENU, RIGHT to the button, OK. */
    private static void controlBar(int button) {
        // button is a zero-based position, reached by that many RIGHT presses from the first
        // button. Because the bar must be closed after OK, the helper can be called again straight
        // away.
        press(KeyEvent.KEYCODE_MENU);
        assertNotNull(overlay().controls);
        for (int i = 0; i < button; i++)
            press(KeyEvent.KEYCODE_DPAD_RIGHT);
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        assertNull(overlay().controls);
    }

    @Test
    public void eachButtonOfTheControlBarDoesItsAction() throws Exception {
        app.startWithProvider();
        PlayerController player = MainActivity.instance.player;
        // CHANNEL_DOWN tunes to a channel, so the player has a stream to pause, stop and query.
        press(KeyEvent.KEYCODE_CHANNEL_DOWN);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        DataTest.await(() -> player.isStarted() && player.isReady());

        // Button 0 toggles pause, so two calls pause and then resume.
        controlBar(0);
        assertTrue(player.isPaused());
        controlBar(0);
        assertFalse(player.isPaused());
        controlBar(3);
        AlertDialog tracks = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(tracks.isShowing());
        // The aspect entry is fifth from the end of the tracks dialog's list, so adding or
        // removing entries after it changes this index.
        assertEquals("Aspect: 16:9", tracks.getListView().getAdapter().getItem(
                tracks.getListView().getAdapter().getCount() - 5).toString());
        tracks.dismiss();
        controlBar(4);
        // Button 4 leaves work queued on the overlay's update thread.
        assertTrue(overlay().updateThread.hasPendingWork());
        controlBar(5);
        assertTrue(overlay().isSettingsVisible());
        // BACK closes the settings that button 5 opened, so the control bar can open again.
        press(KeyEvent.KEYCODE_BACK);
        controlBar(1);
        assertFalse(player.isStarted());
        // No assertion follows button 2; controlBar still checks that the bar closes.
        controlBar(2);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theControlBarsBottomRowShowsTheProgressWhileTheInfoBarIsHidden() throws Exception {
        app.startWithProvider();
        press(KeyEvent.KEYCODE_CHANNEL_DOWN);
        // Waits until the info bar is hidden, the state in which the control bar's bottom row
        // draws the progress.
        DataTest.await(() -> !overlay().infoBar.isVisible(true));
        press(KeyEvent.KEYCODE_MENU);
        Bitmap screen = Bitmap.createBitmap(960, 540, Bitmap.Config.ARGB_8888);
        screen.eraseColor(android.graphics.Color.BLACK);
        overlay().draw(new Canvas(screen));
        int drawn = 0;
        // Counts non-black pixels in a 460 by 25 band beside the buttons. More than 1000 of its
        // 11500 pixels must be drawn.
        for (int y = 500; y < 525; y++)
            for (int x = 400; x < 860; x++)
                if (screen.getPixel(x, y) != android.graphics.Color.BLACK)
                    drawn++;
        assertTrue("the progress beside the buttons", drawn > 1000);
    }

    /** MENU on the channel list, DOWN to the entry, LEFT or RIGHT to a choice, OK. */
    private static void contextMenu(int action, int... steps) {
        // Presses DOWN at most 20 times until the selected entry's type equals action. If none
        // matches, OK still acts on whatever entry is then selected. The steps then change that
        // entry's choice before OK, and the menu must be closed afterwards.
        press(KeyEvent.KEYCODE_MENU);
        for (int i = 0; i < 20 && overlay().menu.getSelectedType() != action; i++)
            press(KeyEvent.KEYCODE_DPAD_DOWN);
        press(steps);
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        assertNull(overlay().menu);
    }

    private static String listed(int row) {
        // Throws ClassCastException if the row is not a TextItem.
        return ((TextItem) overlay().channelList.getItems().get(row)).text;
    }

    @Test
    public void theContextMenuChangesAChannelAndTheListAndTheyAreKeptForTheNextStart() throws Exception {
        ArrayList<ChannelProgram> channels = app.startWithProvider();
        ChannelProgram sport = channels.get(1);
        // Demo News plays, then Demo Movies, the one before it.
        press(KeyEvent.KEYCODE_CHANNEL_UP);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        press(KeyEvent.KEYCODE_CHANNEL_UP);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // OK opens the list on the playing channel, Demo Movies, and UP selects Demo Sport above
        // it.
        press(KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_DPAD_UP);
        assertEquals("Demo Sport", listed(overlay().channelList.getSelectedIndex()));
        // A long OK opens the context menu too, and plays nothing.
        KeyEvent ok = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER);
        // A down event, a repeat flagged as a long press, then an up. The long press must open the
        // menu, and the release must not play the channel.
        MainActivity.instance.dispatchKeyEvent(ok);
        MainActivity.instance.dispatchKeyEvent(KeyEvent.changeTimeRepeat(ok, 500, 1, KeyEvent.FLAG_LONG_PRESS));
        MainActivity.instance.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER));
        assertNotNull(overlay().menu);
        press(KeyEvent.KEYCODE_BACK);
        assertNotNull(overlay().channelList);

        // After these three entries, the third with three RIGHT steps, the selected channel is a
        // favourite, locked, and has the "hw" decoder kept under its URL.
        contextMenu(4);
        contextMenu(5);
        contextMenu(19, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertTrue(sport.favorite);
        assertTrue(sport.locked);
        // DecoderCache is keyed by the URL from getChannelUrl, the same key a restart looks up.
        assertEquals("hw", DecoderCache.get(PlayerController.getChannelUrl(sport)).decoder);
        // Favourites only, then all again.
        contextMenu(11);
        // Entry 11 toggles between favourites only (one channel) and all three channels.
        assertEquals(1, overlay().channelList.getItems().size());
        contextMenu(11);
        assertEquals(3, overlay().channelList.getItems().size());
        // Adaptive sorting: the channels chosen or played last first.
        contextMenu(15);
        // The order is Demo Sport, selected last, then Demo Movies, played last, then Demo News.
        assertEquals("Demo Sport", listed(0));
        assertEquals("Demo Movies", listed(1));
        assertEquals("Demo News", listed(2));
        // Two RIGHT steps choose the table view, which makes OK open the grid after the restart
        // below.
        contextMenu(13, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_RIGHT);

        app.tearDown();
        app.startStub();
        MainActivity restarted = StartTest.startApp();
        // The await returns null, and keeps polling, until all three channels are loaded; then it
        // returns Demo Sport at index 1.
        ChannelProgram kept = DataTest.await(() -> restarted.overlay.channels != null
                && restarted.overlay.channels.size() == 3 ? restarted.overlay.channels.get(1) : null);
        assertTrue(kept.favorite);
        assertTrue(kept.locked);
        // Only the channel changed above is a favourite after the restart.
        assertFalse(restarted.overlay.channels.get(0).favorite);
        assertEquals("hw", DecoderCache.get(PlayerController.getChannelUrl(kept)).decoder);
        // The view chosen, the table: OK opens the grid.
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        assertNotNull(overlay().grid);
        assertTrue(MainActivity.prefs.getBoolean("pref_key_channels_list_adaptive_sorting", false));

        // In the groups management the menu hides a channel, which the list then leaves out.
        MainActivity.prefs.edit().putInt("pref_key_channels_view", 0)
                .putBoolean("pref_key_channels_list_adaptive_sorting", false)
                .putBoolean("pref_key_groups_management_mode", true).commit();
        restart();
        // OK opens the list, and DOWN selects the second channel, which entry 6 then hides.
        press(KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_DPAD_DOWN);
        contextMenu(6);
        assertTrue(overlay().channels.get(1).hidden);
        // In the EPG assign mode the menu shifts the guide of a channel by hours.
        MainActivity.prefs.edit().putBoolean("pref_key_groups_management_mode", false)
                .putBoolean("pref_key_epgs_assign_mode", true).commit();
        restart();
        // The hidden flag survives the restart; the channel list then shows two of the three
        // channels.
        assertTrue(overlay().channels.get(1).hidden);
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals(2, overlay().channelList.getItems().size());
        // Waits until the guide is loaded, so the first event's start time is read after any
        // update.
        DataTest.await(() -> !overlay().updateThread.hasPendingWork());
        long first = overlay().channels.get(0).schedule.events.get(0).startTime;
        // Two LEFT steps set a shift of -2 hours, so every event moves back 2 * 3600000 = 7200000
        // ms, with the value kept across restarts.
        contextMenu(21, KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_LEFT);
        ChannelProgram news = overlay().channels.get(0);
        assertEquals(-2, news.tvgShift);
        assertEquals(first - 2 * 3600000L, news.schedule.events.get(0).startTime);
        assertEquals(-2, restart().overlay.channels.get(0).tvgShift);
    }

    /** The app started again on what the last run kept. */
    private MainActivity restart() throws Exception {
        // Callers must have written any preferences before this call. The wait counts all three
        // channels, hidden ones included, before returning the new activity for its overlay to be
        // read.
        app.tearDown();
        app.startStub();
        MainActivity restarted = StartTest.startApp();
        DataTest.await(() -> restarted.overlay.channels != null && restarted.overlay.channels.size() == 3);
        return restarted;
    }

    @Test
    public void theContextMenuOfAScheduleSetsAReminderOfItsProgrammeAndHidesIt() throws Exception {
        ChannelProgram news = app.startWithProvider().get(0);
        // Opens the schedule of Demo News and moves to its next programme, whose reminder entry 16
        // sets.
        press(KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_INFO, KeyEvent.KEYCODE_DPAD_RIGHT);
        contextMenu(16);
        assertTrue(ReminderStore.isScheduled(news.nextSlot, news));
        // Entry 3 closes the schedule and returns to the channel list.
        contextMenu(3);
        assertNull(overlay().schedule);
        assertNotNull(overlay().channelList);
    }

    @Test
    public void theManagedListIsSortedByNameAndKeptInTheOrderSaved() throws Exception {
        app.startWithProvider();
        // Management mode takes effect only on the next start, hence the restart that follows.
        MainActivity.prefs.edit().putBoolean("pref_key_channels_management_mode", true).commit();
        restart();
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        contextMenu(26);
        // Sorted by name, Demo Movies comes first and Demo Sport last.
        assertEquals("Demo Movies", listed(0));
        assertEquals("Demo Sport", listed(2));
        // After entry 25 and a second sort, Demo Movies is still first, and the saved order puts
        // it first after a restart.
        contextMenu(25);
        contextMenu(26);
        assertEquals("Demo Movies", listed(0));
        assertEquals("Demo Movies", restart().overlay.channels.get(0).signature);
    }

    @Test
    public void theListShowsTheChannelsOfThePlaylistsChosenAndKeepsTheChoice() throws Exception {
        File own = new File(Environment.getExternalStorageDirectory(), "own.m3u");
        // A one-channel M3U playlist in external storage.
        Files.write(own.toPath(), "#EXTM3U\n#EXTINF:-1,Own Channel\nhttp://iptv-provider.example/own.ts\n".getBytes());
        app.startWithProvider();
        // A second playlist, given in the settings.
        MainActivity.prefs.edit().putString("pref_key_playlist_1", own.getPath() + ";m3u;Own;0").commit();
        // Opening and leaving the settings makes the app reload its playlists; the wait then
        // expects the three provider channels plus the one from the file.
        overlay().showSettings(false, false);
        shadowOf(Looper.getMainLooper()).idle();
        press(KeyEvent.KEYCODE_BACK);
        DataTest.await(() -> overlay().channels.size() == 4);
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        contextMenu(7);
        AlertDialog playlists = ShadowAlertDialog.getLatestAlertDialog();
        // Clicking the first item and confirming leaves only the channel from the file in the
        // list.
        shadowOf(playlists).clickOnItem(0);
        playlists.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, overlay().channelList.getItems().size());
        assertEquals("Own Channel", listed(0));

        app.tearDown();
        app.startStub();
        MainActivity restarted = StartTest.startApp();
        DataTest.await(() -> restarted.overlay.channels != null && restarted.overlay.channels.size() == 4);
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals("Own Channel", listed(0));
        // The playlist choice survives the restart.
        assertEquals(1, overlay().channelList.getItems().size());
    }

    @Test
    public void anEpgChannelGivenToAPlaylistChannelGivesItThatProgrammeList() throws Exception {
        // Written before the start, so the first run already uses the EPG assign mode.
        StartTest.prefs().edit().putBoolean("pref_key_epgs_assign_mode", true).commit();
        ArrayList<ChannelProgram> channels = app.startWithProvider();
        // The guide must be loaded before a channel of it can be assigned.
        DataTest.await(() -> !overlay().updateThread.hasPendingWork());
        ChannelProgram sport = channels.get(1);
        // The list on Demo News, the guide's channels beside it, DOWN from its own to Demo Sport's.
        press(KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_CENTER);
        ChannelProgram news = channels.get(0);
        // Demo News now takes Demo Sport's guide id and programmes, and keeps the id after a
        // restart.
        assertEquals("sport.demo", news.epgId);
        assertEquals(sport.currentSlot.title, news.currentSlot.title);
        assertEquals("sport.demo", restart().overlay.channels.get(0).epgId);
    }

    @Test
    public void aChannelPutIntoANewGroupShowsInIt() throws Exception {
        app.startWithProvider();
        MainActivity.prefs.edit().putBoolean("pref_key_groups_management_mode", true).commit();
        restart();
        // The list on Demo News, the groups beside it, their first row: a new group.
        press(KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_DPAD_RIGHT);
        // Selects the first row of the group list directly, the entry for a new group.
        overlay().groups.selectIndex(0);
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        AlertDialog name = ShadowAlertDialog.getLatestAlertDialog();
        ((android.widget.EditText) shadowOf(name).getView()).setText("Kids");
        name.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Kids", overlay().channels.get(0).group);
        // Row 0 stays the new-group entry, so the new group appears at row 1.
        assertEquals("Kids", ((TextItem) overlay().groups.getItems().get(1)).text);
        assertEquals("Kids", restart().overlay.channels.get(0).group);
    }

    /** A tap on a button of the on-screen remote, shown at the right edge: its column and row. */
    private static void tapRemote(int column, int row) {
        // Layout in screen-height units, where the screen is 960/540 wide. Buttons are size = 1.5
        // unitHeight with margins of 0.1 size, and the tab's width follows the icon's aspect
        // ratio. The block is placed at the right edge and centred vertically. For example,
        // unitHeight 0.1 gives size 0.15, a block height of 0.48 and a top of 0.26. The tap goes
        // to the centre of the chosen cell, converted to pixels by 540.
        Bitmap tab = Theme.getIcon(2400);
        float size = OverlayView.unitHeight * 1.5f, margin = size * 0.1f, tabWidth = size * tab.getWidth() / tab.getHeight();
        float left = 960f / 540 - (3 * size + 2 * margin + tabWidth), top = (1 - (3 * size + 2 * margin)) / 2;
        tapAt((left + tabWidth + margin + (column + 0.5f) * size) * 540, (top + margin + (row + 0.5f) * size) * 540);
    }

    private static void tapAt(float x, float y) {
        swipe(x, x, y);
    }

    /** A finger drawn across the screen from one x to the other; a tap where they agree. */
    private static void swipe(float fromX, float toX, float y) {
        // The first draw lays out the overlay, so touches hit the current layout. Events come at
        // 0, 5 and 10 ms, and the final idle runs the work they post.
        Bitmap screen = Bitmap.createBitmap(960, 540, Bitmap.Config.ARGB_8888);
        overlay().draw(new Canvas(screen));
        overlay().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, fromX, y, 0));
        overlay().dispatchTouchEvent(MotionEvent.obtain(0, 5, MotionEvent.ACTION_MOVE, toX, y, 0));
        overlay().dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, toX, y, 0));
        overlay().draw(new Canvas(screen));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theOnScreenRemotesButtonsActAsTheKeys() throws Exception {
        // The on-screen remote depends on the touchscreen feature and on the preference enabling
        // it, both set before the start.
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_TOUCHSCREEN, true);
        StartTest.prefs().edit().putBoolean("pref_key_remote_control_hidden", false).commit();
        app.startWithProvider();
        assertNotNull(overlay().remote);
        // Cell (1,1) acts as OK and (1,2) as DOWN. (0,2) opens the control bar and (2,2) closes
        // it.
        tapRemote(1, 1);
        assertNotNull(overlay().channelList);
        tapRemote(1, 2);
        assertEquals(1, overlay().channelList.getSelectedIndex());
        tapRemote(1, 1);
        assertEquals("Demo Sport", MainActivity.instance.player.getCurrentChannel().signature);
        assertNull(overlay().channelList);
        tapRemote(0, 2);
        assertNotNull(overlay().controls);
        tapRemote(2, 2);
        assertNull(overlay().controls);
        // A tap on the picture: the control bar.
        tapAt(300, 100);
        assertNotNull(overlay().controls);
    }

    @Test
    public void theVolumeKeysAndMuteShowTheVolumeBar() throws Exception {
        app.startWithProvider();
        assertFalse(overlay().volumeBar.isActive());
        // Any volume key shows the bar, and mute shows it as well.
        press(KeyEvent.KEYCODE_VOLUME_UP);
        assertTrue(overlay().volumeBar.isActive());
        press(KeyEvent.KEYCODE_MUTE);
        assertTrue(MainActivity.instance.player.isMuted());
        assertTrue(overlay().volumeBar.isActive());
    }

    @Test
    public void theFileBrowserPlaysAMediaFileResumesItAndKeepsTheDecoderChosenForIt() throws Exception {
        app.startWithProvider();
        File movie = new File(Environment.getExternalStorageDirectory(), "movie.mp4");
        movie.getParentFile().mkdirs();
        // A one-byte file is enough for the browser to list and open it.
        Files.write(movie.toPath(), new byte[] {0});
        PlayerController player = MainActivity.instance.player;
        for (int i = 0; i < 2; i++) {
            shadowOf(MainActivity.instance).clickMenuItem(MainActivity.MENU_FILES);
            assertNotNull(overlay().files);
            // "..", then the file.
            press(KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_CENTER);
            assertNull(overlay().files);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            DataTest.await(() -> player.isStarted() && player.isReady());
            // Link type 0 is the value expected for a local file.
            assertEquals(0, player.getLinkType());
            if (i == 0) {
                player.seekToPercent(50, true);
                DataTest.await(() -> Math.abs(player.getPosition() - 30000) < 1500);
                press(KeyEvent.KEYCODE_MEDIA_STOP);
                assertEquals(30000, DecoderCache.get(movie.getPath()).position, 1500);
            }
        }
        assertEquals(30000, player.getPosition(), 1500);
        // MENU on the file: the decoder chosen is kept under the path that playUrl looks up.
        shadowOf(MainActivity.instance).clickMenuItem(MainActivity.MENU_FILES);
        // DOWN moves past "..", so the context menu opens on the file. The three RIGHT steps
        // choose "hw", kept under the same path.
        press(KeyEvent.KEYCODE_DPAD_DOWN);
        contextMenu(20, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals("hw", DecoderCache.get(movie.getPath()).decoder);
    }

    @Test
    public void swipesAcrossTheFileBrowserGoBackAndForwardThroughTheFoldersVisited() throws Exception {
        app.startWithProvider();
        File root = Environment.getExternalStorageDirectory();
        new File(root, "Films").mkdirs();
        shadowOf(MainActivity.instance).clickMenuItem(MainActivity.MENU_FILES);
        // "..", then the folder.
        press(KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_CENTER);
        // Paths of folders end with a slash, as the endsWith checks expect.
        assertTrue(overlay().files.getCurrentPath().endsWith("Films/"));
        // A swipe to the right goes back to the folder before, and a swipe to the left goes
        // forward again.
        swipe(100, 400, 270);
        assertFalse(overlay().files.getCurrentPath().endsWith("Films/"));
        swipe(400, 100, 270);
        assertTrue(overlay().files.getCurrentPath().endsWith("Films/"));
    }

    @Test
    public void theExitPromptFinishesTheAppOnYesAndKeepsItOnNo() throws Exception {
        // With this preference, the fifth control bar button opens an exit prompt instead of the
        // settings.
        StartTest.prefs().edit().putBoolean("pref_key_exit_insteadof_settings", true).commit();
        app.startWithProvider();
        controlBar(5);
        assertNotNull(overlay().prompt);
        // DOWN then OK picks the answer that keeps the app. OK alone picks the one that finishes
        // the activity.
        press(KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_CENTER);
        assertNull(overlay().prompt);
        assertFalse(MainActivity.instance.isFinishing());
        controlBar(5);
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(MainActivity.instance.isFinishing());
    }
}
