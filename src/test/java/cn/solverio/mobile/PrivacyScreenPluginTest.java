/*
 * Tests that PrivacyScreen's setSecureWindow sets and clears FLAG_SECURE on MainActivity's window
 * and reports the resulting state. While the app info carries FLAG_DEBUGGABLE, a request to enable
 * it is answered false and leaves the flag off.
 */
package cn.solverio.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.pm.ApplicationInfo;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PrivacyScreenPluginTest {
    private static boolean secure(MainActivity activity) {
        // Reads the flag straight from the current window attributes.
        return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0;
    }

    @Test
    public void setSecureWindowTurnsFlagSecureOnAndOff() {
        MainActivity activity = Page.start();
        assertEquals(true, Page.data(Page.call(activity, "PrivacyScreen", "setSecureWindow", Page.json("enabled", true))).opt("enabled"));
        assertEquals(true, secure(activity));
        assertEquals(false, Page.data(Page.call(activity, "PrivacyScreen", "setSecureWindow", Page.json("enabled", false))).opt("enabled"));
        assertFalse(secure(activity));
    }

    @Test
    public void debuggableAppNeverTurnsItOn() {
        MainActivity activity = Page.start();
        // Set after start, so the plugin must check the flag when it is called, not when it loads.
        activity.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        assertEquals(false, Page.data(Page.call(activity, "PrivacyScreen", "setSecureWindow", Page.json("enabled", true))).opt("enabled"));
        assertFalse(secure(activity));
    }
}
