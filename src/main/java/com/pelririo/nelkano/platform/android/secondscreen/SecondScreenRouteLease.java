/*
 * Turns repeated calls carrying the wanted state, the session and the remote screen into
 * transition events. It keeps the last held system and remote screen between calls under its own
 * lock. A hold requires wanting it, an active session and a dual-screen system.
 */
package com.pelririo.nelkano.platform.android.secondscreen;

import com.pelririo.nelkano.platform.android.media.EmulationScreen;
import com.pelririo.nelkano.platform.android.media.EmulationSession;
import com.pelririo.nelkano.platform.android.media.EmulationSystem;

/**
 * Whether this device holds the local display route of a dual-screen session, reported only on
 * transitions: ACQUIRE when the hold begins, UPDATE when the routed system or screen changes while
 * held, RELEASE when it ends.
 */
final class SecondScreenRouteLease {
    enum Change { NONE, ACQUIRE, UPDATE, RELEASE }

    private boolean held;
    private EmulationSystem system;
    private EmulationScreen remote;

    synchronized Change update(boolean wanted, EmulationSession session, EmulationScreen remoteScreen) {
        boolean hold = wanted && session.active && session.system.hasDualScreens();
        if (!hold) {
            if (!held) return Change.NONE;
            // Both fields are cleared, so the next hold reports ACQUIRE and not UPDATE.
            held = false;
            system = null;
            remote = null;
            return Change.RELEASE;
        }
        // For example, while held with TOP as remote, a call with BOTTOM returns UPDATE, and the
        // same call again returns NONE.
        Change change = !held ? Change.ACQUIRE
            : system != session.system || remote != remoteScreen ? Change.UPDATE : Change.NONE;
        held = true;
        system = session.system;
        remote = remoteScreen;
        return change;
    }
}
