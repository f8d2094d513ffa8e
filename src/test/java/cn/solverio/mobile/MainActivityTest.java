package cn.solverio.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.NotificationManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startLoadsNinePluginsAndAnswersThePage() {
        MainActivity activity = Page.start();
        for (String name : new String[]{"PinnedHttp", "LanDiscovery", "QrScanner", "CwbChannel", "AppUpdate",
                "TaskReminder", "PrivacyScreen", "TalkRecorder", "CallIntake"}) {
            assertNotNull(name, activity.getBridge().getPlugin(name));
        }
        // TaskReminder's load() made its channel.
        assertNotNull(activity.getSystemService(NotificationManager.class).getNotificationChannel("task_reminder"));
        JSONObject channel = Page.data(Page.call(activity, "CwbChannel", "getChannel", null));
        assertEquals("direct", channel.optString("channel"));
        assertEquals("cn.solverio.mobile", channel.optString("package"));
        assertEquals("3.3", channel.optString("version_name"));
        assertEquals(30300, channel.optInt("version_code"));
    }
}
