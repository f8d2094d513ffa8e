/*
 * Handles the reminder alarm from TaskReminderPlugin: when the counts are positive and
 * notifications are allowed, it posts a private reminder whose tap opens MainActivity with the
 * "tasks" view extra that the plugin later reads. It also owns the reminder channel, created both
 * when the plugin loads and before each post. Only counts appear in the text, and the lock screen
 * gets a generic public version.
 */
package cn.solverio.mobile;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import androidx.core.content.ContextCompat;

public class TaskReminderReceiver extends BroadcastReceiver {

    static final String ACTION_REMINDER = "cn.solverio.mobile.TASK_REMINDER";
    static final String CHANNEL_ID = "task_reminder";
    static final String EXTRA_OPEN_VIEW = "m3_open_view";
    static final String EXTRA_OVERDUE = "m3_overdue";
    static final String EXTRA_TODAY = "m3_today";
    static final int NOTIFICATION_ID = 7041;

    /**
     * No-op before API 26; recreating an existing id updates its name and description rather than
     * adding a channel.
     */
    static void ensureChannel(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager manager =
            (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) return;
        NotificationChannel channel = NotificationChannels.create(
            CHANNEL_ID, "任务到期提醒", NotificationManager.IMPORTANCE_DEFAULT);
        channel.setDescription("每天提醒到期与已逾期的任务数量，不显示学生与任务内容");
        channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        channel.setShowBadge(false);
        manager.createNotificationChannel(channel);
    }

    /**
     * Picks the sentence from which counts are positive: (3, 2) names both, (3, 0) only today, (0,
     * 2) only overdue. onReceive calls it only with a positive sum.
     */
    static String message(int today, int overdue) {
        if (today > 0 && overdue > 0) {
            return "今天有 " + today + " 项任务到期，另有 " + overdue + " 项已逾期";
        }
        if (today > 0) return "今天有 " + today + " 项任务到期";
        return "有 " + overdue + " 项任务已逾期";
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Ignores any broadcast other than the reminder action.
        if (context == null || intent == null || !ACTION_REMINDER.equals(intent.getAction())) {
            return;
        }
        int today = Math.max(0, intent.getIntExtra(EXTRA_TODAY, 0));
        int overdue = Math.max(0, intent.getIntExtra(EXTRA_OVERDUE, 0));
        if (today + overdue <= 0) return;
        // Permission is rechecked at fire time because it can be revoked after scheduling.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS)
                    != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        NotificationManagerCompat compat = NotificationManagerCompat.from(context);
        if (!compat.areNotificationsEnabled()) return;
        ensureChannel(context);
        Intent open = new Intent(context, MainActivity.class);
        open.putExtra(EXTRA_OPEN_VIEW, "tasks");
        open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // A fixed request code plus FLAG_UPDATE_CURRENT reuse one launch PendingIntent across
        // reminders.
        PendingIntent pending = PendingIntent.getActivity(context, NOTIFICATION_ID, open,
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        // Shown on a secure lock screen in place of the counts.
        Notification hiddenPublic = new NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_cwb)
            .setContentTitle("学工智伴")
            .setContentText("有新的任务提醒")
            .build();
        // A fixed NOTIFICATION_ID means each reminder replaces the last one, and the plugin's
        // cancel can remove it; auto-cancel dismisses it on tap.
        Notification notification = new NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_cwb)
            .setContentTitle("学工智伴")
            .setContentText(message(today, overdue))
            .setVisibility(Notification.VISIBILITY_PRIVATE)
            .setPublicVersion(hiddenPublic)
            .setCategory(Notification.CATEGORY_REMINDER)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setAutoCancel(true)
            .setContentIntent(pending)
            .build();
        try {
            compat.notify(NOTIFICATION_ID, notification);
        } catch (SecurityException ignored) {
            // 运行中权限被撤销时跳过。
        }
    }
}
