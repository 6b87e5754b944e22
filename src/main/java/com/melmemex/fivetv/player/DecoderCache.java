/*
 * Keeps per-key playback settings in a map ordered by access and capped at 500 entries, and moves
 * them to and from one JSON string in the preferences. load replaces the whole map from the stored
 * string, while get and put work on the map only. Changes reach the preferences only when save
 * runs after them. getPosition and getPlaybackProgress read through get, which also counts as a
 * use of the entry.
 */
package com.melmemex.fivetv.player;

import com.melmemex.fivetv.MainActivity;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * What is remembered per channel or stream across starts: the decoder chosen, the video modes,
 * tracks and delay, and the position reached. Kept in the preferences, the most recent entries
 * only.
 */
public class DecoderCache {
	private static final String KEY = "pref_key_decoder_cache";
	private static final int MAX_ENTRIES = 500;

	public static class Entry {
		public String decoder = null;
		public long timestamp = 0;
		public String videoMode = null;
		public String aspectRatio = null;
		public String zoomMode = null;
		public int audioTrack = -1;
		public int textTrack = -1;
		public int delay = 0;
		public long position = 0;
		public long duration = 0;
	}

	/**
	 * The true flag gives access order, so every get and put moves the key to the end.
	 * removeEldestEntry then drops the least recently used key once a put brings the size to 501.
	 */
	private static final LinkedHashMap<String, Entry> entries = new LinkedHashMap<String, Entry>(16, 0.75f, true) {
		@Override
		protected boolean removeEldestEntry(Map.Entry<String, Entry> eldest) {
			return size() > MAX_ENTRIES;
		}
	};

	public static synchronized void load() {
		entries.clear();
		// A malformed value stops the loop: the keys read before it stay in the map and the rest
		// are skipped.
		try {
			JSONObject all = new JSONObject(MainActivity.prefs.getString(KEY, "{}"));
			for (Iterator<String> keys = all.keys(); keys.hasNext(); ) {
				String key = keys.next();
				JSONObject o = all.getJSONObject(key);
				Entry e = new Entry();
				// optString with a null fallback gives null for a missing key. This matches putOpt
				// in save, which leaves null fields out.
				e.decoder = o.optString("decoder", null);
				e.timestamp = o.optLong("timestamp");
				e.videoMode = o.optString("videoMode", null);
				e.aspectRatio = o.optString("aspectRatio", null);
				e.zoomMode = o.optString("zoomMode", null);
				// Track indexes that are absent come back as -1, the same default a new Entry has.
				e.audioTrack = o.optInt("audioTrack", -1);
				e.textTrack = o.optInt("textTrack", -1);
				e.delay = o.optInt("delay");
				e.position = o.optLong("position");
				e.duration = o.optLong("duration");
				entries.put(key, e);
			}
		} catch (JSONException ignored) {
		}
	}

	public static synchronized void save() {
		JSONObject all = new JSONObject();
		try {
			for (Map.Entry<String, Entry> item : entries.entrySet()) {
				Entry e = item.getValue();
				all.put(item.getKey(), new JSONObject().putOpt("decoder", e.decoder).put("timestamp", e.timestamp)
						.putOpt("videoMode", e.videoMode).putOpt("aspectRatio", e.aspectRatio).putOpt("zoomMode", e.zoomMode)
						.put("audioTrack", e.audioTrack).put("textTrack", e.textTrack).put("delay", e.delay)
						.put("position", e.position).put("duration", e.duration));
			}
		} catch (JSONException ignored) {
		}
		MainActivity.prefs.edit().putString(KEY, all.toString()).apply();
	}

	public static synchronized Entry get(String key) {
		return key == null ? null : entries.get(key);
	}

	public static synchronized void put(String key, Entry entry) {
		if (key != null)
			entries.put(key, entry);
	}

	/** The position to resume key at, in ms; 0 when there is none. */
	public static long getPosition(String key) {
		Entry e = get(key);
		return e == null ? 0 : e.position;
	}

	/** How much of key was played, 0 to 1; -1 when unknown. */
	public static float getPlaybackProgress(String key) {
		Entry e = get(key);
		// For example, position 30000 and duration 120000 give 0.25. A duration of 0 or less gives
		// -1 rather than being divided by.
		return (e == null || e.duration <= 0) ? -1 : (float) e.position / e.duration;
	}
}
