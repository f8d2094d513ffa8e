package app.factory;

import android.content.Context;

import config.ConfigSource;
import dagger.internal.Factory;
import javax.inject.Provider;

/**
 * The second constructor argument becomes ClientSession's config argument and the third its
 * settings argument. The field names do not follow that order, so keep create() and the
 * constructor in the same argument order.
 */
public final class ExtendedClientFactory implements Factory {
    private final Provider contextProvider;
    private final Provider configProvider;
    private final Provider settingsProvider;

    public ExtendedClientFactory(Provider contextProvider, Provider settingsProvider, Provider configProvider) {
        this.contextProvider = contextProvider;
        this.configProvider = settingsProvider;
        this.settingsProvider = configProvider;
    }

    @Override
    public ClientSession get() {
        // Each call builds a new ClientSession and queries all three providers again.
        return newInstance((Context) contextProvider.get(), (ConfigSource) configProvider.get(), (ConfigSource) settingsProvider.get());
    }

    public static ExtendedClientFactory create(Provider contextProvider, Provider settingsProvider, Provider configProvider) {
        return new ExtendedClientFactory(contextProvider, settingsProvider, configProvider);
    }

    public static ClientSession newInstance(Context context, ConfigSource config, ConfigSource settings) {
        return new ClientSession(context, config, settings);
    }
}
