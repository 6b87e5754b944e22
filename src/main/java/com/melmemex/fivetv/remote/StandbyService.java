/*
 * Runs the remote-control server as a foreground service. onCreate starts the server on the main
 * looper with this service as its listener and shows the pairing code in an ongoing notification;
 * onDestroy shuts the server down. The listener methods answer from the channel list of the app's
 * open overlay and use a channel's position in that list as its id. While the app is closed they
 * give empty lists or null. Checksums over the same fields that the lists send let a remote tell
 * when its copy is stale.
 */
package com.melmemex.fivetv.remote;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;
import android.view.KeyEvent;

import com.melmemex.fivetv.MainActivity;
import com.melmemex.fivetv.OverlayView;
import com.melmemex.fivetv.catchup.Catchup;
import com.melmemex.fivetv.channel.ChannelProgram;
import com.melmemex.fivetv.epg.EpgEvent;
import com.melmemex.fivetv.util.ProgressReporter;
import com.valsano.ppr.PprCrypto;
import com.valsano.ppr.PprServer;
import com.valsano.ppr.PprServerListener;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.CRC32;

/**
 * Keeps the remote-control server up while it is enabled, in the foreground with the pairing
 * code that a remote needs on its notification, and answers the remotes from the channels and the
 * EPG that the app has loaded.
 */
public class StandbyService extends Service implements PprServerListener {
	private static final String TAG = "StandbyService";
	private static final String CHANNEL_ID = "ppr_standby";
	private static final int NOTIFICATION_ID = 18889;

	@Override
	public void onCreate() {
		super.onCreate();
		// The server is created first, so a failure to read the pairing code below is only logged.
		PprServer.create(this, getMainLooper(), this);
		String code;
		try {
			code = PprCrypto.create(this, null).getCipherKey();
		} catch (IOException e) {
			Log.e(TAG, e.toString());
			code = "";
		}
		Notification.Builder notification;
		// Notification channels exist from API 26, and the foreground service type argument exists
		// from API 29.
		if (Build.VERSION.SDK_INT >= 26) {
			getSystemService(NotificationManager.class).createNotificationChannel(
					new NotificationChannel(CHANNEL_ID, "Remote control", NotificationManager.IMPORTANCE_LOW));
			notification = new Notification.Builder(this, CHANNEL_ID);
		} else
			notification = new Notification.Builder(this);
		notification.setSmallIcon(android.R.drawable.stat_sys_data_bluetooth).setOngoing(true)
				.setContentTitle("Remote control is on").setContentText("Pairing code: " + code);
		if (Build.VERSION.SDK_INT >= 29)
			startForeground(NOTIFICATION_ID, notification.build(), ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE);
		else
			startForeground(NOTIFICATION_ID, notification.build());
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Sticky, so the system recreates the service after killing it and onCreate runs again.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		PprServer.shutdown();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	// The app's view and its channels, while the app is open.

	private static OverlayView overlay() {
		return MainActivity.instance != null ? MainActivity.instance.overlay : null;
	}

	private static ArrayList<ChannelProgram> channels() {
		OverlayView overlay = overlay();
		return overlay != null ? overlay.getChannels() : null;
	}

	private static ChannelProgram channel(int itemId) {
		ArrayList<ChannelProgram> channels = channels();
		// Ids are list positions, so reordering or reloading the channels changes which channel an
		// id refers to. Ids out of range give null.
		return channels != null && itemId >= 0 && itemId < channels.size() ? channels.get(itemId) : null;
	}

	private static long playlistId(ChannelProgram channel) {
		return channel.source != null ? channel.source.id : 0;
	}

	// The logo file of the channel in the logos folder, when there is one.
	private static String iconId(ChannelProgram channel) {
		// Only a logo file that exists in the logos folder gives an icon id, so the playlist names
		// no file that getIconFile would refuse.
		return channel.logoUrl != null && new File(ProgressReporter.getLogoDir(), channel.logoUrl).isFile()
				? channel.logoUrl : null;
	}

	// A checksum of what is sent, never 0 (0 asks for the list).
	private static int checksum(List<String> fields) {
		CRC32 crc = new CRC32();
		for (String field : fields)
			crc.update((field + "\n").getBytes());
		// CRC32 gives an unsigned 32-bit value and the cast keeps its low bits, so the checksum
		// can be negative. A CRC of 0 is sent as 1.
		return crc.getValue() == 0 ? 1 : (int) crc.getValue();
	}

	@Override
	public List<PlaylistItem> getPlaylist() {
		List<PlaylistItem> items = new ArrayList<>();
		ArrayList<ChannelProgram> channels = channels();
		for (int i = 0; channels != null && i < channels.size(); i++) {
			ChannelProgram channel = channels.get(i);
			PlaylistItem item = new PlaylistItem();
			item.id = i;
			item.title = channel.signature;
			item.playlistId = playlistId(channel);
			item.groupName = channel.group;
			// The hash of the channel's name field, or 0 when the name is null.
			item.urlHash = channel.name != null ? channel.name.hashCode() : 0;
			item.iconId = iconId(channel);
			items.add(item);
		}
		return items;
	}

	@Override
	public int getPlaylistChecksum() {
		List<String> fields = new ArrayList<>();
		for (PlaylistItem item : getPlaylist())
			fields.add(item.title + "|" + item.playlistId + "|" + item.groupName + "|" + item.urlHash + "|" + item.iconId);
		return checksum(fields);
	}

	@Override
	public boolean isPlaylistUnavailable() {
		return channels() == null || channels().isEmpty();
	}

	@Override
	public List<FavoriteItem> getFavorites() {
		List<FavoriteItem> items = new ArrayList<>();
		ArrayList<ChannelProgram> channels = channels();
		for (int i = 0; channels != null && i < channels.size(); i++) {
			if (!channels.get(i).favorite)
				continue;
			FavoriteItem item = new FavoriteItem();
			item.title = channels.get(i).signature;
			item.playlistId = playlistId(channels.get(i));
			items.add(item);
		}
		return items;
	}

	@Override
	public int getFavoritesChecksum() {
		List<String> fields = new ArrayList<>();
		for (FavoriteItem item : getFavorites())
			fields.add(item.title + "|" + item.playlistId);
		return checksum(fields);
	}

	// The programmes not over at timeNow (now when 0), depth of them at most (all when 0).
	@Override
	public List<EpgItem> getEpg(int itemId, int depth, long timeNow) {
		ChannelProgram channel = channel(itemId);
		if (channel == null || channel.schedule == null)
			return null;
		long from = timeNow > 0 ? timeNow : System.currentTimeMillis();
		List<EpgItem> items = new ArrayList<>();
		for (EpgEvent event : channel.schedule.events) {
			// Events are skipped rather than ending the loop. With depth 3, only the first three
			// unfinished events in schedule order are kept.
			if (event.endTime <= from || (depth > 0 && items.size() >= depth))
				continue;
			EpgItem item = new EpgItem();
			item.title = event.title;
			item.category = event.category;
			item.description = event.description;
			item.start = event.startTime;
			item.stop = event.endTime;
			items.add(item);
		}
		return items;
	}

	// Only the logos of the current channels are sent.
	@Override
	public File getIconFile(String iconId) {
		ArrayList<ChannelProgram> channels = channels();
		// A name sent by a remote maps to a file only when it equals the icon id of a current
		// channel.
		for (int i = 0; iconId != null && channels != null && i < channels.size(); i++)
			if (iconId.equals(iconId(channels.get(i))))
				return new File(ProgressReporter.getLogoDir(), iconId);
		return null;
	}

	// Live, or the archive from start to stop when they are given, playPos ms in.
	@Override
	public void onPlay(int itemId, long start, long stop, long playPos) {
		ChannelProgram channel = channel(itemId);
		if (channel == null)
			return;
		if (start > 0) {
			// The archive times are set on a copy, so the channel in the list keeps its own times.
			channel = new ChannelProgram(channel);
			channel.startTime = start;
			channel.endTime = stop;
			// Playback starts playPos ms after start, and a negative playPos counts as 0. When
			// Catchup.seek returns false, Catchup.start is called on the same copy.
			if (!Catchup.seek(channel, 0, start + Math.max(playPos, 0), stop))
				Catchup.start(channel);
		}
		overlay().playChannel(channel);
	}

	// The key that the code names ("KEYCODE_DPAD_UP"), as the remote control would press it.
	@Override
	public void onButtonClick(String buttonCode) {
		int code = KeyEvent.keyCodeFromString(buttonCode);
		if (MainActivity.instance == null || code == KeyEvent.KEYCODE_UNKNOWN)
			return;
		// A down event followed by an up event makes a single press, as a remote control would
		// send.
		MainActivity.instance.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
		MainActivity.instance.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
	}
}
