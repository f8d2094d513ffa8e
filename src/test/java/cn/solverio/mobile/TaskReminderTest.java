/*
 * Checks the TaskReminder plugin and TaskReminderReceiver from the page side under Robolectric.
 * fire schedules a reminder an hour ahead and sends the alarm's PendingIntent itself, as
 * AlarmManager would. It then idles the main looper so the receiver runs, and reads the posted
 * notification by its fixed id. The tests cover the notification's text, privacy settings and tap
 * intent, and cancelling. They also cover refusing past times and zero counts, posting nothing
 * without permission or with notifications off, the launch action on a cold start and on a running
 * app, and asking for and reporting the notification permission.
 */
package cn.solverio.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;

import com.getcapacitor.JSObject;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class TaskReminderTest {
    /**
     * Sends at as epoch milliseconds and the counts as a nested count object, and returns the
     * answer's data.
     */
    private static JSONObject schedule(MainActivity activity, long at, int today, int overdue) {
        return Page.data(Page.call(activity, "TaskReminder", "schedule",
            Page.json("at", at, "count", Page.json("today", today, "overdue", overdue))));
    }

    /** Schedules a reminder for (today, overdue) and fires its alarm as AlarmManager would. */
    private static Notification fire(MainActivity activity, int today, int overdue) throws Exception {
        // Scheduling is asserted to succeed even without notification permission, so a null result
        // from fire means only that posting was skipped.
        assertEquals(true, schedule(activity, System.currentTimeMillis() + 3_600_000, today, overdue).opt("scheduled"));
        ShadowAlarmManager alarms = shadowOf(activity.getSystemService(AlarmManager.class));
        // Fires the alarm at once by sending its PendingIntent, instead of waiting an hour.
        alarms.getNextScheduledAlarm().operation.send();
        // The broadcast is delivered on the main looper, so the looper must be idled before the
        // notification can exist.
        shadowOf(Looper.getMainLooper()).idle();
        // Null when the receiver posted nothing.
        return shadowOf(activity.getSystemService(NotificationManager.class)).getNotification(7041);
    }

    @Test
    public void firedAlarmPostsThePrivateReminder() throws Exception {
        MainActivity activity = Page.start();
        // POST_NOTIFICATIONS must be granted, or fire finds no notification, as a later test
        // shows.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        Notification notification = fire(activity, 3, 1);
        assertEquals("task_reminder", notification.getChannelId());
        // With both counts non-zero the text names each: 3 due today and 1 overdue.
        assertEquals("今天有 3 项任务到期，另有 1 项已逾期", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(R.drawable.ic_stat_cwb, notification.getSmallIcon().getResId());
        assertEquals(Notification.CATEGORY_REMINDER, notification.category);
        // Private visibility hides the counts on a locked screen, where the public version's
        // generic text is shown instead.
        assertEquals(Notification.VISIBILITY_PRIVATE, notification.visibility);
        assertEquals(Notification.FLAG_AUTO_CANCEL, notification.flags & Notification.FLAG_AUTO_CANCEL);
        assertEquals("有新的任务提醒", notification.publicVersion.extras.getString(Notification.EXTRA_TEXT));
        // Tapping the notification opens the app with m3_open_view set to tasks.
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals("tasks", open.getStringExtra("m3_open_view"));

        // cancel clears both the pending alarm and a reminder already on screen.
        Page.data(Page.call(activity, "TaskReminder", "cancel", null));
        assertNull(shadowOf(activity.getSystemService(AlarmManager.class)).getNextScheduledAlarm());
        assertNull(shadowOf(activity.getSystemService(NotificationManager.class)).getNotification(7041));
    }

    @Test
    public void pastTimeOrNoCountsScheduleNothing() {
        MainActivity activity = Page.start();
        // A time already past is refused with scheduled false rather than with an error.
        assertEquals(false, schedule(activity, System.currentTimeMillis() - 1000, 3, 1).opt("scheduled"));
        // With both counts zero there is nothing to remind of, so nothing is scheduled.
        assertEquals(false, schedule(activity, System.currentTimeMillis() + 3_600_000, 0, 0).opt("scheduled"));
        assertNull(shadowOf(activity.getSystemService(AlarmManager.class)).getNextScheduledAlarm());
    }

    @Test
    public void nothingIsPostedWithoutPermissionOrWithNotificationsOff() throws Exception {
        MainActivity activity = Page.start();
        // Without POST_NOTIFICATIONS the alarm still fires but posts nothing.
        assertNull(fire(activity, 3, 1));
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // With permission granted but the app's notifications turned off, nothing is posted
        // either.
        shadowOf(activity.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
        assertNull(fire(activity, 3, 1));
    }

    @Test
    public void messageNamesOnlyTheCountsThatAreThere() {
        // A zero count drops its half of the message: (3, 0) names only what is due today, and (0,
        // 2) only what is overdue.
        assertEquals("今天有 3 项任务到期", TaskReminderReceiver.message(3, 0));
        assertEquals("有 2 项任务已逾期", TaskReminderReceiver.message(0, 2));
    }

    @Test
    public void reminderTapOnColdStartOpensTasksOnce() {
        Intent tap = new Intent(Intent.ACTION_MAIN).putExtra("m3_open_view", "tasks");
        // The tap intent reaches the activity at creation, as when the app was not running.
        MainActivity activity = Page.launch(tap).get();
        assertEquals("tasks", Page.data(Page.call(activity, "TaskReminder", "consumeLaunchAction", null)).optString("action"));
        // The first read consumes the action; the second finds none and reads as empty.
        assertEquals("", Page.data(Page.call(activity, "TaskReminder", "consumeLaunchAction", null)).optString("action"));
    }

    @Test
    public void reminderTapOnRunningAppSendsLaunchAction() {
        ActivityController<MainActivity> controller = Page.launch(new Intent(Intent.ACTION_MAIN));
        List<JSObject> events = new ArrayList<>();
        controller.get().getBridge().addListener("TaskReminder", "launchAction", events::add);
        // A tap while the app is running arrives through onNewIntent and reaches listeners as
        // exactly one launchAction event.
        controller.newIntent(new Intent().putExtra("m3_open_view", "tasks"));
        assertEquals(1, events.size());
        assertEquals("tasks", events.get(0).optString("action"));
    }

    @Test
    public void notificationPermissionIsAskedAndReported() {
        MainActivity activity = Page.start();
        // Not granted yet at the start of the test.
        assertEquals(false, Page.data(Page.call(activity, "TaskReminder", "permissionStatus", null)).opt("granted"));
        java.util.concurrent.CompletableFuture<JSObject> asked = Page.send(activity, "TaskReminder", "requestPermission", null);
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // Granted before the result is handed over, so the system's permission state and the
        // reported result agree.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
            new String[]{Manifest.permission.POST_NOTIFICATIONS}, new int[]{PackageManager.PERMISSION_GRANTED});
        // The request resolves with granted true once the result arrives.
        assertEquals(true, Page.data(Page.await(asked)).opt("granted"));

        Page.data(Page.call(activity, "TaskReminder", "openNotificationSettings", null));
        // openNotificationSettings starts the app's notification settings screen as a new
        // activity.
        Intent settings = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertNotNull(settings);
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.getAction());
    }
}
