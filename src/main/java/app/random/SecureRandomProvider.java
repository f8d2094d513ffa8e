package app.random;

import java.util.Random;

import kotlin.jvm.internal.Intrinsics;

public final class SecureRandomProvider extends RandomProvider {
    private final RandomHolder holder = new RandomHolder();

    @Override
    public Random getRandom() {
        Random value = holder.get();
        // holder.get() must not return null; a null value throws here.
        Intrinsics.checkNotNullExpressionValue(value, "get(...)");
        return value;
    }
}
