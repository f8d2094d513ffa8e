/*
 * Reads a whole-number option from a plugin call, returning null, or a fallback, for anything
 * else.
 */
package cn.solverio.mobile;

import com.getcapacitor.PluginCall;

final class PluginNumbers {
    private PluginNumbers() {}

    static Long longValue(PluginCall call, String key) {
        Object raw = call.getData().opt(key);
        if (!(raw instanceof Number value)) return null;
        double number = value.doubleValue();
        // Non-numbers, NaN, infinities and fractions are rejected, e.g. 2.5 gives null while 3.0
        // gives 3.
        if (!Double.isFinite(number) || Math.floor(number) != number) return null;
        if (number < Long.MIN_VALUE || number >= Long.MAX_VALUE) return null;
        return value.longValue();
    }

    static long longValue(PluginCall call, String key, long fallback) {
        Long value = longValue(call, key);
        return value == null ? fallback : value;
    }
}
