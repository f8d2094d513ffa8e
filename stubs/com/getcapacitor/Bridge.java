// Stand-in for Capacitor's Bridge: creates and loads the registered plugins, routes the page's calls to their
// @PluginMethods by plugin and method name, events to the page's listeners, activity results to @ActivityCallbacks,
// permission answers to @PermissionCallbacks, and new intents and destroy to every plugin.
package com.getcapacitor;

import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;

import androidx.activity.result.ActivityResult;
import androidx.appcompat.app.AppCompatActivity;

import com.getcapacitor.annotation.CapacitorPlugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

public class Bridge {
    private final AppCompatActivity activity;
    private final WebView webView;
    private final Map<String, Plugin> plugins = new ConcurrentHashMap<>();
    private final Map<String, List<Consumer<JSObject>>> listeners = new ConcurrentHashMap<>();
    // request code -> the plugin, saved call and callback name waiting for the answer
    private final Map<Integer, Object[]> waiting = new ConcurrentHashMap<>();
    private final AtomicInteger nextRequestCode = new AtomicInteger(0x4000);

    Bridge(AppCompatActivity activity, List<Class<? extends Plugin>> pluginClasses) {
        this.activity = activity;
        this.webView = new WebView(activity);
        webView.setWebChromeClient(new BridgeWebChromeClient(this));
        for (Class<? extends Plugin> pluginClass : pluginClasses) {
            try {
                Plugin plugin = pluginClass.getDeclaredConstructor().newInstance();
                plugin.setBridge(this);
                plugins.put(pluginClass.getAnnotation(CapacitorPlugin.class).name(), plugin);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot create plugin " + pluginClass.getName(), e);
            }
        }
        for (Plugin plugin : plugins.values()) plugin.load();
    }

    public WebView getWebView() {
        return webView;
    }

    public AppCompatActivity getActivity() {
        return activity;
    }

    public Context getContext() {
        return activity;
    }

    public Plugin getPlugin(String pluginName) {
        return plugins.get(pluginName);
    }

    /** The page's side: calls pluginName.methodName(data); the answer may come later, from any thread. */
    public void callPluginMethod(String pluginName, String methodName, JSObject data, Consumer<JSObject> answer) {
        PluginCall call = new PluginCall(data, answer);
        Plugin plugin = plugins.get(pluginName);
        Method method = plugin == null ? null : findMethod(plugin.getClass(), methodName, PluginCall.class);
        if (method == null || !method.isAnnotationPresent(PluginMethod.class)) {
            call.reject(pluginName + "." + methodName + " is not implemented", "UNIMPLEMENTED");
            return;
        }
        try {
            method.invoke(plugin, call);
        } catch (InvocationTargetException e) {
            call.reject(String.valueOf(e.getCause()), null);
        } catch (IllegalAccessException e) {
            call.reject(e.toString(), null);
        }
    }

    /** The page's side: listens to a plugin's events. */
    public void addListener(String pluginName, String eventName, Consumer<JSObject> listener) {
        listeners.computeIfAbsent(pluginName + "/" + eventName, key -> new CopyOnWriteArrayList<>()).add(listener);
    }

    void notifyListeners(Plugin plugin, String eventName, JSObject data) {
        String name = plugin.getClass().getAnnotation(CapacitorPlugin.class).name();
        List<Consumer<JSObject>> targets = listeners.get(name + "/" + eventName);
        if (targets != null) for (Consumer<JSObject> listener : targets) listener.accept(data);
    }

    void startActivityForResult(Plugin plugin, PluginCall call, Intent intent, String callbackName) {
        int requestCode = nextRequestCode.getAndIncrement();
        waiting.put(requestCode, new Object[]{plugin, call, callbackName});
        // Results come back through request codes counted up from 0x4000 and the activity's
        // onActivityResult, unlike Capacitor, whose plugins register ActivityResultLaunchers for
        // their annotated callbacks.
        activity.startActivityForResult(intent, requestCode);
    }

    void requestPermissions(Plugin plugin, PluginCall call, String[] permissions, String callbackName) {
        int requestCode = nextRequestCode.getAndIncrement();
        waiting.put(requestCode, new Object[]{plugin, call, callbackName});
        activity.requestPermissions(permissions, requestCode);
    }

    boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        Object[] saved = waiting.remove(requestCode);
        if (saved == null) return false;
        answer(saved, new ActivityResult(resultCode, data));
        return true;
    }

    boolean onRequestPermissionsResult(int requestCode) {
        Object[] saved = waiting.remove(requestCode);
        if (saved == null) return false;
        // The grant results are dropped here, so the callback must look up the permission state
        // itself.
        answer(saved, null);
        return true;
    }

    void onNewIntent(Intent intent) {
        for (Plugin plugin : plugins.values()) plugin.handleOnNewIntent(intent);
    }

    void onDestroy() {
        for (Plugin plugin : plugins.values()) plugin.handleOnDestroy();
    }

    private static void answer(Object[] saved, ActivityResult result) {
        Plugin plugin = (Plugin) saved[0];
        PluginCall call = (PluginCall) saved[1];
        // The callback is found by its name and parameter types alone, through the class and its
        // superclasses, and its annotation is never checked, unlike Capacitor, which only calls
        // methods marked @ActivityCallback or @PermissionCallback.
        Method callback = result == null
            ? findMethod(plugin.getClass(), (String) saved[2], PluginCall.class)
            : findMethod(plugin.getClass(), (String) saved[2], PluginCall.class, ActivityResult.class);
        if (callback == null) {
            call.reject("No callback " + saved[2], null);
            return;
        }
        try {
            if (result == null) callback.invoke(plugin, call);
            else callback.invoke(plugin, call, result);
        } catch (ReflectiveOperationException e) {
            call.reject(String.valueOf(e.getCause() == null ? e : e.getCause()), null);
        }
    }

    private static Method findMethod(Class<?> type, String name, Class<?>... parameters) {
        for (Class<?> current = type; current != null; current = current.getSuperclass()) {
            try {
                Method method = current.getDeclaredMethod(name, parameters);
                method.setAccessible(true);
                return method;
            } catch (NoSuchMethodException ignored) {
            }
        }
        return null;
    }
}
