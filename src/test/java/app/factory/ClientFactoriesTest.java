/*
 * Checks that ClientFactory and ExtendedClientFactory, built from supplier lambdas, create a fresh
 * object on every get and route each supplier's value into the right field.
 */
package app.factory;

import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import config.ConfigSource;

import org.junit.Test;

public class ClientFactoriesTest {
    @Test
    public void clientFactoryBuildsANewHandleOnEachGet() {
        ClientSession session = new ClientSession(null, null, null);
        // The first supplier gives the context and the second the session; a context supplier that
        // returns null is accepted.
        ClientFactory factory = ClientFactory.create(() -> null, () -> session);
        ClientHandle first = factory.get();
        assertSame(session, first.session);
        assertNotSame(first, factory.get());
    }

    @Test
    public void extendedFactoryPassesSecondArgumentAsConfigAndThirdAsSettings() {
        ConfigSource config = new ConfigSource() {};
        ConfigSource settings = new ConfigSource() {};
        // Two distinct anonymous ConfigSource instances let assertSame catch config and settings
        // being swapped.
        ExtendedClientFactory factory = ExtendedClientFactory.create(() -> null, () -> config, () -> settings);
        ClientSession session = factory.get();
        assertSame(config, session.config);
        assertSame(settings, session.settings);
        assertNull(session.context);
        assertNotSame(session, factory.get());
    }
}
