// Stand-in for Capacitor's Plugin base class: reaches the bridge for context, events, activity results and permissions.
package com.getcapacitor;

import android.content.Context;
import android.content.Intent;

import androidx.appcompat.app.AppCompatActivity;

import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;

/**
 * Lacks Capacitor's permission helpers such as getPermissionState and the built-in
 * checkPermissions and requestPermissions plugin methods.
 */
public class Plugin {
    protected Bridge bridge;

    void setBridge(Bridge bridge) {
        this.bridge = bridge;
    }

    public void load() {
    }

    public Bridge getBridge() {
        return bridge;
    }

    public Context getContext() {
        return bridge.getContext();
    }

    public AppCompatActivity getActivity() {
        return bridge.getActivity();
    }

    protected void notifyListeners(String eventName, JSObject data) {
        bridge.notifyListeners(this, eventName, data);
    }

    /** The started activity's answer goes to this plugin's @ActivityCallback method of that name. */
    public void startActivityForResult(PluginCall call, Intent intent, String callbackName) {
        bridge.startActivityForResult(this, call, intent, callbackName);
    }

    /** Asks for the permissions declared under alias; the answer goes to the @PermissionCallback method. */
    protected void requestPermissionForAlias(String alias, PluginCall call, String callbackName) {
        for (Permission permission : getClass().getAnnotation(CapacitorPlugin.class).permissions()) {
            if (permission.alias().equals(alias)) {
                bridge.requestPermissions(this, call, permission.strings(), callbackName);
                return;
            }
        }
        call.reject("No permission alias " + alias);
    }

    protected void handleOnNewIntent(Intent intent) {
    }

    protected void handleOnDestroy() {
    }
}
