/*
 * Tests the remote-control path under Robolectric. With the remote preference on, the app started
 * through StartTest's provider setup asks Android to start StandbyService, and the test creates
 * that service by hand from the recorded intent. A PprTestClient, keyed with the cipher key that
 * PprCrypto gives the application, sends JSON fragments and waits for named replies. The first
 * test checks the playlist, guide entries, icon bytes and the channel the player switches to. The
 * second sends the boot-completed broadcast and then the disable broadcast, checking which service
 * and activity start and stop and that the remote preference ends up false.
 */
package com.melmemex.fivetv;

import static com.melmemex.fivetv.DataTest.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Base64;

import com.melmemex.fivetv.channel.ChannelProgram;
import com.melmemex.fivetv.remote.StandbyService;
import com.melmemex.fivetv.util.ProgressReporter;
import com.valsano.ppr.PprCrypto;
import com.valsano.ppr.PprTestClient;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

/** A remote control on loopback drives the running app through its service; boot starts both. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land")
public class RemoteTest {

    /**
     * StartTest is used here as a helper rather than run: its startWithProvider starts the
     * provider server process and the app, and its tearDown takes both down again.
     */
    private final StartTest app = new StartTest();
    private ServiceController<StandbyService> service;
    private PprTestClient client;

    @After
    public void tearDown() throws Exception {
        // The client closes first, then the service is destroyed, and only then are the app and
        // server stopped; either field is still null when a test fails before creating it, hence
        // the checks.
        if (client != null) client.close();
        if (service != null) service.destroy();
        app.tearDown();
    }

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    @Test
    public void aRemoteGetsTheChannelsTheirGuideAndLogoPlaysOneAndPressesAKey() throws Exception {
        // Written before startWithProvider, so the app finds the remote enabled when it starts and
        // requests the service checked below.
        prefs().edit().putBoolean("pref_key_enable_perfect_remote", true).commit();
        ArrayList<ChannelProgram> channels = app.startWithProvider();
        // Polls until the first channel's logo file exists in the logo directory; its name is
        // later compared with the playlist's icon_id, and its bytes with the icon reply.
        File logo = await(() -> channels.get(0).logoUrl != null
                && new File(ProgressReporter.getLogoDir(), channels.get(0).logoUrl).isFile()
                ? new File(ProgressReporter.getLogoDir(), channels.get(0).logoUrl) : null);
        // The app asked for its service, which Android starts.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(StandbyService.class.getName(), started.getComponent().getClassName());
        // Robolectric only records the start request, so the service is built from that same
        // intent and its create step is run here.
        service = Robolectric.buildService(StandbyService.class, started).create();
        // The client encrypts with the key the app's own PprCrypto yields for this application
        // context, so both ends use one key.
        client = new PprTestClient(PprCrypto.create(RuntimeEnvironment.getApplication(), null).getCipherKey());

        // The reply's checksum must be nonzero, and it is echoed back in the play request below.
        client.send("{\"ppr_playlist_req\":{\"checksum\":0}");
        JSONObject list = client.awaitReply("ppr_playlist_resp").getJSONObject("ppr_playlist_resp");
        JSONArray items = list.getJSONArray("playlist");
        assertEquals(3, items.length());
        assertEquals("Demo Sport", items.getJSONObject(1).getString("title"));
        assertEquals(logo.getName(), items.getJSONObject(0).getString("icon_id"));
        assertNotEquals(0, list.getInt("checksum"));

        // One fragment carries three requests: play item 1 with the playlist checksum, two guide
        // entries for item 1, and item 0's icon by the id seen above.
        client.send(",\"ppr_play_req\":{\"item_id\":1,\"checksum\":" + list.getInt("checksum") + "},"
                + "\"ppr_epg_req\":{\"item_id\":1,\"depth\":2},\"ppr_icon_req\":{\"item_id\":0,\"icon_id\":\"" + logo.getName() + "\"}");
        // Awaiting the icon reply also yields the guide reply, which is read from the same object
        // below.
        JSONObject replies = client.awaitReply("ppr_icon_resp");
        assertEquals("Demo Sport", MainActivity.instance.player.getCurrentChannel().signature);
        JSONArray epg = replies.getJSONObject("ppr_epg_resp").getJSONArray("epg");
        assertEquals(2, epg.length());
        // With depth 2 the guide reply holds channel 1's current slot first and its next slot
        // second.
        assertEquals(channels.get(1).currentSlot.title, epg.getJSONObject(0).getString("title"));
        assertEquals(channels.get(1).nextSlot.title, epg.getJSONObject(1).getString("title"));
        // icon_data must decode from Base64 to exactly the logo file's bytes.
        assertArrayEquals(Files.readAllBytes(logo.toPath()),
                Base64.decode(replies.getJSONObject("ppr_icon_resp").getString("icon_data"), Base64.DEFAULT));

        // The key is handled asynchronously, so the check polls; with channel down moving forward,
        // Demo Sport at index 1 leads to Demo Movies at index 2.
        client.send(",\"ppr_btn_click_req\":{\"btn_code\":\"KEYCODE_CHANNEL_DOWN\"}");
        assertEquals("Demo Movies", await(() -> "Demo Movies".equals(MainActivity.instance.player.getCurrentChannel().signature)
                ? "Demo Movies" : null));
    }

    @Test
    public void bootStartsTheServiceAndTheAppAsSetAndTheDisableBroadcastStopsTheService() {
        Application context = RuntimeEnvironment.getApplication();
        prefs().edit().putBoolean("pref_key_enable_perfect_remote", true)
                .putBoolean("pref_key_autostart_at_bootup", true).commit();
        // Both the remote and the autostart preferences are on; idling the main looper lets the
        // boot receiver run before the checks.
        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        // peek leaves the service intent queued, while getNextStartedActivity takes the activity
        // intent off its queue.
        assertEquals(StandbyService.class.getName(), shadowOf(context).peekNextStartedService().getComponent().getClassName());
        assertEquals(MainActivity.class.getName(), shadowOf(context).getNextStartedActivity().getComponent().getClassName());

        context.sendBroadcast(new Intent("disable_perfect_remote"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(StandbyService.class.getName(), shadowOf(context).getNextStoppedService().getComponent().getClassName());
        // The default of true makes this pass only if the disable broadcast stored false, not if
        // it removed the key.
        assertFalse(prefs().getBoolean("pref_key_enable_perfect_remote", true));
    }
}
