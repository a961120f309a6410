/*
 * Builds the shared Neo Geo Pocket runtime fixed to COLOR hardware mode.
 */
package core.neogeopocket.ngpc;

import core.neogeopocket.shared.BaseNeoGeoPocket;
import core.neogeopocket.shared.HardwareMode;

/** Neo Geo Pocket Color runtime. */
public final class NeoGeoPocketColor extends BaseNeoGeoPocket {
    public NeoGeoPocketColor() {
        super(HardwareMode.COLOR);
    }
}
