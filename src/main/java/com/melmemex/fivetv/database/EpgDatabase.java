/*
 * Keeps EPG data in the SQLite file epg.db with three tables: source; epg_channel, tied to a
 * source by id_source; and event, tied to a channel and a source. Every query uses the database
 * field, so open must run first, and close drops it again. Imports reuse two insert statements
 * compiled on their first use, and finishImport closes them, which close also does. refresh pushes
 * the channel list into ChannelRepository.
 */
package com.melmemex.fivetv.database;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import com.melmemex.fivetv.MainActivity;
import com.melmemex.fivetv.epg.CatchupSettings;
import com.melmemex.fivetv.epg.ChannelRepository;
import com.melmemex.fivetv.epg.EpgEvent;
import com.melmemex.fivetv.epg.EpgSource;

import java.util.ArrayList;
import java.util.Collections;

/**
 * SQLite store for EPG sources, their channels and programmes. Callers must call open() first.
 * An import runs clearSource, insertChannel and insertEvent inside one transaction of the
 * caller's, then finishImport and refresh.
 */
public class EpgDatabase extends SQLiteOpenHelper {
    private static final int VERSION = 1;
    /**
     * Null before open and after close.
     */
    public SQLiteDatabase database = null;

    /**
     * Compiled on the first insert and rebound for each row until finishImport closes them.
     */
    private SQLiteStatement channelStatement = null;
    private SQLiteStatement eventStatement = null;

    public EpgDatabase(Context context) {
        super(context, "epg.db", null, VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // idx orders the sources, and -1 marks the default one; state holds EpgSource.enabled.
        db.execSQL("CREATE TABLE source(id INTEGER PRIMARY KEY AUTOINCREMENT, idx INTEGER, code TEXT, " +
                "url TEXT, type INTEGER, kind INTEGER, update_interval INTEGER, state INTEGER)");
        db.execSQL("CREATE TABLE epg_channel(id INTEGER PRIMARY KEY AUTOINCREMENT, id_source INTEGER, " +
                "xmltv_id TEXT, display_name TEXT)");
        // These indexes serve clearSource's delete by source and findChannel's match on xmltv id
        // or display name.
        db.execSQL("CREATE INDEX index_epg_channel_1 ON epg_channel(id_source)");
        db.execSQL("CREATE INDEX index_epg_channel_2 ON epg_channel(xmltv_id)");
        db.execSQL("CREATE INDEX index_epg_channel_3 ON epg_channel(display_name)");
        db.execSQL("CREATE TABLE event(id INTEGER PRIMARY KEY AUTOINCREMENT, id_channel INTEGER, " +
                "id_source INTEGER, start INTEGER, stop INTEGER, title TEXT, description TEXT, category TEXT)");
        // (id_channel, start) serves getEvents' filter and order, and id_source serves
        // clearSource.
        db.execSQL("CREATE INDEX index_event_1 ON event(id_channel, start)");
        db.execSQL("CREATE INDEX index_event_2 ON event(id_source)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public void open() {
        database = getWritableDatabase();
    }

    @Override
    public void close() {
        synchronized (this) {
            // Statements compiled on this connection are closed before the helper closes it.
            finishImport();
            super.close();
            database = null;
        }
    }

    /** Moves EPG sources kept in shared preferences ("pref_key_epg_N" = "url;...") into the database. */
    public void prepare() {
        SharedPreferences.Editor editor = MainActivity.prefs.edit();
        // Indexes are read one after another from 1 and stop at the first gap, so keys 1, 2 and 4
        // move only 1 and 2.
        for (int index = 1; MainActivity.prefs.contains("pref_key_epg_" + index); index++) {
            EpgSource source = new EpgSource();
            source.index = index;
            source.code = Integer.toString(index);
            // Only the part before the first ';' is kept, so "a.xml;1" gives the path "a.xml".
            source.path = String.valueOf(MainActivity.prefs.getString("pref_key_epg_" + index, null)).split(";", -1)[0];
            // A path ending in .zip, in any case, gets type 2; any other gets 1.
            source.type = (source.path != null && source.path.toLowerCase().endsWith(".zip")) ? 2 : 1;
            insert(source);
            editor.remove("pref_key_epg_" + index);
        }
        // The keys are removed in one apply after every insert, so the moved sources are no longer
        // found on a later run.
        editor.apply();
    }

    /** 4 selects the default source (index -1), 2 the user's sources, anything else all. */
    public ArrayList<EpgSource> getSources(int filter) {
        String request = "SELECT id, idx, code, url, type, kind, update_interval, state FROM source";
        if (filter == 4) request += " WHERE idx=-1";
        else if (filter == 2) request += " WHERE idx<>-1";
        request += " ORDER BY idx";

        ArrayList<EpgSource> sources = new ArrayList<>();
        Cursor cursor = database.rawQuery(request, null);
        while (cursor.moveToNext()) {
            EpgSource source = new EpgSource();
            source.id = cursor.getLong(0);
            source.index = cursor.getInt(1);
            source.code = cursor.getString(2);
            source.path = cursor.getString(3);
            source.type = cursor.getInt(4);
            source.kind = cursor.getInt(5);
            source.interval = cursor.getInt(6);
            source.enabled = cursor.getInt(7);
            sources.add(source);
        }
        cursor.close();
        return sources;
    }

    public long insert(EpgSource source) {
        ContentValues values = new ContentValues();
        values.put("idx", source.index);
        values.put("code", source.code);
        values.put("url", source.path);
        values.put("type", source.type);
        values.put("kind", source.kind);
        values.put("update_interval", source.interval);
        values.put("state", source.enabled);
        // Returns the new row id, or -1 when SQLite couldn't insert it.
        return database.insert("source", null, values);
    }

    public void clearSource(long sourceId) {
        String[] args = {Long.toString(sourceId)};
        // Only the source's events and channels go; its row in source stays.
        database.delete("event", "id_source=?", args);
        database.delete("epg_channel", "id_source=?", args);
    }

    public long insertChannel(long sourceId, CatchupSettings channel) {
        if (channelStatement == null)
            channelStatement = database.compileStatement(
                    "INSERT INTO epg_channel (id_source, xmltv_id, display_name) VALUES(?, ?, ?)");
        channelStatement.bindLong(1, sourceId);
        if (channel.xmltvId == null) channelStatement.bindNull(2);
        else channelStatement.bindString(2, channel.xmltvId);
        if (channel.displayName == null) channelStatement.bindNull(3);
        else channelStatement.bindString(3, channel.displayName);
        // The new row id is what insertEvent takes as channelId.
        long id = channelStatement.executeInsert();
        // Cleared so that the reused statement carries no value from the row before.
        channelStatement.clearBindings();
        return id;
    }

    public void insertEvent(long channelId, long sourceId, EpgEvent event) {
        if (eventStatement == null)
            eventStatement = database.compileStatement(
                    "INSERT INTO event (id_channel, id_source, start, stop, title, description, category) VALUES(?, ?, ?, ?, ?, ?, ?)");
        eventStatement.bindLong(1, channelId);
        eventStatement.bindLong(2, sourceId);
        eventStatement.bindLong(3, event.startTime);
        eventStatement.bindLong(4, event.endTime);
        if (event.title == null) eventStatement.bindNull(5);
        else eventStatement.bindString(5, event.title);
        if (event.description == null) eventStatement.bindNull(6);
        else eventStatement.bindString(6, event.description);
        if (event.category == null) eventStatement.bindNull(7);
        else eventStatement.bindString(7, event.category);
        eventStatement.executeInsert();
        eventStatement.clearBindings();
    }

    /** Releases the statements an import compiled. */
    public void finishImport() {
        if (channelStatement != null) {
            channelStatement.close();
            channelStatement = null;
        }
        if (eventStatement != null) {
            eventStatement.close();
            eventStatement = null;
        }
    }

    /** Reloads the list of EPG channels that the assign mode offers. */
    public void refresh() {
        // Reads the whole epg_channel table each time.
        ChannelRepository.setChannels(getChannels());
    }

    /** All EPG channels, without their programmes, in their natural order. */
    public ArrayList<CatchupSettings> getChannels() {
        ArrayList<CatchupSettings> channels = new ArrayList<>();
        Cursor cursor = database.rawQuery("SELECT id, xmltv_id, display_name FROM epg_channel", null);
        while (cursor.moveToNext()) channels.add(readChannel(cursor));
        cursor.close();
        // Sorted by CatchupSettings' own ordering, since SQL gives no order here.
        Collections.sort(channels);
        return channels;
    }

    private static CatchupSettings readChannel(Cursor cursor) {
        CatchupSettings channel = new CatchupSettings();
        channel.id = cursor.getLong(0);
        channel.xmltvId = cursor.getString(1);
        channel.displayName = cursor.getString(2);
        return channel;
    }

    /**
     * The EPG channel with this xmltv id, or failing that with this display name, from the source
     * listed first; null when there is none.
     */
    public CatchupSettings findChannel(String xmltvId, String displayName) {
        // c.xmltv_id=? is 1 for an exact id match and 0 for a name-only match, so with DESC id
        // matches come first, then the lowest idx. An id match in the source with idx 2 beats a
        // name match in the default source with idx -1.
        Cursor cursor = database.rawQuery("SELECT c.id, c.xmltv_id, c.display_name FROM epg_channel c, source s " +
                "WHERE c.id_source=s.id AND (c.xmltv_id=? OR c.display_name=?) " +
                "ORDER BY c.xmltv_id=? DESC, s.idx", new String[] {String.valueOf(xmltvId),
                String.valueOf(displayName), String.valueOf(xmltvId)});
        CatchupSettings channel = cursor.moveToFirst() ? readChannel(cursor) : null;
        cursor.close();
        return channel;
    }

    /** The programmes of an EPG channel that end after the given time, in order. */
    public ArrayList<EpgEvent> getEvents(CatchupSettings channel, long after) {
        ArrayList<EpgEvent> events = new ArrayList<>();
        Cursor cursor = database.rawQuery("SELECT start, stop, title, description, category FROM event " +
                "WHERE id_channel=? AND stop>? ORDER BY start", new String[] {Long.toString(channel.id), Long.toString(after)});
        while (cursor.moveToNext()) {
            EpgEvent event = new EpgEvent();
            event.startTime = cursor.getLong(0);
            event.endTime = cursor.getLong(1);
            event.title = cursor.getString(2);
            event.description = cursor.getString(3);
            event.category = cursor.getString(4);
            // channelId gets the channel's xmltv id, not its row id.
            event.channelId = channel.xmltvId;
            events.add(event);
        }
        cursor.close();
        return events;
    }
}
