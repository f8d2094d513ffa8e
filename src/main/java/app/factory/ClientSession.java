/*
 * Immutable holder of an Android Context and two ConfigSource values, config and settings, kept in
 * package-private final fields; nothing here rejects null.
 */
package app.factory;

import android.content.Context;

import config.ConfigSource;

public final class ClientSession {
    final Context context;
    final ConfigSource config;
    final ConfigSource settings;

    public ClientSession(Context context, ConfigSource config, ConfigSource settings) {
        this.context = context;
        this.config = config;
        this.settings = settings;
    }
}
