/*
 * Robolectric tests of the LanDiscovery plugin's discover call. It starts NSD discovery for
 * _cwb-sync._tcp., resolves each announced service through its ServiceInfoCallbacks, and answers,
 * when its window ends, with IPv4 host and port candidates, each once. It stops discovery once it
 * has answered, and a window shorter than 500 ms is raised to 500 ms.
 */
package cn.solverio.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Looper;

import com.getcapacitor.JSObject;

import java.net.InetAddress;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNsdManager;

/** The LAN is played through Robolectric's NsdManager shadow: desktops announce, then resolve to an address. */
@RunWith(RobolectricTestRunner.class)
public class LanDiscoveryPluginTest {
    private MainActivity activity;
    private ShadowNsdManager nsd;

    private NsdManager.DiscoveryListener discoveryStarted() throws InterruptedException {
        long deadline = System.currentTimeMillis() + 5000;
        // Discovery starts asynchronously, so the main looper is idled and the listener polled
        // every 5 ms for up to 5 s.
        while (nsd.getDiscoveryListeners("_cwb-sync._tcp.") == null) {
            assertTrue("discovery never started", System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        return nsd.getDiscoveryListeners("_cwb-sync._tcp.").get(0);
    }

    /** A desktop announces name; the network resolves it to each address in turn, all on port. */
    private void announce(NsdManager.DiscoveryListener listener, String name, int port, String... hosts) throws Exception {
        NsdServiceInfo found = new NsdServiceInfo();
        found.setServiceName(name);
        found.setServiceType("_cwb-sync._tcp.");
        listener.onServiceFound(found);
        for (String host : hosts) {
            NsdServiceInfo resolved = new NsdServiceInfo();
            resolved.setServiceName(name);
            resolved.setHostAddresses(List.of(InetAddress.getByName(host)));
            resolved.setPort(port);
            // Each resolution goes to every ServiceInfoCallback registered for the found service,
            // as one address update.
            for (NsdManager.ServiceInfoCallback callback : nsd.getServiceInfoCallbacks(found)) callback.onServiceUpdated(resolved);
        }
    }

    private CompletableFuture<JSObject> discover(int timeoutMs) {
        activity = Page.start();
        nsd = shadowOf(activity.getSystemService(NsdManager.class));
        return Page.send(activity, "LanDiscovery", "discover", Page.json("timeout_ms", timeoutMs));
    }

    @Test
    public void discoverAnswersIpv4CandidatesOnceEach() throws Exception {
        CompletableFuture<JSObject> answer = discover(2000);
        NsdManager.DiscoveryListener listener = discoveryStarted();
        // desk-a resolves twice to the same address and is listed once; desk-b has only an IPv6
        // address and is dropped; desk-c differs by port and is kept.
        announce(listener, "desk-a", 8443, "127.0.0.1", "127.0.0.1");
        announce(listener, "desk-b", 8443, "::1");
        announce(listener, "desk-c", 9443, "127.0.0.1");
        JSONArray candidates = Page.data(Page.await(answer)).getJSONArray("candidates");
        assertEquals("[{\"host\":\"127.0.0.1\",\"port\":8443},{\"host\":\"127.0.0.1\",\"port\":9443}]", candidates.toString());
        // Null listeners show that discovery was stopped once the answer was given.
        assertTrue(nsd.getDiscoveryListeners("_cwb-sync._tcp.") == null);
    }

    @Test
    public void tooShortWindowIsRaisedTo500Ms() throws Exception {
        CompletableFuture<JSObject> answer = discover(100);
        discoveryStarted();
        // A requested 100 ms window is raised to 500 ms, so after 450 ms of looper time there is
        // still no answer.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(450));
        assertFalse(answer.isDone());
        // Another 60 ms passes the 500 ms mark, and the answer comes with no candidates.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(60));
        assertEquals(0, Page.data(Page.await(answer)).getJSONArray("candidates").length());
    }
}
