/*
 * Builds the shared Neo Geo Pocket runtime fixed to MONOCHROME hardware mode.
 */
package core.neogeopocket;

import core.neogeopocket.shared.BaseNeoGeoPocket;
import core.neogeopocket.shared.HardwareMode;

/** Monochrome Neo Geo Pocket runtime. */
public final class NeoGeoPocket extends BaseNeoGeoPocket {
    public NeoGeoPocket() {
        super(HardwareMode.MONOCHROME);
    }
}
