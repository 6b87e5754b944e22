/*
 * Robolectric tests of the app from its launch: the login dialog, a provider login answered by a
 * separate Java server process, the info bar drawn into a bitmap, zapping, the channel list and
 * the settings screen. startStub launches the server and blocks on its first output line, startApp
 * builds MainActivity through setup, and login fills in the newest dialog and idles the main
 * looper. A login recreates the activity, so tests wait for a new MainActivity.instance before
 * they read its overlay. tearDown repeats the activity's shutdown steps, waits for the update
 * thread and kills the server; RemoteTest reuses startWithProvider and tearDown through an
 * instance.
 */
package com.melmemex.fivetv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.melmemex.fivetv.DataTest.await;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.PreferenceFragment;
import android.view.KeyEvent;
import android.widget.EditText;

import br.com.alfadev.alfatv.R;

import com.melmemex.fivetv.channel.ChannelProgram;
import com.melmemex.fivetv.osd.ChannelPanel;
import com.melmemex.fivetv.player.PlayerController;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

/**
 * The app as a user starts it: the provider login against the stand-in server (stubs/), the info
 * bar, zapping, the channel list and the settings screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land")
public class StartTest {

    /**
     * The account query is appended to the playlist and guide URLs, and the test of an accepted
     * login compares it exactly with the stored guide source.
     */
    private static final String ACCOUNT = "username=demo&password=demo123";
    private Process stub;

    @After
    public void tearDown() throws Exception {
        // This static flag is reset so that a test which unlocks the full version does not carry
        // that into the next one.
        MainActivity.fullVersionUnlocked = false;
        // What onDestroy does, for the activity that a login may have recreated.
        MainActivity app = MainActivity.instance;
        if (app != null) {
            // The update thread is taken before stop and before instance is cleared, so it can
            // still be joined afterwards.
            UpdateThread loader = app.overlay.updateThread;
            app.overlay.stop();
            app.player.release();
            MainActivity.instance = null;
            // The join waits at most 20 seconds; idling the main looper afterwards runs work still
            // posted there before the next test.
            loader.join(20000);
            shadowOf(Looper.getMainLooper()).idle();
        }
        if (stub != null) {
            // waitFor after destroy makes sure the process has ended before another test starts a
            // new one.
            stub.destroy();
            stub.waitFor();
        }
    }

    /** The stand-in provider and update server, as the README starts it. */
    void startStub() throws Exception {
        // Runs StubServer.java as a single-file source program on the JVM that runs the tests,
        // with the stubs directory as its argument and stderr merged into stdout.
        stub = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/StubServer.java", "stubs")
                .redirectErrorStream(true).start();
        // Blocks until the server prints its first line, which is taken as the sign that it is
        // ready; readLine returns null if the process exits before printing.
        new BufferedReader(new InputStreamReader(stub.getInputStream())).readLine();
    }

    static android.content.SharedPreferences prefs() {
        return android.preference.PreferenceManager.getDefaultSharedPreferences(
                org.robolectric.RuntimeEnvironment.getApplication());
    }

    static MainActivity startApp() {
        // setup takes the activity through create, start and resume and makes it visible, so a
        // first-start dialog is already showing when this returns.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static void login(String username, String password) {
        // Fills whichever dialog is newest, so it must be called while the login dialog is the
        // latest one shown.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.infa_et_login_username)).setText(username);
        ((EditText) dialog.findViewById(R.id.infa_et_login_pass)).setText(password);
        // Idling after the click lets the handler's posted work run before the caller asserts.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theFirstStartAsksForTheLoginAndRefusesAnEmptyField() {
        startApp();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // An empty password gives the toast and a fresh dialog; assertNotSame shows that the old
        // dialog was replaced, not reused.
        login("demo", "");
        assertEquals("Username and Password cannot be empty!", ShadowToast.getTextOfLatestToast());
        assertNotSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void aLoginThatTheProviderAcceptsLoadsItsChannelsAndImportsItsGuide() throws Exception {
        startStub();
        MainActivity first = startApp();
        login("demo", "demo123");
        // An accepted login recreates the activity, so this waits until instance is a different
        // object from the first.
        MainActivity restarted = await(() -> MainActivity.instance != first ? MainActivity.instance : null);
        // The third channel's current slot only appears once the guide is imported, so waiting for
        // it covers both the playlist and the guide.
        ArrayList<ChannelProgram> channels = await(() -> restarted.overlay.channels != null
                && restarted.overlay.channels.size() == 3 && restarted.overlay.channels.get(2).currentSlot != null
                ? restarted.overlay.channels : null);
        assertEquals("Demo News", channels.get(0).signature);
        assertEquals("Demo Movies", channels.get(2).signature);
        // The stored guide URL carries an explicit :80 and the same account query as the login.
        assertEquals("http://iptv-provider.example:80/xmltv.php?" + ACCOUNT, UpdateThread.epgDb.getSources(2).get(0).path);
        assertFalse(MainActivity.prefs.getBoolean(InfaHelper.KEY_INFA_LOGIN_DLG, true));
        // assertNull reports its argument on failure, so an open dialog fails with the text "a
        // dialog is open".
        assertNull(ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing() ? "a dialog is open" : null);
    }

    @Test
    public void aRefusedLoginStoresNothingAndAsksAgain() throws Exception {
        startStub();
        MainActivity first = startApp();
        login("demo", "wrong");
        // A refused login also leads to a new activity instance, which is awaited before the toast
        // and dialog checks.
        MainActivity restarted = await(() -> MainActivity.instance != first ? MainActivity.instance : null);
        assertEquals("Invalid username or password!", ShadowToast.getTextOfLatestToast());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        // Waiting until the update thread has no pending work means the zero counts below show
        // that nothing was stored, not that it is still on its way.
        await(() -> !restarted.overlay.updateThread.hasPendingWork());
        assertEquals(0, UpdateThread.playlistDb.getPlaylists(1).size());
        assertEquals(0, UpdateThread.epgDb.getSources(2).size());
        assertNotNull(restarted.overlay);
    }

    /** A user who has logged in: the provider's playlist and guide in the settings. */
    ArrayList<ChannelProgram> startWithProvider() throws Exception {
        startStub();
        // Skips the login dialog by marking it done and writes the playlist and guide preferences
        // directly instead of logging in.
        prefs().edit().putBoolean(InfaHelper.KEY_INFA_LOGIN_DLG, false)
                .putString("pref_key_playlist_1", "http://iptv-provider.example/get.php?" + ACCOUNT + ";m3u;Demo;0")
                .putString("pref_key_epg_1", "http://iptv-provider.example/xmltv.php?" + ACCOUNT).commit();
        // Every media source reports a 60000 ms duration and a 10 ms preparation delay, so the
        // player can prepare any channel URL.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 10));
        MainActivity app = startApp();
        // Waiting for the third channel's next slot makes sure the guide is loaded before a test
        // zaps or draws the info bar.
        return await(() -> app.overlay.channels != null && app.overlay.channels.size() == 3
                && app.overlay.channels.get(2).nextSlot != null ? app.overlay.channels : null);
    }

    /** The keys, one after the other, as the remote sends them to the app in front. */
    static void press(int... keys) {
        for (int key : keys) {
            // Each key goes down and then up, and the looper is idled after every pair, so one
            // key's posted work finishes before the next key is sent.
            MainActivity.instance.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
            MainActivity.instance.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    static OverlayView overlay() {
        return MainActivity.instance.overlay;
    }

    private static String playing() {
        return MainActivity.instance.player.getCurrentChannel().signature;
    }

    /** How many pixels of the band (fractions of the height) differ from the bar's own colour. */
    private static int textPixels(Bitmap screen, float top, float bottom) {
        // The pixel at mid-width, two rows above the bottom, is taken as the bar's colour.
        int background = screen.getPixel(screen.getWidth() / 2, screen.getHeight() - 2);
        int count = 0;
        // On 960 by 540 the now band 0.83 to 0.87 covers rows 448 to 469 and, as in every band,
        // columns 96 to 479: a tenth of the width up to half of it.
        for (int y = (int) (top * screen.getHeight()); y < bottom * screen.getHeight(); y++)
            for (int x = screen.getWidth() / 10; x < screen.getWidth() / 2; x++)
                if (screen.getPixel(x, y) != background) count++;
        return count;
    }

    private static Bitmap screen() {
        // The size matches the configured 960 by 540 qualifiers; the black fill means that any
        // pixel the overlay leaves undrawn stays black.
        Bitmap screen = Bitmap.createBitmap(960, 540, Bitmap.Config.ARGB_8888);
        screen.eraseColor(Color.BLACK);
        MainActivity.instance.overlay.draw(new Canvas(screen));
        return screen;
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theInfoBarShowsThePlayingChannelWithItsNowAndNextOnlyWhenPaid() throws Exception {
        startWithProvider();
        press(KeyEvent.KEYCODE_CHANNEL_DOWN);
        assertEquals("Demo News", playing());
        // Without the full version the pixel near the bottom centre stays black, so no info bar
        // was drawn.
        assertEquals(Color.BLACK, screen().getPixel(480, 530));

        // Stops the first app and server mid-test so the app can start again with the flag set;
        // @After then shuts down the second run.
        tearDown();
        MainActivity.fullVersionUnlocked = true;
        startWithProvider();
        press(KeyEvent.KEYCODE_CHANNEL_DOWN);
        Thread.sleep(300); // the bar fades in
        Bitmap screen = screen();
        // Saves the frame as target/infobar.png, which needs the target directory to exist.
        try (FileOutputStream out = new FileOutputStream(new File("target/infobar.png"))) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        assertTrue(MainActivity.instance.overlay.infoBar.isVisible(true));
        // More than 50 pixels that differ from the bar colour in a band count as text there.
        assertTrue("the now row", textPixels(screen, 0.83f, 0.87f) > 50);
        assertTrue("the next row", textPixels(screen, 0.925f, 0.965f) > 50);
    }

    @Test
    public void zappingWrapsThroughTheLoadedList() throws Exception {
        startWithProvider();
        // On the list News, Sport, Movies: the first key plays News, channel up from News wraps
        // back to Movies, DPAD_DOWN moves forward and wraps to News, and channel down goes on to
        // Sport.
        press(KeyEvent.KEYCODE_CHANNEL_UP);
        assertEquals("Demo News", playing());
        press(KeyEvent.KEYCODE_CHANNEL_UP);
        assertEquals("Demo Movies", playing());
        press(KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals("Demo News", playing());
        press(KeyEvent.KEYCODE_CHANNEL_DOWN);
        assertEquals("Demo Sport", playing());
    }

    @Test
    public void theChannelListPlaysTheChosenRowAndAGridRowPlaysItsChannel() throws Exception {
        startWithProvider();
        press(KeyEvent.KEYCODE_CHANNEL_DOWN);
        OverlayView overlay = MainActivity.instance.overlay;
        // Centre opens the channel list on row 0, the playing News; DPAD_DOWN moves to row 1, and
        // centre plays Sport and closes the list.
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        assertNotNull(overlay.channelList);
        assertEquals(0, overlay.channelList.getSelectedIndex());
        press(KeyEvent.KEYCODE_DPAD_DOWN);
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals("Demo Sport", playing());
        assertNull(overlay.channelList);

        // The overlay is also a ChannelPanel; selecting program index 2 plays that row's channel,
        // Demo Movies.
        ChannelPanel grid = overlay;
        grid.onProgramIndexSelected(2);
        assertEquals("Demo Movies", playing());
    }

    @Test
    public void aPlaylistGivenInTheSettingsIsLoadedWhenTheyClose() throws Exception {
        startStub();
        prefs().edit().putBoolean(InfaHelper.KEY_INFA_LOGIN_DLG, false).commit();
        MainActivity app = startApp();
        // Waits until the start-up load has finished, so the channels checked at the end come from
        // the settings change.
        await(() -> UpdateThread.playlistDb != null && !app.overlay.updateThread.hasPendingWork());
        app.openMenu();
        // The menu is opened first so its settings item can be clicked; idling lets the fragment
        // transaction complete.
        shadowOf(app).clickMenuItem(MainActivity.MENU_SETTINGS);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(app.overlay.isSettingsVisible());
        PreferenceFragment settings = (PreferenceFragment) app.getFragmentManager().findFragmentById(android.R.id.content);
        ((EditTextPreference) settings.findPreference("pref_key_playlist_1"))
                .setText("http://iptv-provider.example/get.php?" + ACCOUNT + ";m3u;Demo;0");
        // Back closes the settings, and the playlist entered there is then loaded; the await polls
        // until all three channels are present.
        press(KeyEvent.KEYCODE_BACK);
        assertFalse(app.overlay.isSettingsVisible());
        assertEquals("Demo Sport", await(() -> app.overlay.channels != null && app.overlay.channels.size() == 3
                ? app.overlay.channels.get(1).signature : null));
    }
}
