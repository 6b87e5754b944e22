/*
 * Runs the first-run login flow and stores what a successful login produces.
 * checkInitialLoginDialog shows a non-cancelable dialog while a preference flag is set. Its Login
 * button either re-shows the dialog on empty input or passes the trimmed credentials to
 * InfaLoginValidationTask. After a successful check, that task calls setPlaylistVal and
 * setEpgValue to save a playlist row and an EPG source built from the same credentials. Every
 * method reaches the UI and context through the static MainActivity.instance, so that activity
 * must exist when they run.
 */
package com.melmemex.fivetv;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import br.com.alfadev.alfatv.R;

import com.melmemex.fivetv.database.PlaylistDatabase;
import com.melmemex.fivetv.epg.EpgSource;
import com.melmemex.fivetv.util.ProgressReporter;

public class InfaHelper {

    public static String KEY_INFA_LOGIN_DLG = "infaMod.showLoginDlg";

    public static void checkInitialLoginDialog(SharedPreferences prefs, Activity activity) {

        // Defaults to true so a fresh install shows the dialog; InfaLoginValidationTask writes
        // false after a successful login.
        boolean showLoginDlg = prefs.getBoolean(InfaHelper.KEY_INFA_LOGIN_DLG, true);

        if (showLoginDlg)
            InfaHelper.showLoginDlg();
    }

    @SuppressLint("ResourceType")
    private static void showLoginDlg() {

        // Uses the static MainActivity.instance rather than a passed activity, so that field must
        // point to a live activity.
        Activity activity = MainActivity.instance;
        AlertDialog.Builder dlg = new AlertDialog.Builder(activity);
        LayoutInflater inflater = activity.getLayoutInflater();
        View layout = inflater.inflate(activity.getResources().getLayout(R.layout.infa_login_dlg), null, false);

        dlg.setView(layout);
        // Back presses and outside touches do not close it; the Login button is the only way out.
        dlg.setCancelable(false);

        final EditText et_infa_login_username = (EditText) layout.findViewById(R.id.infa_et_login_username);
        final EditText et_infa_login_pass = (EditText) layout.findViewById(R.id.infa_et_login_pass);

        dlg.setPositiveButton("Login", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                Context context = MainActivity.instance.getApplicationContext();

                String username = et_infa_login_username.getText().toString().trim();
                String pass = et_infa_login_pass.getText().toString().trim();

                // The positive button has already dismissed this dialog, so a new one is built and
                // shown to ask again.
                if (username.isEmpty() || pass.isEmpty()) {
                    Toast.makeText(context, "Username and Password cannot be empty!", Toast.LENGTH_LONG).show();
                    showLoginDlg();
                } else {

                    InfaLoginValidationTask bgValidation = new InfaLoginValidationTask();
                    // Validation runs on a background thread; the result is handled in the task's
                    // onPostExecute, not here.
                    bgValidation.execute(username, pass);
                }


            }
        });
        dlg.show();
    }

    /**
     * Posts to the UI thread, so it can be called from InfaLoginValidationTask's worker thread.
     */
    public static void showToast(final String s) {

        MainActivity.instance.runOnUiThread(new Runnable() {

            @Override
            public void run() {

                Toast.makeText(MainActivity.instance.getApplicationContext(),
                        s, Toast.LENGTH_SHORT).show();

            }
        });
    }

    public static void setPlaylistVal(String username, String password)
    {
        // Uri.encode escapes the credentials so characters such as & or = cannot break the query
        // string.
        String urlVal = "http://iptv-provider.example:80/get.php?username="+Uri.encode(username)+"&password="
                + Uri.encode(password)+"&type=m3u_plus&output=ts";
        PlaylistDatabase dbHelper = new PlaylistDatabase(MainActivity.instance.getApplicationContext());
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        ContentValues values = new ContentValues();
        // Each call inserts a new row; no existing row is looked up or replaced.
        values.put("num_pref", 1);
        values.put("url", urlVal);
        values.put("format", "m3u");
        values.put("name", "Default List");
        values.put("vod", 0);
        values.put("checked", 1);
        values.put("active", 1);

// Insert the new row
        db.insert("playlist", null, values);
        db.close();
    }

    public static void setEpgValue(String username, String password){
        EpgSource epgSource = new EpgSource();
        String prefKey = "pref_key_epg_1";
        // Takes the text after the last occurrence of character code 95 and parses it as an
        // integer used as both code and index. If the character is absent or last, or parsing
        // fails, those fields keep their defaults.
        int epgLast = prefKey.lastIndexOf(95);
        if (epgLast != -1 && epgLast + 1 < prefKey.length()) {
            try {
                epgLast = Integer.parseInt(prefKey.substring(epgLast + 1));
                epgSource.code = Integer.toString(epgLast);
                epgSource.index = epgLast;
            } catch (Exception exception) {
                // A parse failure is logged and shown, and the method still goes on to build and
                // insert the source.
                Log.e("INFADEBUG", exception.getMessage());
                try {
                    Toast.makeText(MainActivity.instance.getApplicationContext(), exception.getMessage(), Toast.LENGTH_LONG).show();
                } catch (Exception unused) {
                }
            }
        }
        StringBuilder sb = new StringBuilder();
        sb.append("http://iptv-provider.example:80/xmltv.php?username=");
        sb.append(Uri.encode(username.trim()));
        sb.append("&password=");
        sb.append(Uri.encode(password.trim()));
        epgSource.path = sb.toString();
        epgSource.type = 1;
        epgSource.interval = 3;
        epgSource.enabled = 0;
        // UpdateThread.epgDb must already be initialised; the id it returns is stored back on the
        // source.
        epgSource.id = UpdateThread.epgDb.insert(epgSource);
        // If checkUrl rejects the path, the source stays stored but no EPG reload is triggered.
        if (ProgressReporter.checkUrl(epgSource.path)) {
            MainActivity.instance.reloadEpg();
        }

    }
}
