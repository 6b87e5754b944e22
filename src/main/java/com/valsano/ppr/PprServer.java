/*
 * Runs a singleton TCP server on port 18889 that accepts clients, parses their streamed JSON
 * requests and writes JSON responses over socket streams wrapped by PprCipherStreams with a key
 * from PprCrypto. create builds the instance and starts its accept loop on a fixed pool of seven
 * threads, which also runs each ClientConnection. A connection parses request objects and passes
 * them to PprDispatcher. The dispatcher's tasks, on the main looper, call back the sendXxxResponse
 * methods, which post response messages to a dedicated HandlerThread, so each response is written
 * and flushed on that one thread. The clients list and the handler checks are guarded by the
 * instance lock. shutdown runs under the class lock, stops every part and clears the instance.
 */
package com.valsano.ppr;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Base64;
import android.util.JsonReader;
import android.util.JsonWriter;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.RandomAccessFile;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class PprServer implements Runnable {

    private final static String TAG = "e";
    /**
     * Set by create and cleared by shutdown. Dispatcher tasks read it through getInstance and skip
     * sending when it is null.
     */
    private static PprServer instance;
    /**
     * Volatile because shutdown sets it from another thread while run polls it.
     */
    private volatile boolean stopped = false;
    /**
     * Created lazily by run and discarded after any IOException in the accept loop; shutdown
     * closes it so a blocked accept returns.
     */
    private ServerSocket serverSocket = null;
    /**
     * The transmit thread and its handler: every response message posted by the sendXxxResponse
     * methods runs on this thread.
     */
    private HandlerThread handlerThread;
    private Handler handler;
    private ThreadPoolExecutor executor;
    /**
     * Live connections in arrival order, guarded by this instance's lock; the head is the oldest
     * and is the one evicted when the pool is full.
     */
    private LinkedList<ClientConnection> clients = new LinkedList<>();
    private PprCrypto crypto;
    private PprDispatcher dispatcher;

    // Private constructor to comply with the singleton design pattern.
    private PprServer(Context context, ThreadPoolExecutor executor, Looper mainLooper,
                      PprServerListener listener) {
        this.executor = executor;
        crypto = PprCrypto.create(context, executor);
        dispatcher = new PprDispatcher(mainLooper, listener);

        // The thread is started before getLooper, because getLooper waits for the looper of a
        // started thread and gives null for one not started.
        handlerThread = new HandlerThread("PprServer.TxThread");
        handlerThread.start();

        handler = new Handler(handlerThread.getLooper()) {
            @Override
            public void handleMessage(Message m) {
                try {
                    // Write failures, and IllegalStateException from a JsonWriter in the wrong
                    // nesting state, are logged, and the transmit thread keeps running.
                    PprMessage pprMessage = (PprMessage) m.obj;
                    pprMessage.execute();
                } catch (IOException | IllegalStateException e) {
                    Log.e(TAG, e.toString());
                }
            }
        };
    }

    // Client has to call PprServer.create(context, getMainLooper(), listener).
    public static PprServer create(Context context, Looper mainLooper,
                            PprServerListener listener) {
        // Only the first call builds anything; later calls return the existing instance and ignore
        // their arguments until shutdown clears it.
        if (instance == null) {
            // Start only 7 clients at once
            final int MAX_CLIENTS = 7;
            // Timeout is 10 seconds
            final int TIMEOUT = 10;

            // Core and maximum size are both seven, so the pool never grows; the queue is
            // unbounded, so an extra connection waits for a free thread. The accept loop itself
            // holds one of the seven threads for its whole life.
            ThreadPoolExecutor executor = new ThreadPoolExecutor(MAX_CLIENTS, MAX_CLIENTS, TIMEOUT,
                    TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());

            instance = new PprServer(context, executor, mainLooper, listener);
            // The server's own run loop is the pool's first task.
            executor.execute(instance);
        }
        return instance;
    }

    public static void shutdown() {
        synchronized (PprServer.class) {
            // Runs even when no instance exists.
            PprCrypto.release();
            if (instance != null) {
                instance.stopped = true;
                if (instance.serverSocket != null) {
                    try {
                        // Closing the socket makes a blocked accept throw; with stopped already
                        // set, the loop then exits.
                        instance.serverSocket.close();
                    } catch (IOException ignored) {
                    }
                }
                if (instance.handlerThread != null) {
                    // quit drops pending response messages without running them, and the handler
                    // field is cleared so later sendXxxResponse calls post nothing.
                    instance.handlerThread.quit();
                    instance.handlerThread = null;
                }
                if (instance.handler != null) {
                    instance.handler.removeCallbacksAndMessages(null);
                    instance.handler = null;
                }
                if (instance.dispatcher != null) {
                    // Stops the dispatcher from queuing or running further listener tasks.
                    instance.dispatcher.release();
                }
                // Under the lock that adds and removes take, so a connection that ends meanwhile
                // leaves the list only after this walk.
                synchronized (instance) {
                    for (ClientConnection client : instance.clients) {
                        // stop closes the connection's socket, so its pending read fails and its
                        // run ends through its finally block.
                        client.stop();
                    }
                }
                // The pool lets its running tasks end, then its threads go.
                instance.executor.shutdown();
                // From here on getInstance returns null and the next create builds a fresh server.
                instance = null;
            }
        }
    }

    // Add a client connection to the list.
    private synchronized void addClientConnection(ClientConnection client) {
        if (!clients.contains(client)) {
            // Stop the first client if pool is full.
            if (executor.getActiveCount() >= 7) {
                // Evicts the oldest connection: closing its socket ends its run and frees a pool
                // thread, and its later removeClientConnection finds nothing to remove.
                // getActiveCount includes the accept loop, so the loop plus six serving
                // connections gives 7 and the next accept evicts the head.
                ClientConnection first = clients.removeFirst();
                first.stop();
            }
            clients.add(client);
            Log.d(TAG, "PPR: addClientConnection: num=" + clients.size());
        } else {
            Log.e(TAG, "PPR: attempt to add duplicated client connection!");
        }
    }

    /**
     * Unsynchronized read of the static field; null before create and after shutdown.
     */
    public static PprServer getInstance() {
        return instance;
    }

    private synchronized void removeClientConnection(ClientConnection client) {
        Log.d(TAG, "PPR: removeClientConnection");
        // Called from each connection's finally block; removing a connection that was already
        // evicted changes nothing.
        clients.remove(client);
    }

    /**
     * The sendXxxResponse methods are called from dispatcher tasks. Each only posts a message, so
     * the JSON is built and flushed on the transmit thread, and a null handler after shutdown
     * drops the response.
     */
    public synchronized void sendIconResponse(JsonWriter writer, int itemId, File iconFile) {
        if (handler != null) {
            PprMessage pprMessage = new IconResponse(writer, itemId, iconFile);
            handler.obtainMessage(0, pprMessage).sendToTarget();
        }
    }

    public synchronized void sendEpgResponse(JsonWriter writer, int itemId,
                                             List<PprServerListener.EpgItem> epgItems) {
        if (handler != null) {
            PprMessage pprMessage = new EpgResponse(writer, itemId, epgItems);
            handler.obtainMessage(0, pprMessage).sendToTarget();
        }
    }

    // Send playlist chunk to the client.
    public synchronized void sendPlaylistResponse(JsonWriter writer,
                                                  List<PprServerListener.PlaylistItem> playlist,
                                                  int checksum) {
        if (handler != null) {
            PprMessage pprMessage = new PlaylistResponse(writer, playlist, checksum);
            handler.obtainMessage(0, pprMessage).sendToTarget();
        }
    }

    // Send favorite playlists to the client.
    public synchronized void sendFavoritesResponse(JsonWriter writer,
                                                   List<PprServerListener.FavoriteItem> favorites,
                                                   int checksum) {
        if (handler != null) {
            PprMessage pprMessage = new FavoritesResponse(writer, favorites, checksum);
            handler.obtainMessage(0, pprMessage).sendToTarget();
        }
    }

    // Main server thread.
    @Override
    public void run() {
        Log.d(TAG, "PPR server THREAD STARTED and is listening on port 18889");

        // The loop ends when stopped is set. shutdown also closes the socket, because
        // executor.shutdown alone does not interrupt a running task.
        while (!Thread.currentThread().isInterrupted() && !stopped) {
            try {
                if (serverSocket == null)
                    serverSocket = new ServerSocket(18889);

                // Listen for incoming clients
                Socket client = serverSocket.accept();
                client.setKeepAlive(true);

                ClientConnection cl = new ClientConnection(client);
                // The connection is listed, and any eviction done, before it is handed to the
                // pool.
                addClientConnection(cl);
                executor.execute(cl);
            } catch (IOException e) {
                // Any failure closes and discards the socket. If not stopped, the next pass binds a
                // new one. A bind that keeps failing makes this loop retry without pause.
                if (serverSocket != null) {
                    try {
                        serverSocket.close();
                    } catch (IOException ignored) {
                    }
                }
                serverSocket = null;
                Log.d(TAG, (e.toString() + "| mStopped = " + stopped));
            }
        }

        // Covers a loop exit that did not pass through the catch, such as stopped being seen
        // between two accepts.
        if (serverSocket != null) {
            try {
                serverSocket.close();
            } catch (IOException ignored) {
            }
        }

        Log.d(TAG, "PPR server THREAD STOPPED");
    }

    // Client connection thread.
    // Parse any kind of requests from client.
    private class ClientConnection implements Runnable {
        /**
         * Nulled by run's finally after a successful close; stop checks for null before closing.
         */
        private Socket socket;
        /**
         * Separate from the server's stopped field. It is set by stop and checked before the
         * streams are built and before each request object.
         */
        private volatile boolean stopped = false;

        public ClientConnection(Socket c) {
            this.socket = c;
        }

        /**
         * Each request handler consumes exactly one JSON object value, leaving the reader at the
         * next request name, and skips any field it does not know.
         */
        private void handlePlaylistRequest(JsonReader reader, JsonWriter writer) throws IOException {
            Log.d(TAG, "PPR: process ppr_playlist_req");
            reader.beginObject();
            // Stays 0 when absent, so the playlist is sent unless the listener's checksum is also
            // 0.
            int checksum = 0;

            while (reader.hasNext()) {
                String label = reader.nextName();

                if (label.equals("checksum"))
                    checksum = reader.nextInt();
                else
                    reader.skipValue();
            }

            reader.endObject();
            dispatcher.queuePlaylist(writer, checksum);
        }

        private void handleFavoritesRequest(JsonReader reader, JsonWriter writer) throws IOException {
            Log.d(TAG, "PPR: process ppr_favorites_req");
            reader.beginObject();
            int checksum = 0;

            while (reader.hasNext()) {
                String label = reader.nextName();

                if (label.equals("checksum"))
                    checksum = reader.nextInt();
                else
                    reader.skipValue();
            }

            reader.endObject();
            dispatcher.queueFavorites(writer, checksum);
        }

        private void handlePlayRequest(JsonReader reader, JsonWriter writer) throws IOException {
            Log.d(TAG, "PPR: process ppr_play_req");

            reader.beginObject();
            // -1 marks a field the client did not send. A missing checksum stays -1, so PlayTask
            // sends the playlist unless the listener's checksum is -1.
            long start = -1, stop = -1, playPos = -1;
            int itemId = -1, checksum = -1;

            while (reader.hasNext()) {
                switch (reader.nextName()) {
                    case "item_id":
                        itemId = reader.nextInt();
                        break;
                    case "start":
                        start = reader.nextLong();
                        break;
                    case "stop":
                        stop = reader.nextLong();
                        break;
                    case "play_pos":
                        playPos = reader.nextLong();
                        break;
                    case "checksum":
                        checksum = reader.nextInt();
                        break;
                    default:
                        reader.skipValue();
                        break;
                }
            }

            reader.endObject();
            dispatcher.queuePlay(writer, itemId, start, stop, playPos, checksum);
        }

        private void handleButtonClickRequest(JsonReader reader, JsonWriter writer) throws IOException {
            Log.d(TAG, "PPR: process ppr_btn_click_req");
            reader.beginObject();
            String buttonCode = null;

            while (reader.hasNext()) {
                if (reader.nextName().equals("btn_code"))
                    buttonCode = reader.nextString();
                else
                    reader.skipValue();
            }

            reader.endObject();

            // A request without btn_code is consumed but not dispatched.
            if (buttonCode != null)
                dispatcher.queueButtonClick(writer, buttonCode);
        }

        private void handleEpgRequest(JsonReader reader, JsonWriter writer) throws IOException {
            Log.d(TAG, "PPR: process ppr_epg_req");
            reader.beginObject();
            long timeNow = 0;
            int itemId = -1, depth = 0;

            while (reader.hasNext()) {
                String label = reader.nextName();

                if (label.equals("item_id"))
                    itemId = reader.nextInt();
                else if (label.equals("depth"))
                    depth = reader.nextInt();
                else if (label.equals("time_now"))
                    timeNow = reader.nextLong();
                else
                    reader.skipValue();
            }

            reader.endObject();

            // A negative or absent item_id is consumed without any response.
            if ((itemId >= 0))
                dispatcher.queueEpg(writer, itemId, depth, timeNow);
        }

        private void handleIconRequest(JsonReader reader, JsonWriter writer) throws IOException {
            Log.d(TAG, "PPR: process ppr_icon_req");
            reader.beginObject();
            int itemId = -1;
            String iconId = null;

            while (reader.hasNext()) {
                String label = reader.nextName();

                if (label.equals("item_id"))
                    itemId = reader.nextInt();
                else if (label.equals("icon_id"))
                    iconId = reader.nextString();
                else
                    reader.skipValue();
            }

            reader.endObject();

            // Both fields are required; otherwise the request is consumed without any response.
            if ((itemId >= 0) && (iconId != null))
                dispatcher.queueIcon(writer, itemId, iconId);
        }

        /**
         * Shares its lock with the setup block in run. If stop comes first, run sees stopped and
         * throws before opening streams. If run comes first, closing the socket breaks its later
         * reads and writes.
         */
        public synchronized void stop() {
            Log.d(TAG, "ClientConnection.stop()");
            stopped = true;

            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException ignored) {
                }
            }
        }

        @Override
        public void run() {
            Log.d(TAG, "PPR: New client THREAD STARTED");

            try {
                JsonReader reader;
                JsonWriter writer;

                // Holding the lock keeps stop from closing the socket between the stopped check
                // and the stream setup.
                synchronized (this) {
                    if (stopped) throw new IOException("ClientConnected was interrupted");

                    // Obtain a cipher key.
                    final String cipherKey = crypto.getCipherKey();

                    // Create reader and writer with a cipher.
                    reader = new JsonReader(
                            new InputStreamReader(
                                    PprCipherStreams.wrapInput(socket.getInputStream(),
                                            cipherKey), "UTF-8"));

                    writer = new JsonWriter(
                            new OutputStreamWriter(
                                    PprCipherStreams.wrapOutput(socket.getOutputStream(),
                                            cipherKey), "UTF-8"));
                }

                // The whole session is one JSON object on each side. The writer opens it here, and
                // each response message later adds one name/value pair to it from the transmit
                // thread.
                writer.beginObject();

                while (!Thread.currentThread().isInterrupted() && !stopped) {
                    // Each incoming top-level object may carry several requests. Each name selects
                    // a handler, and the value of an unknown name is skipped.
                    reader.beginObject();

                    while (reader.hasNext()) {
                        String request = reader.nextName();
                        Log.d(TAG, "PPR: request:" + request);

                        if (request.equals("ppr_playlist_req")) {
                            handlePlaylistRequest(reader, writer);
                        } else if (request.equals("ppr_favorites_req")) {
                            handleFavoritesRequest(reader, writer);
                        } else if (request.equals("ppr_play_req")) {
                            handlePlayRequest(reader, writer);
                        } else if (request.equals("ppr_btn_click_req")) {
                            handleButtonClickRequest(reader, writer);
                        } else if (request.equals("ppr_epg_req")) {
                            handleEpgRequest(reader, writer);
                        } else if (request.equals("ppr_icon_req")) {
                            handleIconRequest(reader, writer);
                        } else {
                            reader.skipValue();
                        }
                    }

                    reader.endObject();
                }

                // Reached only when stopped is set or the thread is interrupted between request
                // objects; a closed socket or end of stream leaves through the catch instead.
                writer.endObject();
            } catch (IOException | IllegalStateException e) {
                // End of stream, a closed socket, malformed JSON and an unexpected token type all
                // end the connection here.
                Log.d(TAG, e.toString());
            } finally {
                if (socket != null) {
                    try {
                        socket.close();
                        socket = null;
                    } catch (IOException ignored) {
                    }
                }
                Log.d(TAG, "PPR: PprClient THREAD STOPPED");
                // Runs on every exit path, so a finished connection does not stay in the list.
                removeClientConnection(this);
            }
        }
    }

    /**
     * Adds one ppr_playlist_resp pair to the session object. It carries the listener's checksum,
     * which the client sends back with later requests.
     */
    private class PlaylistResponse extends PprMessage {
        private List<PprServerListener.PlaylistItem> items;
        private int checksum;

        PlaylistResponse(JsonWriter writer, List<PprServerListener.PlaylistItem> items, int checksum) {
            super(writer);

            this.items = items;
            this.checksum = checksum;
        }

        @Override
        public void send(JsonWriter writer) throws IOException {
            Log.d(TAG, "PPR: ppr_playlist_resp");
            writer.name("ppr_playlist_resp");
            writer.beginObject();
            writer.name("checksum").value(checksum);

            // A null or empty list writes only the checksum. Invalid items are left out, so the
            // array can still come out empty.
            if (items != null && items.size() > 0) {
                writer.name("playlist");
                writer.beginArray();

                for (PprServerListener.PlaylistItem item : items) {
                    if (item.isValid())
                        serializePlaylistItem(writer, item);
                    else
                        Log.d(TAG, "ppr_playlist_resp: skip invalid item.");
                }

                writer.endArray();
            }

            writer.endObject();
            // The flush pushes the pair through the wrapped stream now instead of leaving it in
            // the writer's buffer.
            writer.flush();
        }

        private void serializePlaylistItem(JsonWriter writer, PprServerListener.PlaylistItem item) throws IOException {
            writer.beginObject();
            writer.name("id").value(item.id);
            writer.name("title").value(item.title);
            writer.name("pl_id").value(item.playlistId);
            writer.name("grp_name").value(item.groupName);
            writer.name("url_hash").value(item.urlHash);
            writer.name("played_num").value(item.playedNum);
            writer.name("icon_id").value(item.iconId);
            writer.endObject();
        }
    }

    /**
     * Same layout as the playlist response, with only a title and a playlist id per item.
     */
    private class FavoritesResponse extends PprMessage {
        private List<PprServerListener.FavoriteItem> items;
        private int checksum;

        FavoritesResponse(JsonWriter writer, List<PprServerListener.FavoriteItem> items, int checksum) {
            super(writer);

            this.items = items;
            this.checksum = checksum;
        }

        @Override
        public void send(JsonWriter writer) throws IOException {
            Log.d(TAG, "PPR: ppr_favorites_resp");
            writer.name("ppr_favorites_resp");
            writer.beginObject();
            writer.name("checksum").value(checksum);

            if (items != null && items.size() > 0) {
                writer.name("favorites");
                writer.beginArray();

                for (PprServerListener.FavoriteItem item : items) {
                    if (item.isValid())
                        serializeFavoriteItem(writer, item);
                    else
                        Log.d(TAG, "ppr_favorites_resp: skip invalid item.");
                }

                writer.endArray();
            }

            writer.endObject();
            writer.flush();
        }

        private void serializeFavoriteItem(JsonWriter writer, PprServerListener.FavoriteItem item) throws IOException {
            writer.beginObject();
            writer.name("title").value(item.title);
            writer.name("pl_id").value(item.playlistId);
            writer.endObject();
        }
    }

    private class IconResponse extends PprMessage {
        private File file;
        private int itemId;

        IconResponse(JsonWriter writer, int itemId, File iconFile) {
            super(writer);
            this.itemId = itemId;
            this.file = iconFile;
        }

        /**
         * Any failure while reading leaves iconData null; the response is still written, with
         * item_id only.
         */
        @Override
        public void send(JsonWriter writer) throws IOException {
            Log.d(TAG, "PPR: ppr_icon_resp");
            byte[] iconData = null;

            try {
                if (file != null) {
                    RandomAccessFile iconFile = new RandomAccessFile(file, "r");
                    // The int cast and comparison reject files of 2 GiB or more. For example, a
                    // length of 3,000,000,000 casts to -1,294,967,296 and fails the test. An empty
                    // file fails the sz > 0 test.
                    int sz = (int) iconFile.length();
                    if ((sz == iconFile.length()) && (sz > 0)) {
                        iconData = new byte[sz];

                        try {
                            // If the file shrank after its length was read, readFully throws and
                            // the icon is left out.
                            iconFile.readFully(iconData);
                        } catch (IOException ignored) {
                            iconData = null;
                        }
                        iconFile.close();
                    } else {
                        iconFile.close();
                        // Thrown only to reach the outer catch, which discards it.
                        throw new IOException("Icon file is too long or empty.");
                    }
                }
            } catch (IOException ignored) {
            }

            writer.name("ppr_icon_resp");
            writer.beginObject();
            writer.name("item_id").value(itemId);

            // Flag 0 is Base64.DEFAULT, which breaks long output into lines.
            if (iconData != null && iconData.length > 0) {
                // Icon is encoded to Base64 and saved as a String,
                // because writer can't save raw byte array.
                writer.name("icon_data")
                        .value(Base64.encodeToString(iconData, 0));
            }

            writer.endObject();
            writer.flush();
        }
    }

    /**
     * Always writes item_id; the epg array appears only for a non-empty list and keeps only the
     * items that are valid.
     */
    private class EpgResponse extends PprMessage {
        private int itemId;
        private List<PprServerListener.EpgItem> items;

        EpgResponse(JsonWriter writer, int itemId, List<PprServerListener.EpgItem> items) {
            super(writer);

            this.itemId = itemId;
            this.items = items;
        }

        @Override
        public void send(JsonWriter writer) throws IOException {
            Log.d(TAG, "PPR: ppr_epg_resp");

            writer.name("ppr_epg_resp");
            writer.beginObject();
            writer.name("item_id").value(itemId);

            if (items != null && items.size() > 0) {
                writer.name("epg");
                writer.beginArray();

                for (PprServerListener.EpgItem item : items) {
                    if (item.isValid())
                        serializeEpgItem(writer, item);
                    else
                        Log.d(TAG, "ppr_epg_resp: skip invalid item.");
                }

                writer.endArray();
            }

            writer.endObject();
            writer.flush();
        }

        private void serializeEpgItem(JsonWriter writer, PprServerListener.EpgItem item) throws IOException {
            writer.beginObject();
            writer.name("title").value(item.title);
            writer.name("category").value(item.category);
            writer.name("descr").value(item.description);
            writer.name("start").value(item.start);
            writer.name("stop").value(item.stop);
            writer.endObject();
        }
    }
}
