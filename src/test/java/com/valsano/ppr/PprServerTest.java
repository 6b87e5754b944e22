/*
 * Drives PprServer over a real loopback socket with PprTestClient, which ciphers its traffic with
 * the key passed to it. A fixed listener supplies one playlist item, two EPG entries and an
 * optional icon file, and it logs each EPG, icon, play and button call to calls. Requests are sent
 * as members of one JSON object whose opening brace comes with the first send and whose later
 * members start with a comma. Each test waits for a reply key, then checks the reply fields and
 * the order of listener calls.
 */
package com.valsano.ppr;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.util.Base64;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The remote-control protocol through a real loopback socket and a ciphered client. */
@RunWith(RobolectricTestRunner.class)
public class PprServerTest {

    /**
     * Shared by the playlist and favorites, so a request carrying 111 counts as current and any
     * other value counts as stale.
     */
    private static final int CHECKSUM = 111;
    private final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
    private File icon;
    private PprTestClient client;

    /**
     * Every handler returns fixed data, and the EPG, icon, play and button handlers also append a
     * line to calls, so each test can check which calls reached the app.
     */
    private final PprServerListener listener = new PprServerListener() {
        @Override
        public List<PlaylistItem> getPlaylist() {
            PlaylistItem item = new PlaylistItem();
            item.id = 0;
            item.title = "News";
            item.playlistId = 7;
            item.groupName = "Info";
            item.urlHash = 42;
            item.iconId = "news.png";
            return Collections.singletonList(item);
        }

        @Override
        public int getPlaylistChecksum() {
            return CHECKSUM;
        }

        @Override
        public boolean isPlaylistUnavailable() {
            return false;
        }

        @Override
        public List<FavoriteItem> getFavorites() {
            // Favorites are null, and no test here requests them.
            return null;
        }

        @Override
        public int getFavoritesChecksum() {
            return CHECKSUM;
        }

        @Override
        public List<EpgItem> getEpg(int itemId, int depth, long timeNow) {
            calls.add("epg " + itemId);
            EpgItem show = new EpgItem();
            show.title = "Morning";
            show.category = "News";
            show.description = "Headlines";
            show.start = 1000;
            show.stop = 2000;
            // The second entry has no fields set, and the EPG reply is expected to hold only the
            // first one.
            return Arrays.asList(show, new EpgItem());
        }

        @Override
        public File getIconFile(String iconId) {
            calls.add("icon " + iconId);
            return icon;
        }

        @Override
        public void onPlay(int itemId, long start, long stop, long playPos) {
            calls.add("play " + itemId + " " + start + " " + stop + " " + playPos);
        }

        @Override
        public void onButtonClick(String buttonCode) {
            calls.add("button " + buttonCode);
        }
    };

    @Before
    public void setUp() {
        // The server delivers its listener calls through the main looper, which the client polls
        // while waiting for replies.
        PprServer.create(RuntimeEnvironment.getApplication(), Looper.getMainLooper(), listener);
    }

    @After
    public void tearDown() throws IOException {
        // The client is closed before the server shuts down; it is null in any test that never
        // connected.
        if (client != null) client.close();
        PprServer.shutdown();
    }

    private void connect(String key) throws Exception {
        client = new PprTestClient(key);
    }

    private void send(String requests) throws IOException {
        client.send(requests);
    }

    private JSONObject awaitReply(String text) throws Exception {
        return client.awaitReply(text);
    }

    @Test
    public void playlistIsAnsweredOnlyForAStaleChecksum() throws Exception {
        // The client takes the key PprCrypto gives for this application, so the server can read
        // what it sends.
        connect(PprCrypto.create(RuntimeEnvironment.getApplication(), null).getCipherKey());
        // The EPG request is always answered, so its reply shows that the first one was handled.
        send("{\"ppr_playlist_req\":{\"checksum\":" + CHECKSUM + "},\"ppr_epg_req\":{\"item_id\":0}");
        awaitReply("ppr_epg_resp");
        assertFalse(client.received.toString().contains("ppr_playlist_resp"));

        // The leading comma continues the object opened by the first send; a checksum of 0 is
        // stale, so the playlist comes back.
        send(",\"ppr_playlist_req\":{\"checksum\":0}");
        JSONObject reply = awaitReply("ppr_playlist_resp").getJSONObject("ppr_playlist_resp");
        assertEquals(CHECKSUM, reply.getInt("checksum"));
        JSONObject item = reply.getJSONArray("playlist").getJSONObject(0);
        assertEquals("News", item.getString("title"));
        assertEquals(7, item.getLong("pl_id"));
        assertEquals("Info", item.getString("grp_name"));
        assertEquals(42, item.getInt("url_hash"));
        assertEquals("news.png", item.getString("icon_id"));
    }

    @Test
    public void playWithAStaleChecksumGetsThePlaylistInstead() throws Exception {
        connect(PprCrypto.create(RuntimeEnvironment.getApplication(), null).getCipherKey());
        // A play request with the stale checksum 5 gets the playlist in reply, and onPlay is never
        // called.
        send("{\"ppr_play_req\":{\"item_id\":0,\"checksum\":5}");
        awaitReply("ppr_playlist_resp");
        assertEquals(Collections.emptyList(), calls);

        // With the current checksum, onPlay receives start, stop and play_pos as sent, before the
        // EPG call that follows in the same send.
        send(",\"ppr_play_req\":{\"item_id\":0,\"start\":1000,\"stop\":2000,\"play_pos\":30,\"checksum\":"
                + CHECKSUM + "},\"ppr_epg_req\":{\"item_id\":0}");
        awaitReply("ppr_epg_resp");
        assertEquals(Arrays.asList("play 0 1000 2000 30", "epg 0"), calls);
    }

    @Test
    public void epgAndIconRepliesCarryTheirFields() throws Exception {
        icon = File.createTempFile("icon", ".png");
        Files.write(icon.toPath(), new byte[]{1, 2, 3, 4});
        connect(PprCrypto.create(RuntimeEnvironment.getApplication(), null).getCipherKey());
        // Both requests go in one send, and one reply object is expected to carry both answers.
        send("{\"ppr_epg_req\":{\"item_id\":3,\"depth\":2},\"ppr_icon_req\":{\"item_id\":3,\"icon_id\":\"news.png\"}");

        JSONObject reply = awaitReply("ppr_icon_resp");
        JSONObject epg = reply.getJSONObject("ppr_epg_resp");
        assertEquals(3, epg.getInt("item_id"));
        JSONArray events = epg.getJSONArray("epg");
        // The listener returned two entries, but only the one with fields set appears in the
        // reply.
        assertEquals(1, events.length());
        JSONObject event = events.getJSONObject(0);
        assertEquals("Morning", event.getString("title"));
        assertEquals("News", event.getString("category"));
        assertEquals("Headlines", event.getString("descr"));
        assertEquals(1000, event.getLong("start"));
        assertEquals(2000, event.getLong("stop"));

        JSONObject iconReply = reply.getJSONObject("ppr_icon_resp");
        assertEquals(3, iconReply.getInt("item_id"));
        assertArrayEquals(new byte[]{1, 2, 3, 4}, Base64.decode(iconReply.getString("icon_data"), Base64.DEFAULT));
        assertEquals(Arrays.asList("epg 3", "icon news.png"), calls);
    }

    @Test
    public void aClientWithTheWrongKeyCausesNoListenerCall() throws Exception {
        // The client ciphers with a key that does not match the server's, so the server should
        // neither call the listener nor reply.
        connect("WRONGKEYWRONGKEYWRON");
        send("{\"ppr_btn_click_req\":{\"btn_code\":\"KEYCODE_MENU\"},\"ppr_epg_req\":{\"item_id\":0}");

        // With no reply to wait for, the main looper is run for one second so any listener call
        // would have had time to happen.
        long end = System.currentTimeMillis() + 1000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals(Collections.emptyList(), calls);
        // Nothing at all came back over the socket.
        assertEquals("", client.received.toString());
    }
}
