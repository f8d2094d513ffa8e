package app.factory;

import android.content.Context;

import dagger.internal.Factory;
import javax.inject.Provider;

public final class ClientFactory implements Factory {
    private final Provider configProvider;
    private final Provider contextProvider;

    public ClientFactory(Provider contextProvider, Provider configProvider) {
        this.contextProvider = contextProvider;
        this.configProvider = configProvider;
    }

    @Override
    public ClientHandle get() {
        // Each call returns a new ClientHandle. configProvider must yield a ClientSession, or the
        // cast in newInstance throws ClassCastException.
        return newInstance((Context) contextProvider.get(), configProvider.get());
    }

    public static ClientFactory create(Provider contextProvider, Provider configProvider) {
        return new ClientFactory(contextProvider, configProvider);
    }

    public static ClientHandle newInstance(Context context, Object config) {
        return new ClientHandle(context, (ClientSession) config);
    }
}
