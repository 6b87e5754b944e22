/*
 * Stores media playlists and their parsed channels in a local SQLite database, along with
 * per-channel user marks that outlive reloads. open() must run first, because every method goes
 * through the shared database field, and close() releases it. Playlists are written by addPlaylist
 * or updatePlaylist and read back filtered by num_pref: positive values select TV lists and -1
 * selects radio lists. saveChannels replaces the whole channel table in one transaction through a
 * reused compiled insert. getChannels joins channels to those playlists, rebuilds ChannelProgram
 * objects in stored order and reports progress as it goes.
 */
package com.melmemex.fivetv.database;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;
import android.util.SparseArray;

import br.com.alfadev.alfatv.R;

import com.melmemex.fivetv.MainActivity;
import com.melmemex.fivetv.UpdateThread;
import com.melmemex.fivetv.catchup.CatchupBuilder;
import com.melmemex.fivetv.channel.ChannelProgram;
import com.melmemex.fivetv.channel.Playlist;
import com.melmemex.fivetv.epg.CatchupSettings;
import com.melmemex.fivetv.util.ProgressReporter;

import java.util.ArrayList;
import java.util.HashMap;

public class PlaylistDatabase extends SQLiteOpenHelper {
    private static final int VERSION = 2;
    /**
     * Stays null until open() assigns the writable database, and close() sets it back to null;
     * every query and write here reads this field.
     */
    public SQLiteDatabase database = null;

    /**
     * Compiled lazily by the first insertChannel call and reused for each later row, until
     * closeStatement closes it and resets it to null so the next save compiles it again.
     */
    private SQLiteStatement insertStatement = null;

    public PlaylistDatabase(Context context) {
        super(context, "playlist.db", null, VERSION);
    }

    /**
     * Binds all nineteen parameters in column order, writing a Java null as SQL NULL, then runs
     * the insert. It returns the new row id, or -1 if the insert fails.
     */
    private long insertChannel(long playlistId, ChannelProgram channel, int number) {
        if(insertStatement == null)
            insertStatement = database.compileStatement(
                    "INSERT INTO channel (id_playlist, num, url, tvg_id, tvg_name, tvg_logo, tvg_shift, group_title, name, radio, description, logo_url, user_agent, x_forwarded_for, ext_ctrl, epg_found, catchup_type, catchup_source, catchup_duration) VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");

        insertStatement.bindLong(1, playlistId);
        insertStatement.bindLong(2, number);

        // The url column receives channel.name, and getChannels reads url back into name, so the
        // two stay paired.
        if(channel.name == null) insertStatement.bindNull(3);
        else insertStatement.bindString(3, channel.name);

        if(channel.epgId == null) insertStatement.bindNull(4);
        else insertStatement.bindString(4, channel.epgId);

        if(channel.tvgName == null) insertStatement.bindNull(5);
        else insertStatement.bindString(5, channel.tvgName);

        if(channel.tvgLogo == null) insertStatement.bindNull(6);
        else insertStatement.bindString(6, channel.tvgLogo);

        insertStatement.bindLong(7, channel.tvgShift);

        if(channel.group == null) insertStatement.bindNull(8);
        else insertStatement.bindString(8, channel.group);

        // The name column holds channel.signature, and getChannels restores signature from it.
        if(channel.signature == null) insertStatement.bindNull(9);
        else insertStatement.bindString(9, channel.signature);

        insertStatement.bindLong(10, channel.radio ? 1 : 0);

        if(channel.description == null) insertStatement.bindNull(11);
        else insertStatement.bindString(11, channel.description);

        if(channel.logoUrl == null) insertStatement.bindNull(12);
        else insertStatement.bindString(12, channel.logoUrl);

        if(channel.userAgent == null) insertStatement.bindNull(13);
        else insertStatement.bindString(13, channel.userAgent);

        if(channel.xForwardedFor == null) insertStatement.bindNull(14);
        else insertStatement.bindString(14, channel.xForwardedFor);

        if(channel.extCtrl == null) insertStatement.bindNull(15);
        else insertStatement.bindString(15, channel.extCtrl);

        // Only whether a schedule exists is saved; getChannels turns a 1 back into a fresh, empty
        // CatchupSettings.
        insertStatement.bindLong(16, channel.schedule != null ? 1 : 0);

        // The three catchup columns are filled only when there is a non-empty type. Otherwise all
        // three are NULL, and getChannels skips rebuilding catchup when catchup_type is NULL.
        if(channel.channelInfo != null) {
            String epgKey = channel.channelInfo.getType();
            if(!TextUtils.isEmpty(epgKey)) {
                insertStatement.bindString(17, epgKey);

                if(channel.channelInfo.source == null) insertStatement.bindNull(18);
                else insertStatement.bindString(18, channel.channelInfo.source);

                insertStatement.bindLong(19, channel.channelInfo.duration);
            } else {
                insertStatement.bindNull(17);
                insertStatement.bindNull(18);
                insertStatement.bindNull(19);
            }
        } else {
            insertStatement.bindNull(17);
            insertStatement.bindNull(18);
            insertStatement.bindNull(19);
        }

        long id = insertStatement.executeInsert();
        // Clearing bindings keeps one channel's values from leaking into the next row that reuses
        // this statement.
        insertStatement.clearBindings();
        return id;
    }

    /**
     * Returns the number of rows changed when updating, or the new row id (-1 on failure) when
     * inserting. Format 2 is stored as the XSPF resource string, and every other value is stored
     * as the M3U string. The active column is always set to 1.
     */
    private long savePlaylist(Playlist playlist, boolean updateInsteadInsert) {
        ContentValues values = new ContentValues();
        values.put("num_pref", playlist.numPref);
        values.put("name", playlist.name);
        values.put("url", playlist.url);
        values.put("format", (playlist.format == 2) ? MainActivity.appContext.getString(R.string.playlist_format_value_xspf) :
                MainActivity.appContext.getString(R.string.playlist_format_value_m3u));
        values.put("vod", playlist.vod ? 1 : 0);
        values.put("checked", playlist.checked ? 1 : 0);
        values.put("active", 1);

        // The update matches only the row whose id equals playlist.id, so that field must already
        // be set from an earlier insert or read.
        return updateInsteadInsert ? database.update("playlist", values, "id=" + playlist.id, null) :
                database.insert("playlist", null, values);
    }

    private void deleteChannels(long playlistId) {
        database.delete("channel", "id_playlist=" + playlistId, null);
    }

    private void clearChannels() {
        database.delete("channel", null, null);
    }

    private void closeStatement() {
        if(insertStatement != null) {
            insertStatement.close();
            insertStatement = null;
        }
    }

    public long addPlaylist(Playlist playlist) {
        return savePlaylist(playlist, false);
    }

    /**
     * activity 1 keeps playlists with num_pref above 0, 2 keeps those equal to -1, and any other
     * value returns every playlist. Results are sorted by num_pref in each case.
     */
    public ArrayList<Playlist> getPlaylists(int activity) {
        String request = "SELECT id, num_pref, url, format, name, vod, checked FROM playlist";
        if(activity == 1) request += " WHERE num_pref>0";
        else if(activity == 2) request += " WHERE num_pref=-1";
        request += " ORDER BY num_pref";

        ArrayList<Playlist> playlists = new ArrayList<>();
        Cursor cursor = database.rawQuery(request, null);
        // An empty result returns the empty list, not null; getChannels returns null in the same
        // situation.
        if(!cursor.moveToFirst()) {
            cursor.close();
            return playlists;
        }

        do {
            Playlist playlist = new Playlist();
            playlist.id = cursor.getLong(0);
            playlist.numPref = cursor.getInt(1);
            playlist.url = cursor.getString(2);
            // Any stored format text other than the XSPF string, including NULL, is read back as
            // format 1.
            playlist.format = MainActivity.appContext.getString(R.string.playlist_format_value_xspf).equals(cursor.getString(3)) ? 2 : 1;
            playlist.name = cursor.getString(4);
            playlist.vod = (cursor.getInt(5) == 1);
            playlist.checked = (cursor.getInt(6) == 1);

            playlists.add(playlist);
        } while(cursor.moveToNext());
        cursor.close();

        return playlists;
    }

    public void open() {
        database = getWritableDatabase();
    }

    /**
     * Channels are deleted before the playlist row, so no channel keeps pointing at a removed
     * playlist id.
     */
    public void deletePlaylist(long id) {
        deleteChannels(id);
        database.delete("playlist", "id=" + id, null);
    }

    /**
     * The table is wiped and rebuilt inside one transaction. Numbering counts skipped channels
     * too, and radios continue after the TV list: with 3 channels where the second has no source,
     * rows get num 1 and 3, and the first radio gets 4.
     */
    public void saveChannels(ArrayList<ChannelProgram> channels, ArrayList<ChannelProgram> radios) {
        database.beginTransaction();
        clearChannels();
        int number = 0;

        for(ChannelProgram channel : channels) {
            number++;
            // A channel without a source playlist has no id_playlist to store, so it is dropped
            // but still uses up its number.
            if(channel.source == null) continue;
            insertChannel(channel.source.id, channel, number);
        }

        if(radios != null) {
            for(ChannelProgram channel : radios) {
                number++;
                if(channel.source == null) continue;
                insertChannel(channel.source.id, channel, number);
            }
        }

        database.setTransactionSuccessful();
        database.endTransaction();
        // The cached statement is released only after the transaction ends, so each save compiles
        // it once.
        closeStatement();
    }

    /**
     * filter chooses VOD playlists (vod=1) or non-VOD ones (vod=0). radio chooses num_pref -1
     * instead of positive values. Returns null, not an empty list, when nothing matches.
     */
    public ArrayList<ChannelProgram> getChannels(boolean radio, boolean filter, UpdateThread updateThread) {
        ArrayList<Playlist> playlists = getPlaylists(radio ? 2 : 1);
        SparseArray<Playlist> playlistIds = new SparseArray<>(playlists.size());
        // The lookup holds every playlist that passes the same num_pref test used in the SQL join,
        // so each row's id_playlist is found here. The vod test only narrows the join further.
        for(Playlist playlist : playlists) playlistIds.put((int)playlist.id, playlist);

        String request = "SELECT c.id_playlist, c.url, c.tvg_id, c.tvg_name, c.tvg_logo, c.tvg_shift, " +
                "c.group_title, c.name, c.radio, c.description, c.logo_url, c.user_agent, c.x_forwarded_for, " +
                "c.ext_ctrl, c.epg_found, c.catchup_type, c.catchup_source, c.catchup_duration " +
                "FROM channel c, playlist p WHERE c.id_playlist=p.id AND p.num_pref" + (radio ? "=-1" : ">0") +
                "  AND " + (filter ? "p.vod=1 " : "p.vod=0 ") + "ORDER BY c.num";

        Cursor cursor = database.rawQuery(request, null);
        ArrayList<ChannelProgram> channels = new ArrayList<>();

        int cnt = cursor.getCount();
        // Forcing a count of at least 1 keeps the percentage division below from dividing by zero.
        if(cnt == 0) cnt = 1;

        if(cursor.moveToFirst()) {
            int num = 0;
            do {
                ChannelProgram channel = new ChannelProgram();
                channel.source = playlistIds.get(cursor.getInt(0));
                channel.name = cursor.getString(1);
                channel.epgId = cursor.getString(2);
                channel.tvgName = cursor.getString(3);
                channel.tvgLogo = cursor.getString(4);
                channel.tvgShift = cursor.getInt(5);
                channel.group = cursor.getString(6);
                channel.signature = cursor.getString(7);
                channel.radio = (cursor.getInt(8) == 1);
                channel.description = cursor.getString(9);
                channel.logoUrl = cursor.getString(10);
                channel.userAgent = cursor.getString(11);
                channel.xForwardedFor = cursor.getString(12);
                channel.extCtrl = cursor.getString(13);
                // Column 14 is epg_found, the flag saveChannels wrote from whether a schedule was
                // present.
                channel.schedule = (cursor.getInt(14) == 0) ? null : new CatchupSettings();
                if(cursor.getString(15) != null) {
                    CatchupBuilder builder = new CatchupBuilder(cursor.getString(15));
                    builder.source = cursor.getString(16);
                    builder.duration = cursor.getInt(17);
                    channel.channelInfo = builder.build();
                }
                channels.add(channel);

                // The percent reached before each row: with 4 rows, reports are 0, 25, 50 and 75,
                // and the final call after the loop reports 100 as done.
                float aa = num;
                aa *= 100;
                aa /= cnt;
                ProgressReporter.report(aa, false, updateThread);
                num++;
            } while(cursor.moveToNext());
        }

        cursor.close();
        ProgressReporter.report(100, true, updateThread);
        return (channels.size() == 0) ? null : channels;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE playlist(" +
                "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "num_pref INTEGER, " +
                "url TEXT, " +
                "format TEXT, " +
                "name TEXT, " +
                "vod INTEGER, " +
                "checked INTEGER, " +
                "active INTEGER)");

        db.execSQL("CREATE TABLE channel(" +
                "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "id_playlist INTEGER, " +
                "num INTEGER, " +
                "url TEXT, " +
                "tvg_id TEXT, " +
                "tvg_name TEXT, " +
                "tvg_logo TEXT, " +
                "tvg_shift INTEGER, " +
                "group_title TEXT, " +
                "name TEXT, " +
                "radio INTEGER, " +
                "description TEXT, " +
                "logo_url TEXT, " +
                "user_agent TEXT, " +
                "x_forwarded_for TEXT, " +
                "ext_ctrl TEXT, " +
                "epg_found INTEGER, " +
                "catchup_type TEXT, " +
                "catchup_source TEXT, " +
                "catchup_duration INTEGER)");

        // This index serves the ORDER BY c.num in getChannels.
        db.execSQL("CREATE INDEX index_channel_1 ON channel(num)");
        // Running the upgrade steps from version 1 gives a fresh install the same tables as an
        // upgraded one, including channel_mark.
        onUpgrade(db, 1, VERSION);
    }

    /**
     * VERSION 2 adds the user's marks on channels, kept by URL apart from the channel table, which
     * each playlist load writes anew. Raising VERSION again needs its own steps here.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (oldVersion < 2)
            db.execSQL("CREATE TABLE channel_mark(url TEXT PRIMARY KEY, favorite INTEGER, locked INTEGER, hidden INTEGER, "
                    + "epg_id TEXT, group_title TEXT, tvg_shift INTEGER)");
    }

    /** Keeps the user's marks on the channel: favourite, locked, hidden, its EPG channel, group and EPG shift. */
    public void saveChannelMarks(ChannelProgram channel) {
        // The URL is the primary key, so INSERT OR REPLACE keeps one row per channel, and saving
        // again overwrites the earlier marks. channel.name is the value stored as the URL.
        database.execSQL("INSERT OR REPLACE INTO channel_mark(url, favorite, locked, hidden, epg_id, group_title, tvg_shift) "
                + "VALUES (?, ?, ?, ?, ?, ?, ?)", new Object[] { channel.name, channel.favorite ? 1 : 0, channel.locked ? 1 : 0,
                channel.hidden ? 1 : 0, channel.epgId, channel.group, channel.tvgShift });
    }

    /** Puts the kept marks back on the channels of a load. */
    public void applyChannelMarks(ArrayList<ChannelProgram> channels) {
        // All marks are loaded into memory first, so each channel then costs one map lookup keyed
        // by channel.name, which holds the URL.
        HashMap<String, String[]> marks = new HashMap<>();
        Cursor cursor = database.rawQuery("SELECT url, favorite, locked, hidden, epg_id, group_title, tvg_shift FROM channel_mark", null);
        while (cursor.moveToNext())
            marks.put(cursor.getString(0), new String[] { cursor.getString(1), cursor.getString(2), cursor.getString(3),
                    cursor.getString(4), cursor.getString(5), cursor.getString(6) });
        cursor.close();
        for (ChannelProgram channel : channels) {
            String[] mark = marks.get(channel.name);
            if (mark != null) {
                channel.favorite = "1".equals(mark[0]);
                channel.locked = "1".equals(mark[1]);
                channel.hidden = "1".equals(mark[2]);
                channel.epgId = mark[3];
                channel.group = mark[4];
                // Every row written by saveChannelMarks has an integer tvg_shift, so its text form
                // parses back to the same number.
                channel.tvgShift = Integer.parseInt(mark[5]);
            }
        }
    }

    /**
     * Returns the count of updated rows, not an id.
     */
    public long updatePlaylist(Playlist playlist) {
        return savePlaylist(playlist, true);
    }

    // Moves playlists kept in shared preferences ("url;format;name;vod") into the database
    public void migrateLegacyPlaylists() {
        // Preference keys are numbered from 1 upward, and the scan stops at the first missing
        // number. Each id also becomes the playlist's num_pref, so migrated lists count as TV
        // lists.
        int id = 1;
        SharedPreferences.Editor editor;

        for( ; ; ) {
            String key = "pref_key_playlist_" + id;
            String keyChecked = "pref_key_playlist_checked_" + id;

            if(!MainActivity.prefs.contains(key)) break;

            String pl = MainActivity.prefs.getString(key, null);
            if(pl != null) {
                Playlist playlist = new Playlist();
                playlist.numPref = id;
                String format = MainActivity.instance.getString(R.string.playlist_format_value_m3u);
                String url, name = null;

                // A limit of -1 keeps trailing empty fields, so "u;;" gives three items. Empty url
                // or name fields leave those playlist fields as they were.
                String plitems[] = pl.split(";", -1);

                if(plitems.length > 0) url = plitems[0]; else url = null;
                if(plitems.length > 1) format = plitems[1];
                if(plitems.length > 2) name = plitems[2];
                if(plitems.length > 3) playlist.vod = "1".equals(plitems[3]);
                playlist.format = MainActivity.instance.getString(R.string.playlist_format_value_xspf).equals(format) ? 2 : 1;
                if(!TextUtils.isEmpty(url)) playlist.url = url;
                if(!TextUtils.isEmpty(name)) playlist.name = name;

                // A playlist with no stored checked flag is migrated as checked.
                playlist.checked = MainActivity.prefs.getBoolean(keyChecked, true);

                // The preference keys are removed only after the row is added, one playlist at a
                // time.
                addPlaylist(playlist);
                editor = MainActivity.prefs.edit();
                editor.remove(key);
                if(MainActivity.prefs.contains(keyChecked)) editor.remove(keyChecked);
                editor.apply();
            }

            id++;
        }
    }

    @Override
    public void close() {
        // open() must have run first, because the shared database is closed and then cleared
        // before the helper's own close.
        synchronized (this) {
            database.close();
            database = null;
            super.close();
        }
    }
}
