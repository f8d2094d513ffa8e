/*
 * Turns screen capture blocking on or off for the host activity's window and reports the state
 * actually applied. The request defaults to enabled, debuggable builds are forced off, and the
 * window change runs on the UI thread, with the call resolved or rejected from there.
 */
package cn.solverio.mobile;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.view.WindowManager;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "PrivacyScreen")
public class PrivacyScreenPlugin extends Plugin {
    @PluginMethod
    public void setSecureWindow(PluginCall call) {
        boolean requested = call.getBoolean("enabled", true);
        Activity activity = getActivity();
        if (activity == null) {
            call.reject("界面尚未就绪，请稍后再试", "PRIVACY_SCREEN_UNAVAILABLE");
            return;
        }

        // 可调试构建不启用防截屏
        boolean debuggable = (
            activity.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE
        ) != 0;
        // For example, enabled true on a debuggable build still yields false.
        boolean enabled = requested && !debuggable;
        activity.runOnUiThread(() -> {
            try {
                if (enabled) activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
                else activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    // On Android 13 and later the recents thumbnail follows the same setting.
                    activity.setRecentsScreenshotEnabled(!enabled);
                }

                JSObject out = new JSObject();
                // The effective value is returned, not the requested one.
                out.put("enabled", enabled);
                call.resolve(out);
            } catch (RuntimeException ignored) {
                call.reject("防截屏开关设置失败", "PRIVACY_SCREEN_UNAVAILABLE");
            }
        });
    }
}
