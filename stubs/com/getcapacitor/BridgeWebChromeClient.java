// Stand-in for Capacitor's BridgeWebChromeClient: the chrome client the bridge sets on its WebView.
package com.getcapacitor;

import android.webkit.WebChromeClient;

public class BridgeWebChromeClient extends WebChromeClient {
    /**
     * Ignores the bridge and adds nothing, unlike Capacitor's, which handles file choosers and
     * permission prompts.
     */
    public BridgeWebChromeClient(Bridge bridge) {
    }
}
