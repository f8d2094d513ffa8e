/*
 * Dagger factory that makes a new ClientSession from a Context and two ConfigSource values. get
 * pulls one value from each provider and passes them in constructor order to newInstance, which
 * calls the ClientSession constructor. create wraps the three providers in a new factory. A
 * provider whose value is not a Context or ConfigSource makes get throw ClassCastException.
 */
package app.factory;

import android.content.Context;

import config.ConfigSource;
import dagger.internal.Factory;
import javax.inject.Provider;

/**
 * The second constructor argument becomes ClientSession's config argument and the third its
 * settings argument.
 */
public final class ExtendedClientFactory implements Factory {
    private final Provider contextProvider;
    private final Provider configProvider;
    private final Provider settingsProvider;

    public ExtendedClientFactory(Provider contextProvider, Provider configProvider, Provider settingsProvider) {
        this.contextProvider = contextProvider;
        this.configProvider = configProvider;
        this.settingsProvider = settingsProvider;
    }

    @Override
    public ClientSession get() {
        return newInstance((Context) contextProvider.get(), (ConfigSource) configProvider.get(), (ConfigSource) settingsProvider.get());
    }

    public static ExtendedClientFactory create(Provider contextProvider, Provider configProvider, Provider settingsProvider) {
        return new ExtendedClientFactory(contextProvider, configProvider, settingsProvider);
    }

    public static ClientSession newInstance(Context context, ConfigSource config, ConfigSource settings) {
        return new ClientSession(context, config, settings);
    }
}
