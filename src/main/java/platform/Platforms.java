/*
 * Singleton reached through CURRENT that hands out a new ThreadLocalRandomProvider as the default
 * BitSource on every call.
 */
package platform;

import app.evtavia.ThreadLocalRandomProvider;
import app.random.BitSource;

public final class Platforms {
    public static final Platforms CURRENT = new Platforms();

    private Platforms() {}

    /** The platform's default random bits come from the calling thread's ThreadLocalRandom. */
    public BitSource defaultBitSource() {
        return new ThreadLocalRandomProvider();
    }
}
