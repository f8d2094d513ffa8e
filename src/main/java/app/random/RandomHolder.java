/*
 * ThreadLocal subclass whose initialValue supplies a fresh SecureRandom, so threads never share
 * one generator.
 */
package app.random;

import java.security.SecureRandom;
import java.util.Random;

/** One SecureRandom per thread, made on the thread's first get(). */
final class RandomHolder extends ThreadLocal<Random> {
    @Override
    protected Random initialValue() {
        return new SecureRandom();
    }
}
