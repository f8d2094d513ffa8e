// Stand-in for Capacitor's JSArray (com.getcapacitor is not served as a Java package).
package com.getcapacitor;

import org.json.JSONArray;

/**
 * Adds nothing to JSONArray, unlike Capacitor's, which adds helpers such as toList.
 */
public class JSArray extends JSONArray {
}
