/*
 * Holds discovered devices keyed by service name in insertion order, plus a generation counter
 * that clear increments. resolved and lost apply only when the caller's generation matches, so
 * results from before the last clear are dropped. snapshot returns a copy that the caller can
 * keep.
 */
package com.pelririo.nelkano.platform.android.secondscreen;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class SecondScreenDiscoveryCache {
    private final Map<String, SecondScreenDevice> devices = new LinkedHashMap<>();
    private long generation;

    synchronized long generation() { return generation; }

    synchronized void clear() {
        generation++;
        devices.clear();
    }

    synchronized boolean resolved(long expectedGeneration, String serviceName,
                                  SecondScreenDevice device) {
        if (expectedGeneration != generation) return false;
        // Re-resolving a known name replaces its device but keeps its original position in the
        // order.
        devices.put(serviceName, device);
        return true;
    }

    synchronized boolean lost(long expectedGeneration, String serviceName) {
        if (expectedGeneration != generation) return false;
        devices.remove(serviceName);
        return true;
    }

    synchronized List<SecondScreenDevice> snapshot() {
        return new ArrayList<>(devices.values());
    }
}
