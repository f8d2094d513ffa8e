/*
 * Registers the app-update plugin class with a Capacitor bridge activity; cannot be instantiated.
 */
package cn.solverio.mobile;

import com.getcapacitor.BridgeActivity;

final class UpdatePlugins {

    private UpdatePlugins() {
    }

    static void registerSelfUpdate(BridgeActivity activity) {
        activity.registerPlugin(AppUpdatePlugin.class);
    }
}
