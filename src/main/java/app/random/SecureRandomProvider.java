package app.random;

import java.util.Random;

import kotlin.jvm.internal.Intrinsics;

public final class SecureRandomProvider extends RandomProvider {
    private final RandomHolder HOLDER = new RandomHolder();

    @Override
    public Random getRandom() {
        Object value = HOLDER.get();
        // HOLDER.get() must not return null; a null value throws here, before the cast.
        Intrinsics.checkNotNullExpressionValue(value, "get(...)");
        return (Random) value;
    }
}
