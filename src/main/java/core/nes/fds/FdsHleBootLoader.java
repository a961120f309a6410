/*
 * Loads only the files the boot plan selected from one disk side. It filters the side's declared
 * files through shouldPreload and wraps them in a new side catalog with the same index, boot code
 * and disk id. That catalog is then passed to the regular declared-file loader.
 */
package core.nes.fds;

import java.util.ArrayList;
import java.util.List;

public final class FdsHleBootLoader {
    private FdsHleBootLoader() {
    }

    public static FdsDiskLoadReport loadSide(FdsDiskSideCatalog side, FdsHleBootPlan bootPlan,
                                             FdsDiskFileLoader.Target target) {
        if (side == null) {
            throw new IllegalArgumentException("Lado FDS requerido");
        }
        if (bootPlan == null) {
            throw new IllegalArgumentException("Plan de arranque HLE FDS requerido");
        }

        List<FdsDiskFileEntry> preloadedFiles = new ArrayList<>();
        for (FdsDiskFileEntry file : side.files()) {
            if (file.isDeclared() && bootPlan.shouldPreload(file)) {
                preloadedFiles.add(file);
            }
        }
        FdsDiskSideCatalog preloadSide = new FdsDiskSideCatalog(side.sideIndex(), side.bootReadFileCode(),
                side.diskId(), preloadedFiles.size(), preloadedFiles, 0);
        return FdsDiskFileLoader.loadDeclaredFiles(preloadSide, target);
    }
}
