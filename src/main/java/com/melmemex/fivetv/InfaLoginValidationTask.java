/*
 * Checks login credentials off the UI thread by sending a GET request, and treats only HTTP 200 as
 * valid. No connectivity, a malformed URL, an I/O error or any other status code counts as
 * failure, and each case is reported through InfaHelper.showToast. onPostExecute then runs on the
 * UI thread. On success it saves the playlist and EPG entries, clears the login-dialog flag and
 * recreates MainActivity. On failure it only recreates the activity, leaving the flag set.
 */
package com.melmemex.fivetv;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;

import com.melmemex.fivetv.util.ProgressReporter;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class InfaLoginValidationTask extends AsyncTask<String, Void, Boolean> {

    @SuppressLint("StaticFieldLeak")
    private Context context;
    private String uname;
    private String pass;

    @Override
    protected Boolean doInBackground(String... strings) {

        // These fields are read later by onPostExecute, which runs only after this method returns.
        this.context = MainActivity.instance.getApplicationContext();
        // Expects at least two arguments, username then password; fewer throws
        // ArrayIndexOutOfBoundsException.
        this.uname = strings[0].trim();
        this.pass = strings[1].trim();

        String urlStr = "http://iptv-provider.example:80/xmltv.php?username=" + Uri.encode(uname) + "&password=" + Uri.encode(pass);

        if (!this.isOnline()) {
            InfaHelper.showToast("Not connected to internet!");
            return false;
        } else {
            InfaHelper.showToast("Validating login...");
        }

        URL url;
        try {
            url = new URL(urlStr);
        } catch (MalformedURLException e) {
            e.printStackTrace();
            InfaHelper.showToast("Unknown error when verify login!");
            return false;
        }

        int responseCode;
        try {
            // Only the status code is used; the response body is never read.
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.connect();
            responseCode = conn.getResponseCode();
            conn.disconnect();
        } catch (IOException e) {
            e.printStackTrace();
            InfaHelper.showToast("Unknown error when verify login! Please check your connection.");
            return false;
        }

        if (responseCode == 200) {
            return true;
        } else {
            InfaHelper.showToast("Invalid username or password!");
            return false;
        }

    }

    @Override
    protected void onPostExecute(Boolean aBoolean) {
        if (aBoolean) {

            InfaHelper.showToast("Login success!");

            InfaHelper.setPlaylistVal(uname, pass);
            InfaHelper.setEpgValue(uname, pass);

            SharedPreferences.Editor editor = MainActivity.prefs.edit();
            editor.putBoolean(InfaHelper.KEY_INFA_LOGIN_DLG, false);
            // commit writes synchronously, so the cleared flag is saved before the activity is
            // recreated.
            editor.commit();

            MainActivity.instance.recreate();

            
        } else {
            // The login flag is left unchanged here.
            MainActivity.instance.recreate();
        }
    }

    /**
     * Any exception from the connectivity check is treated as being offline.
     */
    public Boolean isOnline() {
        try {
            return ProgressReporter.isUpdateAllowed(context);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
}
