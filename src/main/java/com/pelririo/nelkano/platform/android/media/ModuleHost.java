package com.pelririo.nelkano.platform.android.media;

/** Platform services offered to modules by the host. */
public interface ModuleHost {
    EmulationSession currentSession();

    EmulationPresentationPort presentation();

    RemoteTouchPort remoteTouch();

    DisplayRoutingPort displayRouting();

    /** Ask the host to rebuild its presentation after a module reports UI changes. */
    void invalidateModuleUi();
}
