package com.pelririo.nelkano.platform.android.media;

/**
 * Small bridge from modules to the platform display router.
 *
 * Modules express their routing intent, identified by an owner token.
 */
public interface DisplayRoutingPort {
    /**
     * The ownerId passed here is the token that clearRoute must later receive to drop this route.
     */
    void routeLocalScreen(String ownerId, EmulationSystem system, EmulationScreen screen);

    void clearRoute(String ownerId);
}
