/*
 * Moves client requests onto the thread of the given looper, where the listener is queried, and
 * hands the results back to the server for sending. Each queue method wraps its arguments in a
 * task that holds the client's JsonWriter and posts it to one Handler. handleMessage runs the task
 * there. Playlist and favorites tasks write nothing when the checksum the client sent equals the
 * listener's current one. After release the handler is null, so later queue calls drop their
 * requests without notice.
 */
package com.valsano.ppr;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.JsonWriter;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Intended to execute requests in a main thread.
 */

public class PprDispatcher {
    private final static String TAG = "f";
    /**
     * Set once in the constructor and never null afterwards; it is read only inside tasks, which
     * run on the looper thread.
     */
    private volatile PprServerListener listener;
    /**
     * Guarded by this object's lock: release nulls it, and each queue method checks it under the
     * same lock, so nothing is posted after release.
     */
    private Handler handler;

    public PprDispatcher(Looper mainLooper, PprServerListener pprServerListener) {
        // A null listener fails here rather than later on the looper thread, where every task
        // dereferences it.
        if (pprServerListener == null) throw new RuntimeException("PPR server: ServerListener can't be null.");

        listener = pprServerListener;

        handler = new Handler(mainLooper) {
            @Override
            public void handleMessage(Message m) {
                try {
                    // Every message posted by this class carries a PprMessage as obj, with what
                    // set to 0, so the cast holds.
                    PprMessage pprMessage = (PprMessage) m.obj;
                    pprMessage.execute();
                } catch (IOException e) {
                    // The IOException is logged and dropped, and the looper goes on handling later
                    // messages.
                    Log.d(TAG, e.toString());
                }
            }
        };
    }

    /**
     * Shared by PlaylistTask and PlayTask. It returns with nothing queued if the playlist is
     * unavailable or if getInstance returns null, which it does after PprServer.shutdown.
     */
    private void sendPlaylist(JsonWriter w) {
        if (listener.isPlaylistUnavailable()) return;

        List<PprServerListener.PlaylistItem> playlist = listener.getPlaylist();
        PprServer pprServer = PprServer.getInstance();

        if (pprServer != null)
            pprServer.sendPlaylistResponse(w, playlist, listener.getPlaylistChecksum());
    }

    public void release() {
        synchronized (this) {
            // Remove pending jobs from the queue.
            if (handler != null) {
                // Passing null removes every pending message of this handler, so queued tasks that
                // have not started never run; a task already running finishes.
                handler.removeCallbacksAndMessages(null);
                handler = null;
            }
        }
    }

    /**
     * The checksum is the one the client last received; PlaylistTask compares it with the
     * listener's value when it runs.
     */
    public synchronized void queuePlaylist(JsonWriter writer, int checksum) {
        if (handler == null) return;
        PprMessage pprMessage = new PlaylistTask(writer, checksum);
        handler.obtainMessage(0, pprMessage).sendToTarget();
    }

    public synchronized void queueEpg(JsonWriter writer, int itemId, int depth, long timeNow) {
        if (handler == null) return;
        handler.obtainMessage(0, new EpgTask(writer, itemId, depth, timeNow)).sendToTarget();
    }

    public synchronized void queuePlay(JsonWriter writer, int itemId,
                                       long start, long stop, long playPos, int checksum) {
        if (handler == null) return;
        PprMessage pprMessage = new PlayTask(writer, itemId, start, stop, playPos, checksum);
        handler.obtainMessage(0, pprMessage).sendToTarget();
    }

    public synchronized void queueIcon(JsonWriter writer, int itemId, String iconId) {
        if (handler == null) return;
        handler.obtainMessage(0, new IconTask(writer, itemId, iconId)).sendToTarget();
    }

    /**
     * Same pattern as the other queue methods, with the lock taken as a block instead of on the
     * method.
     */
    public void queueButtonClick(JsonWriter writer, String buttonCode) {
        synchronized (this) {
            if (handler != null)
                handler.obtainMessage(0, new ButtonClickTask(writer, buttonCode)).sendToTarget();
        }
    }

    public void queueFavorites(JsonWriter writer, int checksum) {
        synchronized (this) {
            if (handler != null)
                handler.obtainMessage(0, new FavoritesTask(writer, checksum)).sendToTarget();
        }
    }

    /**
     * Asks for favorites only when they differ from what the client holds, and never while the
     * playlist is unavailable.
     */
    private class FavoritesTask extends PprMessage {
        private int checksum;

        FavoritesTask(JsonWriter writer, int checksum) {
            super(writer);

            this.checksum = checksum;
        }

        private void sendFavorites(JsonWriter w) {
            List<PprServerListener.FavoriteItem> favorites = listener.getFavorites();
            PprServer pprServer = PprServer.getInstance();

            if (pprServer != null)
                pprServer.sendFavoritesResponse(w, favorites, listener.getFavoritesChecksum());
        }

        @Override
        public void send(JsonWriter w) {
            if (listener.isPlaylistUnavailable()) return;
            int actualChecksum = listener.getFavoritesChecksum();

            // With client checksum 5 and listener checksum 5 this only logs; with 5 against 6 it
            // reads the favorites and queues a response carrying 6.
            if (actualChecksum != checksum)
                sendFavorites(w);
            else
                Log.d(TAG, "Checksum match - favorites aren't changed.");
        }
    }

    /**
     * Forwards the code to the listener and writes no response to the client.
     */
    private class ButtonClickTask extends PprMessage {
        private String buttonCode;

        ButtonClickTask(JsonWriter w, String buttonCode) {
            super(w);

            this.buttonCode = buttonCode;
        }

        @Override
        public void send(JsonWriter w) {
            listener.onButtonClick(buttonCode);
        }
    }

    /**
     * Passes the listener's file for iconId to the server, which reads and encodes it on its
     * transmit thread.
     */
    private class IconTask extends PprMessage {
        private int itemId;
        private String iconId;

        IconTask(JsonWriter writer, int itemId, String iconId) {
            super(writer);
            this.itemId = itemId;
            this.iconId = iconId;
        }

        @Override
        public void send(JsonWriter w) {
            File iconFile = listener.getIconFile(iconId);
            PprServer pprServer = PprServer.getInstance();

            if (pprServer != null)
                pprServer.sendIconResponse(w, itemId, iconFile);
        }
    }

    private class EpgTask extends PprMessage {
        private int itemId, depth;
        private long timeNow;

        EpgTask(JsonWriter writer, int itemId, int depth, long timeNow) {
            super(writer);
            this.itemId = itemId;
            this.depth = depth;
            this.timeNow = timeNow;
        }

        @Override
        public void send(JsonWriter w) {
            List<PprServerListener.EpgItem> epgItems = listener.getEpg(itemId, depth, timeNow);

            // A null list from the listener becomes empty, so the client still gets a response
            // with its item_id.
            if (epgItems == null) epgItems = new ArrayList<>();

            PprServer pprServer = PprServer.getInstance();

            if (pprServer != null)
                pprServer.sendEpgResponse(w, itemId, epgItems);
        }
    }

    /**
     * A play request doubles as a playlist freshness check.
     */
    private class PlayTask extends PprMessage {
        private int itemId, checksum;
        private long start, stop, playPos;

        PlayTask(JsonWriter writer, int itemId,
                 long start, long stop, long playPos, int checksum) {
            super(writer);

            this.itemId = itemId;
            this.start = start;
            this.stop = stop;
            this.playPos = playPos;
            this.checksum = checksum;
        }

        @Override
        public void send(JsonWriter w) {
            // A stale client playlist gets the new playlist instead, and onPlay is not called. For
            // example, client checksum -1 (none sent) against listener 42 sends the playlist.
            // Matching checksums, or an unavailable playlist, lead to onPlay.
            if ((listener.getPlaylistChecksum() != checksum) && (!listener.isPlaylistUnavailable())) {
                sendPlaylist(w);
                return;
            }

            listener.onPlay(itemId, start, stop, playPos);
        }
    }

    private class PlaylistTask extends PprMessage {
        private int checksum;

        PlaylistTask(JsonWriter w, int checksum) {
            super(w);

            this.checksum = checksum;
        }

        @Override
        public void send(JsonWriter w) {
            // Check for playlist availability.
            if (listener.isPlaylistUnavailable()) return;

            // An unavailable playlist has already returned above, so no empty response is ever
            // written; sendPlaylist checks availability once more before reading the list.
            int actualChecksum = listener.getPlaylistChecksum();

            if (actualChecksum != checksum)
                sendPlaylist(w);
            else
                Log.d(TAG, "Checksum match - playlist isn't changed.");
        }
    }
}
