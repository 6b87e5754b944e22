/*
 * Looks for a newer release and, when one qualifies, offers it in a dialog. check makes a fresh
 * instance, and loadVersionInfo downloads a properties file into the app's files directory and
 * reads its VersionCode, VersionDate, VersionName and VersionURL. It returns early unless the code
 * is above 460, the release is at least three days old, and the same code was not offered in the
 * last seven days. The name and URL are kept in instance fields for the dialog, which is posted to
 * the main looper and shown thirty seconds later.
 */
package com.melmemex.fivetv;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import br.com.alfadev.alfatv.R;

import com.melmemex.fivetv.util.ProgressReporter;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Properties;

public class UpdateChecker {
	private static final String TAG = "f";
	private boolean forceUpdate = false;
	private String versionName = null;
	private String versionUrl = null;

	public static void check() {
		UpdateChecker instance = new UpdateChecker();
		instance.loadVersionInfo();
	}

	private void loadVersionInfo() {
		versionName = null;
		versionUrl = null;

		String filePath = MainActivity.appContext.getFilesDir().getAbsolutePath() + File.separator + "ppaLastVer.info";
		// A failed download ends the check silently, and nothing is read from an older copy.
		if (!ProgressReporter.downloadFile(filePath, "http://updates.example/files/ppaLastVer.info", 4000, 4000)) {
			return;
		}

		Properties p = new Properties();

		try {
			try (InputStream in = MainActivity.appContext.openFileInput("ppaLastVer.info")) {
				p.load(in);
			}

			// A missing VersionCode makes parseInt throw, and the generic catch below logs it.
			int latestVersionCode = Integer.parseInt(p.getProperty("VersionCode"));
			if (latestVersionCode <= 460) {
				return;
			}

			// version should not be displayed if it was published too soon
			long now = System.currentTimeMillis();
			Date d = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).parse(p.getProperty("VersionDate"));
			// Three days is 259,200,000 ms; a missing or malformed VersionDate throws and is
			// logged below.
			if (now - d.getTime() < 3 * 24 * 3600 * 1000L) {
				return;
			}

			int versionCodeAlreadyNotified = MainActivity.prefs.getInt("pref_key_new_version_code_notified", 0);
			long lastNotificationTime = MainActivity.prefs.getLong("pref_key_new_version_last_notified", 0);
			// A different code is offered at once; the same code is offered again only after
			// 604,800,000 ms, seven days.
			if (latestVersionCode == versionCodeAlreadyNotified && now - lastNotificationTime < 7 * 24 * 3600 * 1000L) {
				return;
			}

			versionName = p.getProperty("VersionName", "");
			versionUrl = p.getProperty("VersionURL");

			// The offer is recorded before the dialog is shown, so a second check within a week
			// stays quiet even if the dialog never appears.
			SharedPreferences.Editor edit = MainActivity.prefs.edit();
			edit.putInt("pref_key_new_version_code_notified", latestVersionCode);
			edit.putLong("pref_key_new_version_last_notified", now);
			edit.apply();

			showUpdateDialog();
		} catch (IOException ex) {
			Log.w(TAG, "File 'ppaLastVer.info not found'", ex);
		} catch (Exception ex) {
			Log.w(TAG, "Exception", ex);
		}
	}

	private void showUpdateDialog() {
		// Posting to the main looper builds the dialog on the UI thread, 30,000 ms after the
		// check.
		new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
			@Override
			public void run() {
				AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.instance);
				builder.setTitle(MainActivity.appContext.getString(R.string.text_update));
				builder.setMessage(MainActivity.appContext.getString(R.string.text_update_to_newer_version) + "\nPerfect Player " +
						versionName);
				builder.setPositiveButton(MainActivity.appContext.getString(R.string.text_update), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						if (versionUrl != null) {
							Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(versionUrl));
							MainActivity.instance.startActivity(i);
						}

						// With forceUpdate set, either button closes the main activity; otherwise
						// the dialog is just cancelled.
						if (forceUpdate) {
							MainActivity.instance.finish();
						} else {
							dialog.cancel();
						}
					}
				});
				builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (forceUpdate) {
							MainActivity.instance.finish();
						} else {
							dialog.cancel();
						}
					}
				});

				// A forced dialog cannot be dismissed with back or an outside touch.
				if (forceUpdate) {
					builder.setCancelable(false);
				}

				builder.create().show();
			}
		}, 30 * 1000L);
	}
}
