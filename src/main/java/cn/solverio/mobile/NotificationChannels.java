/*
 * Uninstantiable holder whose one static method builds a NotificationChannel from an id, a display
 * name and an importance level.
 */
package cn.solverio.mobile;

import android.app.NotificationChannel;

final class NotificationChannels {
    private NotificationChannels() {}

    /** Notification channels exist only from API 26. */
    static NotificationChannel create(String id, CharSequence name, int importance) {
        return new NotificationChannel(id, name, importance);
    }
}
