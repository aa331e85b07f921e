package com.minerex.app;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

public class NotificationPermissionActivity extends Activity {

    public static final int RESERVED = 0;

    public boolean pendingSettingsReturn = false;
    public boolean finishScheduled = false;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Takes the host of the intent's data URI; with no intent or no data it is null.
        String action = getIntent() != null ? getIntent().getData() != null ? getIntent().getData().getHost() : null : null;

        if ("settings".equals(action)) {
            openNotificationSettings();
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) {
            // Android 13+: once the permission has been asked for, open the
            // settings screen instead unless the rationale check allows asking again.
            android.content.SharedPreferences prefs =
                    getSharedPreferences("minerex_twa", MODE_PRIVATE);
            if (prefs.getBoolean("notif_asked", false)
                    && !shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS)) {
                openNotificationSettings();
                return;
            }
            // The flag is stored before the request, so the next visit goes to settings unless
            // the rationale check allows asking again.
            prefs.edit().putBoolean("notif_asked", true).apply();
            requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 2001);
        } else if (!getSystemService(NotificationManager.class).areNotificationsEnabled()) {
            openNotificationSettings();
        } else {
            scheduleFinish();
        }
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Results with any other request code leave the activity open.
        if (requestCode == 2001) {
            scheduleFinish();
        }
    }

    @Override
    public final void onRestart() {
        super.onRestart();
        if (pendingSettingsReturn) {
            pendingSettingsReturn = false;
            scheduleFinish();
        }
    }

    public final void openNotificationSettings() {
        // Set before launching settings so that onRestart, on the return from the settings screen,
        // schedules the finish.
        pendingSettingsReturn = true;
        try {
            Intent intent = new Intent(
                    android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                    .putExtra(
                            android.provider.Settings.EXTRA_APP_PACKAGE,
                            getPackageName());
            startActivity(intent);
        } catch (Exception e) {
            // Fallback: open app info page where notifications can be toggled
            try {
                startActivity(new Intent(
                        android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        android.net.Uri.parse("package:" + getPackageName())));
            } catch (Exception ex) {
                // Neither settings screen could be opened, so nothing will resume this activity;
                // finish now instead.
                pendingSettingsReturn = false;
                scheduleFinish();
            }
        }
    }

    public final void scheduleFinish() {
        // onRestart and the permission result can both call this, so later calls are ignored and
        // finish is posted only once.
        if (finishScheduled) return;
        finishScheduled = true;
        new Handler(Looper.getMainLooper()).postDelayed(this::finish, 250);
    }
}
