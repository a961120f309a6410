package com.pelririo.nelkano.platform.android.media;

/** Forwards a remote pointer intent to the active emulation session. */
public interface RemoteTouchPort {
    /** Update the pressed coordinate in emulated-display pixels. */
    void sendTouch(EmulationSystem system, int x, int y, boolean pressed);

    /** Release any active pointer. */
    void releaseTouch(EmulationSystem system);
}
