/*
 * Abstract source of random bits. The platform chooses the shared default once, when the class
 * initializes. DEFAULT is a serializable instance that looks up that shared source on each
 * nextBits call and forwards the request, so it holds no state of its own.
 */
package app.random;

import java.io.Serializable;

import platform.Platforms;
import kotlin.jvm.internal.DefaultConstructorMarker;

public abstract class BitSource {

    public abstract int nextBits(int bitCount);

    public static final DefaultBitSource DEFAULT = new DefaultBitSource(null);
    private static final BitSource defaultSource = Platforms.CURRENT.defaultBitSource();

    public static final BitSource getDefault() {
        return defaultSource;
    }

    /** Delegates every call to the platform's default bit source. */
    public static final class DefaultBitSource extends BitSource implements Serializable {
        public DefaultBitSource(DefaultConstructorMarker marker) {
            this();
        }

        @Override
        public int nextBits(int bitCount) {
            return BitSource.getDefault().nextBits(bitCount);
        }

        private DefaultBitSource() {
        }
    }
}
