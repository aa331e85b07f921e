/*
 * Robolectric tests that launch NotificationPermissionActivity, with or without a settings link,
 * and check what it does: open app notification settings, request POST_NOTIFICATIONS with code
 * 2001, or finish. The "notif_asked" flag in the "minerex_twa" preferences records an earlier
 * request, and later launches depend on it together with the rationale and grant state. Each test
 * builds the activity through launch and reads isFinishing through finished.
 */
package com.minerex.app;

import static android.Manifest.permission.POST_NOTIFICATIONS;
import static android.provider.Settings.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NotificationPermissionActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Sets intent data only for a non-null uri; setup() runs create, start and resume, so any
     * request or started activity is already recorded when this returns.
     */
    private NotificationPermissionActivity launch(String uri) {
        Intent intent = new Intent(app, NotificationPermissionActivity.class);
        if (uri != null) intent.setData(Uri.parse(uri));
        return Robolectric.buildActivity(NotificationPermissionActivity.class, intent).setup().get();
    }

    private static boolean finished(NotificationPermissionActivity activity) {
        // Runs posted main-looper tasks first, so a finish scheduled there is seen.
        shadowOf(activity.getMainLooper()).runToEndOfTasks();
        return activity.isFinishing();
    }

    private static void assertOpensSettings(NotificationPermissionActivity activity) {
        // Takes the recorded intent off the queue, so each started activity is checked once.
        var started = shadowOf(activity).getNextStartedActivity();
        assertEquals(ACTION_APP_NOTIFICATION_SETTINGS, started.getAction());
        assertEquals("com.minerex.app", started.getStringExtra(EXTRA_APP_PACKAGE));
    }

    @Test
    public void settingsLinkOpensSettingsThenFinishes() {
        var activity = launch("minerex://settings");
        assertOpensSettings(activity);
        // The activity stays open while settings are shown; onRestart, as on the user's return,
        // makes it finish.
        assertFalse(finished(activity));
        activity.onRestart();
        assertTrue(finished(activity));
    }

    @Test
    public void firstVisitAsksAndFinishesOnResult2001() {
        var activity = launch(null);
        var request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(2001, request.requestCode);
        assertArrayEquals(new String[]{POST_NOTIFICATIONS}, request.requestedPermissions);
        assertTrue(app.getSharedPreferences("minerex_twa", 0).getBoolean("notif_asked", false));
        // A result with any other request code is ignored; only 2001 finishes.
        activity.onRequestPermissionsResult(1, null, null);
        assertFalse(finished(activity));
        activity.onRequestPermissionsResult(2001, null, null);
        assertTrue(finished(activity));
    }

    @Test
    public void laterVisitAsksAgainOnlyWhenAllowed() {
        // Set before launch so the activity sees an earlier request.
        app.getSharedPreferences("minerex_twa", 0).edit().putBoolean("notif_asked", true).apply();
        var packageManager = shadowOf(app.getPackageManager());
        packageManager.setShouldShowRequestPermissionRationale(POST_NOTIFICATIONS, true);
        assertNotNull(shadowOf(launch(null)).getLastRequestedPermission());
        // An earlier request with no rationale makes the activity open settings instead of asking
        // again.
        packageManager.setShouldShowRequestPermissionRationale(POST_NOTIFICATIONS, false);
        var activity = launch(null);
        assertNull(shadowOf(activity).getLastRequestedPermission());
        assertOpensSettings(activity);
    }

    @Test
    public void grantedFinishesOrOpensSettingsWhenNotificationsOff() {
        shadowOf(app).grantPermissions(POST_NOTIFICATIONS);
        var activity = launch(null);
        // Granted with notifications enabled starts nothing and just finishes.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(finished(activity));
        shadowOf(app.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
        assertOpensSettings(launch(null));
    }

    @Test
    public void missingSettingsFallBackToAppDetailsOrFinish() {
        // With checkActivities on, a settings intent that nothing resolves fails, so the link
        // finishes; once app details resolves, it opens with a package: uri.
        shadowOf(app).checkActivities(true);
        assertTrue(finished(launch("minerex://settings")));
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:com.minerex.app")), new ResolveInfo());
        var started = shadowOf(launch("minerex://settings")).getNextStartedActivity();
        assertEquals(ACTION_APPLICATION_DETAILS_SETTINGS, started.getAction());
        assertEquals("package:com.minerex.app", started.getDataString());
    }
}
