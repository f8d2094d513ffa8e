package app.ipc;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.core.content.ContextCompat;

public abstract class ReceiverCompat extends ContextCompat {
    public static Intent registerReceiverCompat(Context context, BroadcastReceiver broadcastReceiver, IntentFilter intentFilter) {
        // The inner test repeats the outer one, so in this branch flags is always 2.
        return ApiLevel.supportsReceiverFlags() ? context.registerReceiver(broadcastReceiver, intentFilter, true != ApiLevel.supportsReceiverFlags() ? 0 : 2) : context.registerReceiver(broadcastReceiver, intentFilter);
    }
}
