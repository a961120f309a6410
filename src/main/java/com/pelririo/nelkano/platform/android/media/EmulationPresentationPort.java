package com.pelririo.nelkano.platform.android.media;

/**
 * Module-facing emulation-only presentation intent.
 *
 * Owners are identified by string tokens rather than classes.
 */
public interface EmulationPresentationPort {
    /**
     * The ownerId passed here is the token that clearFullscreen must later receive to drop this
     * request.
     */
    void requestFullscreen(String ownerId);

    void clearFullscreen(String ownerId);
}
