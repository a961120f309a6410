package com.pelririo.nelkano.platform.android.secondscreen;

import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;

import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

/**
 * Test stand-in for network service discovery on this machine: services registered in this process
 * are found by discovery and resolve to the loopback address, as mDNS on one network would.
 */
@Implements(NsdManager.class)
public class ShadowLocalNsdManager {
    private static final List<NsdServiceInfo> SERVICES = new ArrayList<>();
    private static final Map<NsdManager.RegistrationListener, NsdServiceInfo> REGISTERED = new HashMap<>();

    /** Services registered in one test are gone in the next, as after a restart of the network. */
    @Resetter
    public static void reset() {
        synchronized (SERVICES) {
            SERVICES.clear();
            REGISTERED.clear();
        }
    }

    @Implementation
    protected void registerService(NsdServiceInfo info, int protocol, NsdManager.RegistrationListener listener) {
        synchronized (SERVICES) {
            SERVICES.add(info);
            REGISTERED.put(listener, info);
        }
        listener.onServiceRegistered(info);
    }

    @Implementation
    protected void unregisterService(NsdManager.RegistrationListener listener) {
        synchronized (SERVICES) {
            SERVICES.remove(REGISTERED.remove(listener));
        }
        listener.onServiceUnregistered(null);
    }

    @Implementation
    protected void discoverServices(String type, int protocol, NsdManager.DiscoveryListener listener) {
        listener.onDiscoveryStarted(type);
        List<NsdServiceInfo> found;
        synchronized (SERVICES) { found = new ArrayList<>(SERVICES); }
        for (NsdServiceInfo service : found) {
            if (!service.getServiceType().equals(type)) continue;
            NsdServiceInfo announced = new NsdServiceInfo();
            announced.setServiceName(service.getServiceName());
            announced.setServiceType(service.getServiceType());
            listener.onServiceFound(announced);
        }
    }

    @Implementation
    protected void stopServiceDiscovery(NsdManager.DiscoveryListener listener) {
        listener.onDiscoveryStopped("");
    }

    @Implementation
    protected void resolveService(NsdServiceInfo info, NsdManager.ResolveListener listener) {
        NsdServiceInfo match = null;
        synchronized (SERVICES) {
            for (NsdServiceInfo service : SERVICES) {
                if (service.getServiceName().equals(info.getServiceName())) match = service;
            }
        }
        if (match == null) {
            listener.onResolveFailed(info, NsdManager.FAILURE_INTERNAL_ERROR);
            return;
        }
        NsdServiceInfo resolved = new NsdServiceInfo();
        resolved.setServiceName(match.getServiceName());
        resolved.setServiceType(match.getServiceType());
        resolved.setHost(InetAddress.getLoopbackAddress());
        resolved.setPort(match.getPort());
        for (Map.Entry<String, byte[]> attribute : match.getAttributes().entrySet()) {
            resolved.setAttribute(attribute.getKey(), new String(attribute.getValue(), StandardCharsets.UTF_8));
        }
        listener.onServiceResolved(resolved);
    }
}
