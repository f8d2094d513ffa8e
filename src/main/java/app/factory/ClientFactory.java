/*
 * Dagger factory that builds a ClientHandle from a Context and a ClientSession taken from its two
 * providers. get reads both providers on every call and passes the values to newInstance. create
 * and newInstance build the factory or a handle directly. The constructor takes the context
 * provider first.
 */
package app.factory;

import android.content.Context;

import dagger.internal.Factory;
import javax.inject.Provider;

public final class ClientFactory implements Factory {
    private final Provider sessionProvider;
    private final Provider contextProvider;

    public ClientFactory(Provider contextProvider, Provider sessionProvider) {
        this.contextProvider = contextProvider;
        this.sessionProvider = sessionProvider;
    }

    @Override
    public ClientHandle get() {
        // Each call returns a new ClientHandle. sessionProvider must yield a ClientSession, or the
        // cast in newInstance throws ClassCastException.
        return newInstance((Context) contextProvider.get(), sessionProvider.get());
    }

    public static ClientFactory create(Provider contextProvider, Provider sessionProvider) {
        return new ClientFactory(contextProvider, sessionProvider);
    }

    public static ClientHandle newInstance(Context context, Object session) {
        return new ClientHandle(context, (ClientSession) session);
    }
}
