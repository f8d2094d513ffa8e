/*
 * Hosts the Capacitor web app. It registers the app's plugins, sends the launch intent and later
 * intents to CallIntakePlugin, and installs a web chrome client that grants in-page microphone
 * capture. Plugins are registered before super.onCreate, which builds the bridge and loads them. A
 * page's audio request waits in pendingAudioRequest while the RECORD_AUDIO prompt runs, and the
 * launcher callback then grants or denies it; only one request can wait at a time.
 */
package cn.solverio.mobile;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.webkit.PermissionRequest;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeActivity;
import com.getcapacitor.BridgeWebChromeClient;

import androidx.core.content.ContextCompat;
import androidx.activity.result.contract.ActivityResultContracts.RequestPermission;
import androidx.activity.result.ActivityResultLauncher;

public class MainActivity extends BridgeActivity {
    private PermissionRequest pendingAudioRequest;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        registerPlugin(PinnedHttpPlugin.class);
        registerPlugin(LanDiscoveryPlugin.class);
        registerPlugin(QrScannerPlugin.class);
        registerPlugin(ChannelPlugin.class);
        UpdatePlugins.registerSelfUpdate(this);
        registerPlugin(TaskReminderPlugin.class);
        registerPlugin(PrivacyScreenPlugin.class);
        registerPlugin(TalkRecorderPlugin.class);
        registerPlugin(CallIntakePlugin.class);
        super.onCreate(savedInstanceState);
        // The launch intent (a share that started this activity) goes to the plugin that
        // super.onCreate has just loaded.
        CallIntakePlugin.forwardIntent(getIntent());

        // Registered during onCreate, as activity result launchers must be. The callback clears
        // the pending slot before it answers the request.
        ActivityResultLauncher micLauncher = registerForActivityResult(
                new RequestPermission(),
                granted -> {
                    PermissionRequest request = pendingAudioRequest;
                    pendingAudioRequest = null;
                    if (request == null) return;
                    if (Boolean.TRUE.equals(granted)) {
                        request.grant(new String[]{PermissionRequest.RESOURCE_AUDIO_CAPTURE});
                    } else {
                        request.deny();
                    }
                }
        );
        // Replaces the bridge's chrome client; only onPermissionRequest behaves differently.
        getBridge().getWebView().setWebChromeClient(
                new AudioGateWebChromeClient(getBridge(), micLauncher)
        );
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Intents delivered to the running activity take the same path as the launch intent.
        CallIntakePlugin.forwardIntent(intent);
    }

    /** Grants in-page AUDIO_CAPTURE requests, asking for the microphone permission first when it
     *  is not yet held. */
    private final class AudioGateWebChromeClient extends BridgeWebChromeClient {
        private final ActivityResultLauncher micLauncher;

        AudioGateWebChromeClient(Bridge bridge, ActivityResultLauncher micLauncher) {
            super(bridge);
            this.micLauncher = micLauncher;
        }

        @Override
        public void onPermissionRequest(PermissionRequest request) {
            boolean audio = false;
            // Only audio capture is ever granted: a request for both video and audio gets audio
            // alone.
            for (String resource : request.getResources()) {
                if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(resource)) {
                    audio = true;
                }
            }
            if (!audio) {
                // Requests without audio capture, such as camera-only requests, are denied
                // outright.
                request.deny();
                return;
            }
            if (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.RECORD_AUDIO)
                    == PackageManager.PERMISSION_GRANTED) {
                request.grant(new String[]{PermissionRequest.RESOURCE_AUDIO_CAPTURE});
                return;
            }
            // While one request awaits the permission prompt, any further request is denied.
            if (pendingAudioRequest != null) {
                request.deny();
                return;
            }
            pendingAudioRequest = request;
            try {
                micLauncher.launch(Manifest.permission.RECORD_AUDIO);
            } catch (RuntimeException exception) {
                // A failed launch frees the slot and denies the page's request.
                pendingAudioRequest = null;
                request.deny();
            }
        }
    }
}
