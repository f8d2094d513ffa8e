/*
 * Registers a broadcast receiver with Context.RECEIVER_EXPORTED only when ApiLevel reports flag
 * support, and with the flagless overload otherwise. Returns the matching sticky intent, or null.
 */
package app.ipc;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.core.content.ContextCompat;

public abstract class ReceiverCompat extends ContextCompat {
    public static Intent registerReceiverCompat(Context context, BroadcastReceiver broadcastReceiver, IntentFilter intentFilter) {
        return ApiLevel.supportsReceiverFlags() ? context.registerReceiver(broadcastReceiver, intentFilter, Context.RECEIVER_EXPORTED) : context.registerReceiver(broadcastReceiver, intentFilter);
    }
}
