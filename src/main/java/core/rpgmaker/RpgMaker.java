/*
 * Loads an RPG Maker game folder by detecting its engine version and handing the folder to the
 * backend registered for that version's group. The MV/MZ and 2000/2003 backends are always
 * registered. The RGSS backend is looked up by class name at construction and is registered only
 * if it loads and implements the backend interface.
 */
package core.rpgmaker;

import core.rpgmaker.backends.mvmz.MvMzRuntime;
import core.rpgmaker.backends.rm2k3.Rm2k3Runtime;

import java.io.IOException;
import java.nio.file.Path;
import java.util.EnumMap;
import java.util.Map;

public final class RpgMaker {
    private final RpgMakerDetector detector = new RpgMakerDetector();
    private final Map<RpgMakerVersionGroup, RpgMakerBackend> backends = new EnumMap<>(RpgMakerVersionGroup.class);

    public RpgMaker() {
        backends.put(RpgMakerVersionGroup.MV_MZ, new MvMzRuntime());
        backends.put(RpgMakerVersionGroup.RM2K_2K3, new Rm2k3Runtime());
        registerOptionalBackend(RpgMakerVersionGroup.RGSS, "core.rpgmaker.backends.rgss.RgssRuntime");
    }

    /**
     * Instantiates the class through its no-argument constructor. Any exception, including a
     * missing class, leaves the group unmapped.
     */
    private void registerOptionalBackend(RpgMakerVersionGroup group, String className) {
        try {
            Class<?> type = Class.forName(className);
            if (RpgMakerBackend.class.isAssignableFrom(type)) {
                RpgMakerBackend backend = (RpgMakerBackend) type.getDeclaredConstructor().newInstance();
                backends.put(group, backend);
            }
        } catch (Exception ignored) {
            // The backend is optional; if it cannot be loaded it is simply not registered.
        }
    }

    /**
     * Throws IllegalArgumentException when detection finds nothing, and IllegalStateException when
     * the detected group has no backend, for example RGSS whose class failed to load.
     */
    public RpgMakerGameInfo load(Path root) throws IOException {
        RpgMakerVersion version = detector.detect(root)
            .orElseThrow(() -> new IllegalArgumentException("Unsupported RPG Maker game folder: " + root));
        RpgMakerBackend backend = backends.get(version.group());
        if (backend == null) {
            throw new IllegalStateException("Missing RPG Maker backend for " + version.group());
        }
        return backend.prepare(root, version);
    }
}
