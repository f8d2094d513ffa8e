/*
 * Finds sync peers on the local network over DNS-SD and answers each discover call with up to
 * eight IPv4 host and port pairs. discover hands the work to a single-thread executor.
 * discoverServices then starts browsing on the main looper, schedules a timeout, and sends each
 * found service either to a per-service info callback (API 34 and up) or to a queue that is
 * drained one resolve at a time. Both paths merge results through mergeCandidate into shared
 * candidate and seen collections. The finish runnable does its teardown once: it stops discovery,
 * unregisters callbacks and resolves the call with a copy of the candidates.
 */
package cn.solverio.mobile;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;

@CapacitorPlugin(name = "LanDiscovery")
public class LanDiscoveryPlugin extends Plugin {
    /**
     * Only this service type is browsed; discover reads no type from the call.
     */
    private static final String DEFAULT_SERVICE_TYPE = "_cwb-sync._tcp.";
    /**
     * mergeCandidate stops adding once the list holds this many entries.
     */
    private static final int MAX_CANDIDATES = 8;
    /** Budget for resolving one discovered service instance. */
    private static final long RESOLVE_WAIT_MS = 4_000;
    /** Upper bound for the caller-provided discovery window. */
    private static final int MAX_TIMEOUT_MS = 5_000;

    // Runs discovery requests and service resolutions one at a time, off the main thread.
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * Returns at once. The call is resolved later by finish or, when there is no NSD service, by
     * discoverServices directly.
     */
    @PluginMethod
    public void discover(PluginCall call) {
        executor.execute(() -> discoverServices(call));
    }

    @Override
    protected void handleOnDestroy() {
        // shutdownNow interrupts a running task, such as a drain waiting on a resolve, and drops
        // queued tasks.
        executor.shutdownNow();
        super.handleOnDestroy();
    }

    private void discoverServices(PluginCall call) {
        NsdManager manager = (NsdManager) getContext().getSystemService(Context.NSD_SERVICE);
        // Without the NSD system service, the call resolves at once with an empty candidates
        // array.
        if (manager == null) {
            resolve(call, new ArrayList<>());
            return;
        }

        // Clamps the requested window to 500–5000 ms, with 2200 as the default: 100 becomes 500
        // and 9000 becomes 5000.
        int timeoutMs = Math.max(500, Math.min(MAX_TIMEOUT_MS, call.getInt("timeout_ms", 2_200)));
        // On API 34 and up, each found service gets a ServiceInfoCallback; older versions resolve
        // through resolveService via the queue.
        final boolean useServiceInfoCallback = Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE;
        // These collections are shared by listener callbacks and executor tasks, so they use
        // synchronized or concurrent types.
        final List<JSObject> candidates = Collections.synchronizedList(new ArrayList<>());
        final Set<String> seen = Collections.synchronizedSet(new HashSet<>());
        final ConcurrentLinkedQueue<NsdServiceInfo> pendingResolutions = new ConcurrentLinkedQueue<>();
        final List<NsdManager.ServiceInfoCallback> infoCallbacks = Collections.synchronizedList(new ArrayList<>());
        // The first finish run sets this flag. Later finish calls, service finds and the drain
        // loop check it and stop.
        final AtomicBoolean finished = new AtomicBoolean(false);
        final Handler handler = new Handler(Looper.getMainLooper());
        // One-element arrays let the lambdas refer to the listener and the timeout, which are
        // assigned after finish is defined.
        final NsdManager.DiscoveryListener[] listeners = new NsdManager.DiscoveryListener[1];
        final Runnable[] timeoutRef = new Runnable[1];
        final Runnable finish = () -> {
            // compareAndSet lets exactly one caller tear down and resolve the call: the timeout, a
            // start or stop failure, or a throwing discoverServices.
            if (!finished.compareAndSet(false, true)) {
                return;
            }
            if (timeoutRef[0] != null) {
                handler.removeCallbacks(timeoutRef[0]);
            }
            if (listeners[0] != null) {
                // Stop errors are ignored so that the call is still resolved.
                try {
                    manager.stopServiceDiscovery(listeners[0]);
                } catch (RuntimeException ignored) {
                }
            }
            if (useServiceInfoCallback) {
                // Iterating a synchronized list requires holding its lock, as
                // Collections.synchronizedList specifies.
                synchronized (infoCallbacks) {
                    for (NsdManager.ServiceInfoCallback infoCallback : infoCallbacks) {
                        try {
                            manager.unregisterServiceInfoCallback(infoCallback);
                        } catch (RuntimeException ignored) {
                        }
                    }
                    infoCallbacks.clear();
                }
            }
            // Sends a copy, so merges that arrive after finish do not change the list being
            // serialized.
            resolve(call, new ArrayList<>(candidates));
        };

        listeners[0] = new NsdManager.DiscoveryListener() {
            @Override
            public void onStartDiscoveryFailed(String serviceType, int errorCode) {
                // A failed start ends the call with whatever candidates exist, normally none.
                finish.run();
            }

            @Override
            public void onStopDiscoveryFailed(String serviceType, int errorCode) {
                finish.run();
            }

            @Override
            public void onDiscoveryStarted(String serviceType) {
            }

            @Override
            public void onServiceFound(NsdServiceInfo serviceInfo) {
                // Nameless services cannot be resolved and are skipped, as is any found after finish.
                if (finished.get() || serviceInfo == null || serviceInfo.getServiceName() == null) {
                    return;
                }
                try {
                    if (useServiceInfoCallback) {
                        NsdManager.ServiceInfoCallback serviceInfoCallback = new NsdManager.ServiceInfoCallback() {
                            @Override
                            public void onServiceInfoCallbackRegistrationFailed(int errorCode) {
                            }

                            @Override
                            public void onServiceUpdated(NsdServiceInfo resolved) {
                                // Updates can repeat for one service; seen drops repeats of the
                                // same host and port.
                                mergeCandidate(resolved, candidates, seen);
                            }

                            @Override
                            public void onServiceLost() {
                            }

                            @Override
                            public void onServiceInfoCallbackUnregistered() {
                            }
                        };
                        // Added to the list before registering, so that finish can unregister it.
                        infoCallbacks.add(serviceInfoCallback);
                        // Callbacks are delivered on the plugin executor, the same single thread
                        // that runs drains.
                        manager.registerServiceInfoCallback(
                                serviceInfo,
                                executor,
                                serviceInfoCallback
                        );
                    } else {
                        // Each find queues the service and schedules a drain. With one executor
                        // thread, resolves run one after another, and a drain that finds the queue
                        // already empty returns at once.
                        pendingResolutions.offer(serviceInfo);
                        // Resolve on the executor, off the main thread.
                        executor.execute(() -> drainResolutions(
                                manager, pendingResolutions, candidates, seen, finished
                        ));
                    }
                } catch (RuntimeException ignored) {
                }
            }

            @Override
            public void onServiceLost(NsdServiceInfo serviceInfo) {
            }

            @Override
            public void onDiscoveryStopped(String serviceType) {
            }
        };
        // The timeout simply runs finish, which ends discovery with the candidates gathered so
        // far.
        timeoutRef[0] = finish;

        // The timeout is scheduled before discovery starts; a synchronous failure finishes the call.
        handler.post(() -> {
            if (finished.get()) {
                return;
            }
            handler.postDelayed(timeoutRef[0], timeoutMs);
            try {
                manager.discoverServices(DEFAULT_SERVICE_TYPE, NsdManager.PROTOCOL_DNS_SD, listeners[0]);
            } catch (RuntimeException exception) {
                finish.run();
            }
        });
    }

    private static void drainResolutions(
            NsdManager manager,
            ConcurrentLinkedQueue<NsdServiceInfo> pendingResolutions,
            List<JSObject> candidates,
            Set<String> seen,
            AtomicBoolean finished
    ) {
        NsdServiceInfo serviceInfo;
        // Stops when the queue is empty or finish has run; a service polled after finish is
        // dropped.
        while ((serviceInfo = pendingResolutions.poll()) != null && !finished.get()) {
            CountDownLatch resolved = new CountDownLatch(1);
            try {
                manager.resolveService(serviceInfo, new NsdManager.ResolveListener() {
                    @Override
                    public void onResolveFailed(NsdServiceInfo failedService, int errorCode) {
                        resolved.countDown();
                    }

                    @Override
                    public void onServiceResolved(NsdServiceInfo resolvedService) {
                        mergeCandidate(resolvedService, candidates, seen);
                        resolved.countDown();
                    }
                });
                // Waits up to 4000 ms per service. On timeout the loop moves to the next service,
                // and a late callback can still merge its result.
                resolved.await(RESOLVE_WAIT_MS, TimeUnit.MILLISECONDS);
            } catch (RuntimeException | InterruptedException exception) {
                // A failed or interrupted resolve skips this service only.
                if (exception instanceof InterruptedException) {
                    // With the interrupt flag restored, every later await throws at once, so later
                    // services in this drain are not waited for.
                    Thread.currentThread().interrupt();
                }
            }
        }
    }

    private static void mergeCandidate(
            NsdServiceInfo serviceInfo,
            List<JSObject> candidates,
            Set<String> seen
    ) {
        // Null results are ignored, and nothing is added once MAX_CANDIDATES entries are held.
        if (serviceInfo == null || candidates.size() >= MAX_CANDIDATES) {
            return;
        }
        InetAddress hostAddress = null;
        // On API 34 and up, the first of the service's host addresses is used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            List<InetAddress> hostAddresses = serviceInfo.getHostAddresses();
            if (hostAddresses != null && !hostAddresses.isEmpty()) {
                hostAddress = hostAddresses.get(0);
            }
        } else {
            hostAddress = serviceInfo.getHost();
        }
        if (hostAddress == null) {
            return;
        }
        String host = hostAddress.getHostAddress();
        // IPv6 addresses (containing ':') and invalid ports are skipped.
        if (host == null || host.indexOf(':') >= 0 || serviceInfo.getPort() < 1 || serviceInfo.getPort() > 65535) {
            return;
        }
        String key = host + ":" + serviceInfo.getPort();
        if (!seen.add(key)) {
            return;
        }
        JSObject candidate = new JSObject();
        candidate.put("host", host);
        candidate.put("port", serviceInfo.getPort());
        candidates.add(candidate);
    }

    /**
     * Builds {"candidates":[{"host":..., "port":...}, ...]}; an empty list resolves with an empty
     * array.
     */
    private static void resolve(PluginCall call, List<JSObject> candidates) {
        JSONArray list = new JSArray();
        for (JSObject candidate : candidates) {
            list.put(candidate);
        }
        JSObject result = new JSObject();
        result.put("candidates", list);
        call.resolve(result);
    }
}
