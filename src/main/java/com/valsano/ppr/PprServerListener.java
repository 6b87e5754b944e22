package com.valsano.ppr;

import java.io.File;
import java.util.List;

/**
 * What the application serves to remote clients. Every method is called on the looper given to
 * PprServer.create(), normally the main thread.
 */
public interface PprServerListener {

    class PlaylistItem {
        // Index in the list last returned by getPlaylist(); clients send it back as item_id.
        public int id = -1;
        public String title;
        public long playlistId;
        public String groupName;
        public int urlHash;
        public int playedNum;
        // Passed back to getIconFile() by ppr_icon_req.
        public String iconId;

        public boolean isValid() {
            return id >= 0 && title != null;
        }
    }

    class FavoriteItem {
        public String title;
        public long playlistId;

        public boolean isValid() {
            return title != null;
        }
    }

    class EpgItem {
        public String title;
        public String category;
        public String description;
        // Epoch milliseconds.
        public long start;
        public long stop;

        public boolean isValid() {
            return title != null && stop > start;
        }
    }

    List<PlaylistItem> getPlaylist();

    int getPlaylistChecksum();

    boolean isPlaylistUnavailable();

    List<FavoriteItem> getFavorites();

    int getFavoritesChecksum();

    // May return null, which is answered with an empty list.
    List<EpgItem> getEpg(int itemId, int depth, long timeNow);

    // May return null, which is answered without icon data.
    File getIconFile(String iconId);

    void onPlay(int itemId, long start, long stop, long playPos);

    void onButtonClick(String buttonCode);
}
