/*
 * Immutable value describing the current emulation session: which system, whether it is active,
 * and whether it is fullscreen, compared field by field.
 */
package com.pelririo.nelkano.platform.android.media;

import java.util.Objects;

/** An immutable snapshot of the current emulation session. */
public final class EmulationSession {
    public static final EmulationSession NONE =
            new EmulationSession(EmulationSystem.NONE, false, false);

    public final EmulationSystem system;
    public final boolean active;
    public final boolean fullscreen;

    public EmulationSession(EmulationSystem system, boolean active, boolean fullscreen) {
        // A null system becomes NONE, so system is never null and equals can compare it with ==.
        this.system = system == null ? EmulationSystem.NONE : system;
        this.active = active;
        this.fullscreen = fullscreen;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof EmulationSession)) return false;
        EmulationSession session = (EmulationSession) other;
        return active == session.active
                && fullscreen == session.fullscreen
                && system == session.system;
    }

    @Override
    public int hashCode() {
        return Objects.hash(system, active, fullscreen);
    }
}
