/*
 * Capacitor plugin CwbChannel. Its getChannel resolves with the build channel, and adds the
 * package name, version name and version code when the package lookup succeeds.
 */
package cn.solverio.mobile;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "CwbChannel")
public class ChannelPlugin extends Plugin {
    @PluginMethod
    public void getChannel(PluginCall call) {
        JSObject result = new JSObject();
        result.put("channel", BuildConfig.CWB_CHANNEL);
        try {
            PackageInfo info = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0);
            result.put("package", getContext().getPackageName());
            result.put("version_name", info.versionName);
            // getLongVersionCode packs the major version into the upper 32 bits; the int cast
            // keeps only the lower versionCode part.
            result.put("version_code", (int) info.getLongVersionCode());
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        call.resolve(result);
    }
}
