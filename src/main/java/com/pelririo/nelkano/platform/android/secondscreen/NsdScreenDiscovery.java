/*
 * Browses the local network over DNS-SD for SERVICE_TYPE services, resolves each one found into a
 * SecondScreenDevice, and reports the device list or errors through Listener. start registers a
 * discovery callback that captures the cache generation at that moment. Found services are
 * resolved one at a time through a queue, and found or lost results reach the cache only while
 * that generation still matches. stop clears the cache, which bumps its generation, so late
 * callbacks from an earlier run change nothing. A Wi-Fi multicast lock is held from start until
 * stop.
 */
package com.pelririo.nelkano.platform.android.secondscreen;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.net.wifi.WifiManager;

import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.List;

final class NsdScreenDiscovery implements AutoCloseable {
    /**
     * The trailing dot is the fully qualified form passed to discoverServices, while
     * onServiceFound checks the prefix without it, so reported types with or without the dot both
     * pass.
     */
    static final String SERVICE_TYPE = "_nelkano-screen._tcp.";

    interface Listener {
        void onDevicesChanged(List<SecondScreenDevice> devices);
        void onDiscoveryError(String message);
    }

    private final NsdManager nsdManager;
    private final WifiManager.MulticastLock multicastLock;
    private final Listener listener;
    private final SecondScreenDiscoveryCache devices = new SecondScreenDiscoveryCache();
    /**
     * Non-null only while discovery runs: start uses it as the already-running check, and the
     * failure callback compares against it to ignore a listener that has been replaced.
     */
    private NsdManager.DiscoveryListener discoveryListener;
    // NsdManager handles one resolution at a time, so further ones wait here until it finishes.
    private final ArrayDeque<Runnable> pendingResolves = new ArrayDeque<>();
    /**
     * Guarded by the pendingResolves monitor rather than by this; it is true from the call to
     * resolveService until either resolve callback runs resolveFinished.
     */
    private boolean resolving;

    NsdScreenDiscovery(Context context, Listener listener) {
        this.listener = listener;
        nsdManager = (NsdManager) context.getSystemService(Context.NSD_SERVICE);
        WifiManager wifi = (WifiManager) context.getApplicationContext()
            .getSystemService(Context.WIFI_SERVICE);
        multicastLock = wifi == null
            ? null
            : wifi.createMulticastLock("nelkano-second-screen-discovery");
        // Not reference-counted, so the single release in stop frees the lock however many times
        // it was acquired.
        if (multicastLock != null) multicastLock.setReferenceCounted(false);
    }

    synchronized void restart() {
        stop();
        start();
    }

    synchronized void start() {
        // Already running, so nothing happens; restart gets past this by stopping first.
        if (discoveryListener != null) return;
        if (nsdManager == null) {
            listener.onDiscoveryError("Este dispositivo no ofrece descubrimiento de red");
            return;
        }
        if (multicastLock != null && !multicastLock.isHeld()) multicastLock.acquire();
        // Every callback of this run checks against this value, and stop's clear increments the
        // cache generation. For example, a run started at generation 3 has its late results
        // rejected once the cache reads 4.
        final long generation = devices.generation();

        discoveryListener = new NsdManager.DiscoveryListener() {
            @Override public void onStartDiscoveryFailed(String serviceType, int errorCode) {
                synchronized (NsdScreenDiscovery.this) {
                    // A start failure reported for a listener that stop or restart has already
                    // replaced is ignored.
                    if (discoveryListener != this) return;
                    listener.onDiscoveryError("No se pudo iniciar la busqueda (" + errorCode + ")");
                    // Calling the synchronized stop here is fine because the monitor of this
                    // object is already held and is reentrant.
                    stop();
                }
            }
            @Override public void onStopDiscoveryFailed(String serviceType, int errorCode) {}
            @Override public void onDiscoveryStarted(String serviceType) {}
            @Override public void onDiscoveryStopped(String serviceType) {}
            @Override public void onServiceFound(NsdServiceInfo serviceInfo) {
                if (serviceInfo == null
                    || !serviceInfo.getServiceType().startsWith("_nelkano-screen._tcp")) return;
                resolve(serviceInfo, generation);
            }
            @Override public void onServiceLost(NsdServiceInfo serviceInfo) {
                if (serviceInfo == null) return;
                // This is the same monitor the cache's synchronized methods use, so a removal and
                // the snapshot published for it form one step relative to resolve results.
                synchronized (devices) {
                    if (devices.lost(generation, serviceInfo.getServiceName())) publishLocked();
                }
            }
        };
        nsdManager.discoverServices(SERVICE_TYPE, NsdManager.PROTOCOL_DNS_SD, discoveryListener);
    }

    /**
     * If a resolution is in flight, the request is queued as a closure. resolveFinished runs the
     * next queued one after each callback, so services resolve in the order they were found.
     */
    private void resolve(NsdServiceInfo serviceInfo, long generation) {
        synchronized (pendingResolves) {
            if (resolving) {
                pendingResolves.add(() -> resolve(serviceInfo, generation));
                return;
            }
            resolving = true;
        }
        nsdManager.resolveService(serviceInfo, new NsdManager.ResolveListener() {
            @Override
            public void onResolveFailed(NsdServiceInfo info, int errorCode) {
                resolveFinished();
                // Only FAILURE_ALREADY_ACTIVE is retried, and the retry is queued again if another
                // resolution started in the meantime. Any other failure drops the service until
                // discovery reports it again.
                if (errorCode == NsdManager.FAILURE_ALREADY_ACTIVE) resolve(serviceInfo, generation);
            }

            @Override
            public void onServiceResolved(NsdServiceInfo resolved) {
                resolveFinished();
                // A result without a host or without a positive port is discarded, and nothing is
                // published for it.
                if (resolved.getHost() == null || resolved.getPort() <= 0) return;
                // The TXT attribute id becomes the device id when present; otherwise the service
                // name is used. For example, a service named Living with no id attribute gets the
                // id Living.
                String id = attribute(resolved, "id");
                SecondScreenDevice device = new SecondScreenDevice(
                    id.isEmpty() ? resolved.getServiceName() : id,
                    resolved.getServiceName(),
                    resolved.getHost(),
                    resolved.getPort());
                synchronized (devices) {
                    if (devices.resolved(generation, resolved.getServiceName(), device)) {
                        publishLocked();
                    }
                }
            }
        });
    }

    private void resolveFinished() {
        Runnable next;
        synchronized (pendingResolves) {
            resolving = false;
            next = pendingResolves.poll();
        }
        if (next != null) next.run();
    }

    private static String attribute(NsdServiceInfo info, String key) {
        // A missing key gives an empty string, which the caller treats as absent.
        byte[] bytes = info.getAttributes().get(key);
        return bytes == null ? "" : new String(bytes, StandardCharsets.UTF_8);
    }

    /**
     * Callers hold the cache monitor, so snapshots reach the listener in the same order as the
     * changes that produced them.
     */
    private void publishLocked() {
        listener.onDevicesChanged(devices.snapshot());
    }

    /**
     * Sets discoveryListener to null first, so any callback still arriving from the old listener
     * fails its identity check.
     */
    synchronized void stop() {
        NsdManager.DiscoveryListener active = discoveryListener;
        discoveryListener = null;
        if (active != null) {
            // Exceptions from stopping are swallowed so the cache is still cleared, an empty list
            // is still published, and the multicast lock is still released.
            try { nsdManager.stopServiceDiscovery(active); }
            catch (RuntimeException ignored) { }
        }
        synchronized (devices) {
            devices.clear();
            publishLocked();
        }
        if (multicastLock != null && multicastLock.isHeld()) multicastLock.release();
    }

    @Override
    public void close() {
        stop();
    }
}
