/*
 * Lets the web layer, through Capacitor, schedule one reminder alarm carrying today and overdue
 * task counts to TaskReminderReceiver, cancel that alarm and its notification, check or request
 * notification permission, and open the system notification settings. It also picks up the "tasks"
 * view extra that the receiver's notification places on the launch intent. It holds that value in
 * pendingAction until the web layer consumes it, and emits launchAction for intents arriving while
 * the app runs. Every alarm PendingIntent uses the same request code, component and action, so
 * each schedule replaces the previous alarm and cancel matches it.
 */
package cn.solverio.mobile;

import android.Manifest;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.app.NotificationManagerCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import androidx.core.content.ContextCompat;

import org.json.JSONObject;

/**
 * M3 任务到期提醒 Capacitor 桥接。原生只保存日期与计数。
 */
@CapacitorPlugin(
    name = "TaskReminder",
    permissions = {
        @Permission(
            alias = "notifications",
            strings = {Manifest.permission.POST_NOTIFICATIONS}
        )
    }
)
public class TaskReminderPlugin extends Plugin {

    private static final int REQUEST_CODE = 7040;
    // Launch action waiting for the web layer: "tasks" or empty.
    private String pendingAction = "";

    // PendingIntent identity ignores extras, so every call here names the same intent;
    // FLAG_UPDATE_CURRENT swaps in the new counts.
    private PendingIntent alarmIntent(int today, int overdue, int flags) {
        Context context = getContext();
        Intent intent = new Intent(context, TaskReminderReceiver.class);
        intent.setAction(TaskReminderReceiver.ACTION_REMINDER);
        intent.putExtra(TaskReminderReceiver.EXTRA_TODAY, today);
        intent.putExtra(TaskReminderReceiver.EXTRA_OVERDUE, overdue);
        return PendingIntent.getBroadcast(context, REQUEST_CODE, intent,
            PendingIntent.FLAG_IMMUTABLE | flags);
    }

    private void cancelAlarm() {
        AlarmManager manager = (AlarmManager) getContext().getSystemService(Context.ALARM_SERVICE);
        // The counts are placeholders: only request code, component and action must match the
        // scheduled alarm, and the PendingIntent itself is cancelled too.
        PendingIntent intent = alarmIntent(0, 0, PendingIntent.FLAG_UPDATE_CURRENT);
        if (manager != null) manager.cancel(intent);
        intent.cancel();
    }

    private boolean captureLaunchAction(Intent intent) {
        if (intent == null) return false;
        // Only "tasks" is accepted; any other non-empty value clears pendingAction and returns
        // false. The extra is removed so a later look at the same intent does not replay it.
        String action = intent.getStringExtra(TaskReminderReceiver.EXTRA_OPEN_VIEW);
        if (action == null || action.isEmpty()) return false;
        pendingAction = "tasks".equals(action) ? "tasks" : "";
        intent.removeExtra(TaskReminderReceiver.EXTRA_OPEN_VIEW);
        return !pendingAction.isEmpty();
    }

    private boolean notificationsAllowed() {
        Context context = getContext();
        // Below API 33 the runtime permission does not exist; app-level notification blocking is
        // checked on every version.
        boolean allowed = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
            || ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS)
                == PackageManager.PERMISSION_GRANTED;
        return allowed && NotificationManagerCompat.from(context).areNotificationsEnabled();
    }

    // Called by Capacitor after the prompt from requestPermission, which names it as the callback.
    @PermissionCallback
    private void permissionResult(PluginCall call) {
        JSObject out = new JSObject();
        out.put("granted", notificationsAllowed());
        call.resolve(out);
    }

    @PluginMethod
    public void cancel(PluginCall call) {
        try {
            cancelAlarm();
            NotificationManager manager =
                (NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager != null) manager.cancel(TaskReminderReceiver.NOTIFICATION_ID);
            call.resolve();
        } catch (RuntimeException e) {
            call.reject("TASK_REMINDER_CANCEL_FAILED");
        }
    }

    // One-shot read: returns the waiting action, empty if none, and clears it.
    @PluginMethod
    public void consumeLaunchAction(PluginCall call) {
        JSObject out = new JSObject();
        out.put("action", pendingAction);
        pendingAction = "";
        call.resolve(out);
    }

    @Override
    protected void handleOnNewIntent(Intent intent) {
        super.handleOnNewIntent(intent);
        // The event fires only for an accepted action, and pendingAction stays set until
        // consumeLaunchAction clears it.
        if (captureLaunchAction(intent)) {
            JSObject event = new JSObject();
            event.put("action", pendingAction);
            notifyListeners("launchAction", event);
        }
    }

    @Override
    public void load() {
        TaskReminderReceiver.ensureChannel(getContext());
        captureLaunchAction(getActivity() == null ? null : getActivity().getIntent());
    }

    @PluginMethod
    public void openNotificationSettings(PluginCall call) {
        try {
            Context context = getContext();
            Intent intent;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                intent.putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName());
            } else {
                intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.setData(Uri.fromParts("package", context.getPackageName(), null));
            }
            // NEW_TASK is needed because the start runs from a Context that may not be an
            // activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            call.resolve();
        } catch (RuntimeException e) {
            call.reject("TASK_REMINDER_SETTINGS_UNAVAILABLE");
        }
    }

    @PluginMethod
    public void permissionStatus(PluginCall call) {
        JSObject out = new JSObject();
        out.put("granted", notificationsAllowed());
        out.put("sdk", Build.VERSION.SDK_INT);
        call.resolve(out);
    }

    @PluginMethod
    public void requestPermission(PluginCall call) {
        // Prompts only on API 33 and later when notifications are not yet allowed; otherwise
        // resolves at once with the current status.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !notificationsAllowed()) {
            requestPermissionForAlias("notifications", call, "permissionResult");
            return;
        }
        JSObject out = new JSObject();
        out.put("granted", notificationsAllowed());
        call.resolve(out);
    }

    @PluginMethod
    public void schedule(PluginCall call) {
        try {
            // Reads the trigger time "at" in epoch milliseconds; missing or negative counts become
            // 0, e.g. {today:2} gives today 2, overdue 0.
            Long at = PluginNumbers.longValue(call, "at");
            JSONObject count = call.getObject("count");
            int today = count == null ? 0 : Math.max(0, count.optInt("today", 0));
            int overdue = count == null ? 0 : Math.max(0, count.optInt("overdue", 0));
            AlarmManager manager = (AlarmManager) getContext().getSystemService(Context.ALARM_SERVICE);
            // A missing or past time, or no tasks to report, cancels any existing alarm and
            // resolves scheduled false instead of failing.
            if (manager == null || at == null || at <= System.currentTimeMillis()
                    || today + overdue <= 0) {
                cancelAlarm();
                JSObject result = new JSObject();
                result.put("scheduled", false);
                call.resolve(result);
                return;
            }
            PendingIntent intent = alarmIntent(today, overdue, PendingIntent.FLAG_UPDATE_CURRENT);
            // Wakes the device and may fire in Doze; the platform can defer the exact moment.
            manager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, intent);
            JSObject result = new JSObject();
            result.put("scheduled", true);
            call.resolve(result);
        } catch (RuntimeException e) {
            call.reject("TASK_REMINDER_SCHEDULE_FAILED");
        }
    }
}
