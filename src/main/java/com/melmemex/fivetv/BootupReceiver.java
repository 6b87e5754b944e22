/*
 * Starts the StandbyService and, optionally, a launcher app or MainActivity after boot, and stops
 * the service when a custom action arrives. Both paths share the default preference
 * "pref_key_enable_perfect_remote". At boot that flag decides whether the service is started, and
 * a successful stop clears it so the next boot leaves the service off.
 */
package com.melmemex.fivetv;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.melmemex.fivetv.remote.StandbyService;

public class BootupReceiver extends BroadcastReceiver {
    /**
     * On API 26 and above a background start must go through startForegroundService, and the
     * service itself is then expected to call startForeground.
     */
    static void startStandbyService(Context context) {
        Intent intent = new Intent(context, StandbyService.class);
        if (Build.VERSION.SDK_INT >= 26)
            context.startForegroundService(intent);
        else
            context.startService(intent);
    }

    static void stopStandbyService(Context context) {
        final Intent intent = new Intent(context, StandbyService.class);
        // stopService returns true only when a running service was actually stopped, so the flag
        // is left unchanged if nothing was running.
        if (context.stopService(intent)) { // stop succeeded
            final SharedPreferences prefs =
                    PreferenceManager.getDefaultSharedPreferences(context);
            final SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("pref_key_enable_perfect_remote", false);
            editor.apply();
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A null intent or a null action returns early, so the switch never sees null.
        final String action = intent != null ? intent.getAction() : null;
        if (action == null)
            return;

        // Code below is sure that action is a non-null String.
        switch (action) {
            case Intent.ACTION_BOOT_COMPLETED:
                final SharedPreferences prefs =
                        PreferenceManager.getDefaultSharedPreferences(context);
                if (prefs.getBoolean("pref_key_enable_perfect_remote", false)) {
                    startStandbyService(context);
                }

                // Autostart is checked independently of the remote flag, so one boot can both
                // start the service and launch an activity.
                if (prefs.getBoolean("pref_key_autostart_at_bootup", false)) {
                    String launcher = prefs.getString("pref_key_launcher_app_id", null);

                    Intent launchIntent;
                    // A missing or empty package id falls back to this app's own MainActivity.
                    if (TextUtils.isEmpty(launcher)) {
                        launchIntent = new Intent(context, MainActivity.class);
                    } else {
                        launchIntent =
                                context.getPackageManager().getLaunchIntentForPackage(launcher);
                        if (launchIntent == null) // package has no launch intent
                            return;
                    }

                    // A receiver's context is not an activity, so NEW_TASK is needed to start an
                    // activity from here.
                    launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(launchIntent);
                }
                break;

            // Any other action matches no case and has no effect.
            case "disable_perfect_remote":
                stopStandbyService(context);
                break;
        }
    }
}
