// Stand-in for Capacitor's PluginCall: one page call with its JSON data; its answer goes back to the page as
// {"success": true, "data": {...}} or {"success": false, "error": {"message", "code", "data"}}.
package com.getcapacitor;

import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lacks Capacitor's setKeepAlive, getCallbackId, unimplemented and unavailable, and getters such
 * as getDouble and getLong, so each answer is only one call of the consumer.
 */
public class PluginCall {
    private final JSObject data;
    private final Consumer<JSObject> answer;

    public PluginCall(JSObject data, Consumer<JSObject> answer) {
        this.data = data == null ? new JSObject() : data;
        this.answer = answer;
    }

    public JSObject getData() {
        return data;
    }

    public String getString(String name) {
        return getString(name, null);
    }

    public String getString(String name, String defaultValue) {
        Object value = data.opt(name);
        return value instanceof String ? (String) value : defaultValue;
    }

    public Boolean getBoolean(String name, Boolean defaultValue) {
        Object value = data.opt(name);
        return value instanceof Boolean ? (Boolean) value : defaultValue;
    }

    public Integer getInt(String name) {
        return getInt(name, null);
    }

    public Integer getInt(String name, Integer defaultValue) {
        Object value = data.opt(name);
        return value instanceof Integer ? (Integer) value : defaultValue;
    }

    public JSObject getObject(String name) {
        return getObject(name, null);
    }

    public JSObject getObject(String name, JSObject defaultValue) {
        Object value = data.opt(name);
        if (!(value instanceof JSONObject)) return defaultValue;
        JSObject copy = new JSObject();
        JSONObject object = (JSONObject) value;
        for (java.util.Iterator<String> keys = object.keys(); keys.hasNext(); ) {
            String key = keys.next();
            copy.put(key, object.opt(key));
        }
        return copy;
    }

    public JSArray getArray(String name) {
        Object value = data.opt(name);
        if (!(value instanceof JSONArray)) return null;
        JSArray copy = new JSArray();
        for (int i = 0; i < ((JSONArray) value).length(); i++) copy.put(((JSONArray) value).opt(i));
        return copy;
    }

    public void resolve() {
        resolve(new JSObject());
    }

    public void resolve(JSObject result) {
        answer.accept(new JSObject().put("success", true).put("data", result));
    }

    public void reject(String message) {
        reject(message, null, null);
    }

    public void reject(String message, String code) {
        reject(message, code, null);
    }

    public void reject(String message, String code, JSObject errorData) {
        JSObject error = new JSObject().put("message", message).put("code", code).put("data", errorData);
        answer.accept(new JSObject().put("success", false).put("error", error));
    }
}
