package com.melmemex.fivetv.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.melmemex.fivetv.MainActivity;
import com.melmemex.fivetv.UpdateThread;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

/** Progress reports of the background loader, and the files and downloads it works with. */
public class ProgressReporter {

    private static long lastReport = 0;

    public static void report(float percent, boolean done, UpdateThread thread) {
        if (thread != null)
            thread.postProgress(percent, !done);
    }

    /** Reports how far the stream has been read, at most every 200 ms. */
    public static void reportStreamProgress(FileInputStream stream, long size, float scale, UpdateThread thread) {
        long now = System.currentTimeMillis();
        if (stream == null || size <= 0 || now - lastReport < 200)
            return;
        lastReport = now;
        try {
            report(stream.getChannel().position() * scale / size, false, thread);
        } catch (IOException ignored) {
        }
    }

    /** Shows the splash progress at the given percent while the loader starts. */
    public static void showProgress(Context context, final int percent) {
        final MainActivity activity = MainActivity.instance;
        if (activity == null)
            return;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (activity.overlay != null)
                    activity.overlay.setLoadingProgress(percent, true);
            }
        });
    }

    /** The folder logos are kept in: the one set in the settings, or the app's own. */
    public static String getLogoDir() {
        String dir = MainActivity.prefs.getString("pref_key_logos_dir", null);
        if (dir == null) {
            File logos = new File(MainActivity.appContext.getFilesDir(), "logos");
            logos.mkdirs();
            dir = logos.getAbsolutePath();
        }
        return dir;
    }

    /** True for a local path that is set but not there; URLs are never missing. */
    public static boolean isMissing(String path) {
        return path != null && path.length() > 0 && !path.contains("://") && !new File(path).exists();
    }

    public static boolean isUpdateAllowed(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }

    public static boolean checkUrl(String url) {
        try {
            String protocol = new URL(url).getProtocol();
            return "http".equals(protocol) || "https".equals(protocol);
        } catch (MalformedURLException e) {
            return false;
        }
    }

    /** Fetches url (http, https or file) into the file at path; true when it was stored whole. */
    public static boolean downloadFile(String path, String url, int connectTimeout, int readTimeout) {
        File target = new File(path);
        File part = new File(path + ".part");
        URLConnection conn = null;
        try {
            conn = new URL(url).openConnection();
            conn.setConnectTimeout(connectTimeout);
            conn.setReadTimeout(readTimeout);
            if (conn instanceof HttpURLConnection
                    && ((HttpURLConnection) conn).getResponseCode() != HttpURLConnection.HTTP_OK)
                return false;
            InputStream in = conn.getInputStream();
            OutputStream out = new FileOutputStream(part);
            try {
                byte[] buffer = new byte[16384];
                for (int n; (n = in.read(buffer)) > 0; )
                    out.write(buffer, 0, n);
            } finally {
                out.close();
                in.close();
            }
            return part.renameTo(target);
        } catch (IOException e) {
            part.delete();
            return false;
        } finally {
            if (conn instanceof HttpURLConnection)
                ((HttpURLConnection) conn).disconnect();
        }
    }
}
