// Stand-in for Capacitor's JSObject (com.getcapacitor is not served as a Java package): a JSONObject whose put never throws.
package com.getcapacitor;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lacks Capacitor's getters with defaults, such as getString(key, default), getInteger and
 * getBoolean.
 */
public class JSObject extends JSONObject {
    public JSObject() {}

    public JSObject(String json) throws JSONException {
        super(json);
    }

    @Override
    public JSObject put(String key, boolean value) {
        return put(key, (Object) value);
    }

    @Override
    public JSObject put(String key, int value) {
        return put(key, (Object) value);
    }

    @Override
    public JSObject put(String key, long value) {
        return put(key, (Object) value);
    }

    @Override
    public JSObject put(String key, double value) {
        return put(key, (Object) value);
    }

    @Override
    public JSObject put(String key, Object value) {
        try {
            super.put(key, value);
        } catch (JSONException ignored) {
            // A non-finite number is left out, as JSON cannot carry it.
        }
        return this;
    }
}
