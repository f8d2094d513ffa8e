/*
 * Turns a subclass's Random into BitSource bits by keeping the top bits of one nextInt per call.
 */
package app.random;

import java.util.Random;

/** A BitSource backed by a java.util.Random that each subclass supplies. */
public abstract class RandomProvider extends BitSource {

    public abstract Random getRandom();

    /** The upper bitCount bits of the next int; 0 bits gives 0. */
    @Override
    public int nextBits(int bitCount) {
        // For bitCount 3 the shift is 29 and the mask -3 >> 31 is -1, so all 3 bits stay; for 0,
        // Java reduces a shift of 32 to 0, and the mask -0 >> 31 is 0, giving 0.
        return (getRandom().nextInt() >>> (32 - bitCount)) & (-bitCount >> 31);
    }
}
