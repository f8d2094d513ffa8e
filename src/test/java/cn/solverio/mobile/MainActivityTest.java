/*
 * Robolectric tests of MainActivity. They check that start registers all nine plugins and creates
 * the reminder channel, and that CwbChannel reports the app's build identity. They also test the
 * WebChromeClient's handling of page media requests. PageRequest records each grant or deny, so
 * the tests can see how the gate answers with and without RECORD_AUDIO. They also cover the case
 * where the answer waits for the runtime permission dialog.
 */
package cn.solverio.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.NotificationManager;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;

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
        // Called with no data; Page.data fails the test unless the call resolved.
        JSONObject channel = Page.data(Page.call(activity, "CwbChannel", "getChannel", null));
        assertEquals("direct", channel.optString("channel"));
        assertEquals("cn.solverio.mobile", channel.optString("package"));
        assertEquals("3.3", channel.optString("version_name"));
        assertEquals(30300, channel.optInt("version_code"));
    }

    /** A page's request for media capture; remembers what it was answered. */
    private static final class PageRequest extends PermissionRequest {
        private final String[] resources;
        /**
         * Null until the gate answers; a grant stores the granted resources joined by commas, a
         * deny stores "denied".
         */
        String answer;

        PageRequest(String... resources) {
            this.resources = resources;
        }

        @Override
        public Uri getOrigin() {
            return Uri.parse("https://localhost");
        }

        @Override
        public String[] getResources() {
            return resources;
        }

        @Override
        public void grant(String[] granted) {
            answer = String.join(",", granted);
        }

        @Override
        public void deny() {
            answer = "denied";
        }
    }

    @Test
    public void microphoneGateGrantsAudioOnlyWhenPermissionIsHeld() {
        MainActivity activity = Page.start();
        // The gate is the WebChromeClient installed on the bridge's WebView, read from its shadow.
        WebChromeClient gate = shadowOf(activity.getBridge().getWebView()).getWebChromeClient();
        PageRequest video = new PageRequest(PermissionRequest.RESOURCE_VIDEO_CAPTURE);
        // Without RECORD_AUDIO held, a video-only request is denied outright.
        gate.onPermissionRequest(video);
        assertEquals("denied", video.answer);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        PageRequest mixed = new PageRequest(PermissionRequest.RESOURCE_VIDEO_CAPTURE, PermissionRequest.RESOURCE_AUDIO_CAPTURE);
        gate.onPermissionRequest(mixed);
        // Once the permission is held, a mixed request is granted audio only, so the answer is the
        // single audio constant with no comma.
        assertEquals(PermissionRequest.RESOURCE_AUDIO_CAPTURE, mixed.answer);
    }

    @Test
    public void microphoneGateAsksOnceAndAnswersWithTheUsersChoice() {
        MainActivity activity = Page.start();
        WebChromeClient gate = shadowOf(activity.getBridge().getWebView()).getWebChromeClient();
        PageRequest first = new PageRequest(PermissionRequest.RESOURCE_AUDIO_CAPTURE);
        PageRequest second = new PageRequest(PermissionRequest.RESOURCE_AUDIO_CAPTURE);
        // The first request leaves a permission dialog pending and stays unanswered. A second
        // request arriving meanwhile is denied at once instead of queued.
        gate.onPermissionRequest(first);
        gate.onPermissionRequest(second);
        assertNull(first.answer);
        assertEquals("denied", second.answer);
        // The request code of that dialog is reused below to feed both the granted and the denied
        // results.
        int code = shadowOf(activity).getLastRequestedPermission().requestCode;
        // A granted result answers the waiting first request with audio capture.
        activity.onRequestPermissionsResult(code, new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(PermissionRequest.RESOURCE_AUDIO_CAPTURE, first.answer);
        PageRequest third = new PageRequest(PermissionRequest.RESOURCE_AUDIO_CAPTURE);
        gate.onPermissionRequest(third);
        // A denied result answers the third request with a deny.
        activity.onRequestPermissionsResult(code, new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("denied", third.answer);
    }
}
