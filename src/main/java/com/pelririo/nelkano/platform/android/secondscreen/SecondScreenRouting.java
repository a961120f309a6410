/*
 * Static rules with no state of their own, which the sender uses to pick the remote screen and to
 * filter frames and touches.
 */
package com.pelririo.nelkano.platform.android.secondscreen;

import com.pelririo.nelkano.platform.android.media.EmulationScreen;
import com.pelririo.nelkano.platform.android.media.EmulationSession;
import com.pelririo.nelkano.platform.android.media.EmulationSystem;

/** Which screen goes to the receiver and which one stays on this device. */
final class SecondScreenRouting {
    private SecondScreenRouting() {}

    /** A new or different system, or a session that ended, starts again from the top screen. */
    static EmulationScreen remoteForSession(EmulationSession previous, EmulationSession session,
                                            EmulationScreen remote) {
        // Switching to another system, even another dual-screen one, resets to TOP even if BOTTOM
        // was remote; so does a single-screen system or an inactive session.
        if (!session.active || previous.system != session.system || !session.system.hasDualScreens()) {
            return EmulationScreen.TOP;
        }
        return remote;
    }

    static boolean acceptsFrame(boolean authenticated, EmulationSession session, EmulationScreen remote,
                                EmulationSystem system, EmulationScreen screen) {
        // A frame passes only after authentication, for the active session's own system and only
        // for the remote screen. EmulationSystem.NONE never passes, even when the session reports
        // NONE.
        return authenticated && session.active && system != EmulationSystem.NONE
            && system == session.system && screen == remote;
    }

    /** Only the bottom screen of a dual-screen system is a touch screen. */
    static boolean remoteAcceptsTouch(EmulationScreen remote) {
        return remote == EmulationScreen.BOTTOM;
    }

    static EmulationScreen localForRemote(EmulationScreen remote) {
        // TOP maps to BOTTOM and anything else to TOP, so the local screen is the other one of the
        // pair.
        return remote == EmulationScreen.TOP ? EmulationScreen.BOTTOM : EmulationScreen.TOP;
    }
}
