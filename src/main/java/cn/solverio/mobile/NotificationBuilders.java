/*
 * Wraps the channel-aware Notification.Builder constructor so code running on API 26 and later
 * gets a builder bound to a channel.
 */
package cn.solverio.mobile;

import android.app.Notification;
import android.content.Context;

public abstract class NotificationBuilders {

    public static Notification.Builder newBuilder(Context context, String channelId) {
        return new Notification.Builder(context, channelId);
    }
}
