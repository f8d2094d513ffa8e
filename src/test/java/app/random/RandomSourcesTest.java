/*
 * Checks the BitSource implementations: every draw stays within the asked width, and over many
 * draws each value of that width appears. The providers also return the expected Random objects:
 * the calling thread's ThreadLocalRandom, or one SecureRandom per thread.
 */
package app.random;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import app.evtavia.ThreadLocalRandomProvider;

import java.security.SecureRandom;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ThreadLocalRandom;

import org.junit.Test;

public class RandomSourcesTest {
    /** Draws until every value of the width has come, and none outside it. */
    private static void coversWidth(BitSource source, int bits) {
        Set<Integer> seen = new HashSet<>();
        // With 2000 draws, missing one of at most 32 values is very unlikely: for 5 bits, each
        // value is missed with chance (31/32)^2000.
        for (int i = 0; i < 2000; i++) {
            int value = source.nextBits(bits);
            assertTrue(value + " is wider than " + bits + " bits", value >= 0 && value < (1 << bits));
            seen.add(value);
        }
        assertEquals(1 << bits, seen.size());
    }

    @Test
    public void sourcesGiveBitsOfTheAskedWidth() {
        coversWidth(BitSource.DEFAULT, 4);
        coversWidth(new ThreadLocalRandomProvider(), 3);
        coversWidth(new SecureRandomProvider(), 5);
        assertEquals(0, new SecureRandomProvider().nextBits(0));
    }

    @Test
    public void providersHandOutTheirRandoms() throws Exception {
        // ThreadLocalRandom.current() is per thread, so on the same thread the provider must hand
        // back that very instance.
        assertSame(ThreadLocalRandom.current(), new ThreadLocalRandomProvider().getRandom());
        SecureRandomProvider provider = new SecureRandomProvider();
        assertTrue(provider.getRandom() instanceof SecureRandom);
        assertSame(provider.getRandom(), provider.getRandom());
        Object[] other = new Object[1];
        // The other thread's first getRandom makes its own SecureRandom, which must differ from
        // this thread's.
        Thread thread = new Thread(() -> other[0] = provider.getRandom());
        thread.start();
        thread.join();
        assertTrue(other[0] instanceof SecureRandom && other[0] != provider.getRandom());
    }
}
