/*
 * Static-only, uninstantiable version check comparing Build.VERSION.SDK_INT against the TIRAMISU
 * code.
 */
package app.ipc;

import android.os.Build;

final class ApiLevel {
    private ApiLevel() {}

    /** Receivers are registered with an export flag from API 33 (TIRAMISU). */
    static boolean supportsReceiverFlags() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU;
    }
}
