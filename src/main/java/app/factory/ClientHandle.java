/*
 * Immutable pairing of an Android Context with a ClientSession, kept in package-private final
 * fields.
 */
package app.factory;

import android.content.Context;

public final class ClientHandle {
    final Context context;
    final ClientSession session;

    public ClientHandle(Context context, ClientSession session) {
        this.context = context;
        this.session = session;
    }
}
