/*
 * Decides which files of the first disk side are preloaded before HLE boot, and whether reset
 * jumps through $DFFC or $DFFA. It simulates CPU loads in CpuLoadMap, first with files whose id is
 * at most the boot read code. If that leaves no vector pointing at loaded code, it falls back to
 * every declared file. The files are then replayed in order, skipping any that would replace a
 * usable reset vector with a worse one. The resulting map picks the vector pointer.
 */
package core.nes.fds;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class FdsHleBootPlan {
    private static final int RESET_VECTOR = 0xDFFC;
    private static final int NMI_VECTOR = 0xDFFA;
    private static final int INTERNAL_RAM_SIZE = 0x0800;
    private static final int CPU_ADDRESS_COUNT = 0x10000;
    /**
     * Files are matched by sequence index, so a file is preloaded only when from recorded its
     * index.
     */
    private final Set<Integer> preloadSequenceIndexes;
    private final int resetVectorPointer;

    private FdsHleBootPlan(Set<Integer> preloadSequenceIndexes, int resetVectorPointer) {
        this.preloadSequenceIndexes = new HashSet<>(preloadSequenceIndexes);
        this.resetVectorPointer = resetVectorPointer & 0xFFFF;
    }

    public static FdsHleBootPlan from(FdsDiskCatalog catalog) {
        Set<Integer> preloadSequenceIndexes = new HashSet<>();
        // Without a catalog or any sides, nothing is preloaded and reset uses $DFFC.
        if (catalog == null || catalog.sides().isEmpty()) {
            return new FdsHleBootPlan(preloadSequenceIndexes, RESET_VECTOR);
        }
        FdsDiskSideCatalog side = catalog.sides().get(0);
        List<FdsDiskFileEntry> selectedFiles = bootFiles(side);
        CpuLoadMap finalLoadMap = CpuLoadMap.fromFiles(selectedFiles);
        if (!hasUsableBootVector(finalLoadMap)) {
            selectedFiles = declaredFiles(side);
            finalLoadMap = CpuLoadMap.fromFiles(selectedFiles);
        }
        CpuLoadMap runningLoadMap = new CpuLoadMap();
        // Only files kept here are marked for preload; files of non-zero type are kept but never
        // change the running map.
        for (FdsDiskFileEntry file : selectedFiles) {
            if (wouldClobberGoodResetVector(file, runningLoadMap, finalLoadMap)) {
                continue;
            }
            preloadSequenceIndexes.add(file.sequenceIndex());
            if (file.type() == 0) {
                runningLoadMap.apply(file);
            }
        }
        return new FdsHleBootPlan(preloadSequenceIndexes, chooseResetVectorPointer(runningLoadMap));
    }

    public boolean shouldPreload(FdsDiskFileEntry file) {
        return file != null && preloadSequenceIndexes.contains(file.sequenceIndex());
    }

    public int resetVectorPointer() {
        return resetVectorPointer;
    }

    private static int chooseResetVectorPointer(CpuLoadMap loadMap) {
        // Prefers $DFFC, then $DFFA, and returns $DFFC when neither points at loaded code.
        if (loadMap.hasVector(RESET_VECTOR) && loadMap.isLoadedExecutable(loadMap.readVector(RESET_VECTOR))) {
            return RESET_VECTOR;
        }
        if (loadMap.hasVector(NMI_VECTOR) && loadMap.isLoadedExecutable(loadMap.readVector(NMI_VECTOR))) {
            return NMI_VECTOR;
        }
        return RESET_VECTOR;
    }

    private static List<FdsDiskFileEntry> declaredFiles(FdsDiskSideCatalog side) {
        List<FdsDiskFileEntry> declaredFiles = new ArrayList<>();
        for (FdsDiskFileEntry file : side.files()) {
            if (file.isDeclared()) {
                declaredFiles.add(file);
            }
        }
        return declaredFiles;
    }

    private static boolean hasUsableBootVector(CpuLoadMap loadMap) {
        if (loadMap.hasVector(RESET_VECTOR) && loadMap.isLoadedExecutable(loadMap.readVector(RESET_VECTOR))) {
            return true;
        }
        return loadMap.hasVector(NMI_VECTOR) && loadMap.isLoadedExecutable(loadMap.readVector(NMI_VECTOR));
    }

    private static List<FdsDiskFileEntry> bootFiles(FdsDiskSideCatalog side) {
        List<FdsDiskFileEntry> selected = new ArrayList<>();
        int bootReadFileCode = side.bootReadFileCode();
        for (FdsDiskFileEntry file : side.files()) {
            if (!file.isDeclared()) {
                continue;
            }
            // Example: with boot read code 2, files with ids 0, 1 and 2 are chosen; ids are
            // compared as unsigned bytes.
            if ((file.fileId() & 0xFF) <= bootReadFileCode) {
                selected.add(file);
            }
        }
        return selected;
    }

    private static boolean wouldClobberGoodResetVector(FdsDiskFileEntry file, CpuLoadMap runningLoadMap,
                                                       CpuLoadMap finalLoadMap) {
        // Returns true only when all of these hold. The file is type 0 and covers $DFFC or $DFFD.
        // A reset vector is already loaded and points at code present in the final map. The file
        // would then move that vector outside loaded code, or to a different target the file
        // itself does not cover.
        if (file.type() != 0) {
            return false;
        }
        if (!overlapsAddress(file, RESET_VECTOR) && !overlapsAddress(file, RESET_VECTOR + 1)) {
            return false;
        }
        if (!runningLoadMap.hasVector(RESET_VECTOR)) {
            return false;
        }
        int goodVector = runningLoadMap.readVector(RESET_VECTOR);
        if (!finalLoadMap.isLoadedExecutable(goodVector)) {
            return false;
        }
        CpuLoadMap afterFile = runningLoadMap.copy();
        afterFile.apply(file);
        int nextVector = afterFile.readVector(RESET_VECTOR);
        if (!finalLoadMap.isLoadedExecutable(nextVector)) {
            return true;
        }
        return nextVector != goodVector && !overlapsAddress(file, nextVector);
    }

    /**
     * Wraps at $FFFF: start $FFF0 with size $20 covers $FFF0-$FFFF and $0000-$000F. Empty files
     * overlap nothing, and files of 64 KB or more overlap everything.
     */
    private static boolean overlapsAddress(FdsDiskFileEntry file, int address) {
        int start = file.loadAddress() & 0xFFFF;
        int size = file.size();
        if (size <= 0) {
            return false;
        }
        if (size >= CPU_ADDRESS_COUNT) {
            return true;
        }
        int normalizedAddress = address & 0xFFFF;
        int endExclusive = start + size;
        if (endExclusive <= CPU_ADDRESS_COUNT) {
            return normalizedAddress >= start && normalizedAddress < endExclusive;
        }
        return normalizedAddress >= start || normalizedAddress < (endExclusive & 0xFFFF);
    }

    /**
     * Above $1FFF it keeps loaded byte values; the 2 KB internal RAM, mirrored through $1FFF, is
     * tracked only as present or absent.
     */
    private static final class CpuLoadMap {
        private final boolean[] cpuAddress = new boolean[CPU_ADDRESS_COUNT];
        private final int[] cpuValue = new int[CPU_ADDRESS_COUNT];
        private final boolean[] internalRam = new boolean[INTERNAL_RAM_SIZE];

        private static CpuLoadMap fromFiles(List<FdsDiskFileEntry> files) {
            CpuLoadMap loadMap = new CpuLoadMap();
            for (FdsDiskFileEntry file : files) {
                if (file.type() == 0) {
                    loadMap.apply(file);
                }
            }
            return loadMap;
        }

        private CpuLoadMap copy() {
            CpuLoadMap copy = new CpuLoadMap();
            System.arraycopy(cpuAddress, 0, copy.cpuAddress, 0, cpuAddress.length);
            System.arraycopy(cpuValue, 0, copy.cpuValue, 0, cpuValue.length);
            System.arraycopy(internalRam, 0, copy.internalRam, 0, internalRam.length);
            return copy;
        }

        private void apply(FdsDiskFileEntry file) {
            byte[] data = file.data();
            for (int offset = 0; offset < data.length; offset++) {
                int address = (file.loadAddress() + offset) & 0xFFFF;
                // Addresses for which isSideEffectFreeCpuLoadAddress is false are left out of the
                // map, so they can never supply vector bytes.
                if (!FdsHleFileLoadTarget.isSideEffectFreeCpuLoadAddress(address)) {
                    continue;
                }
                if (address <= 0x1FFF) {
                    // Masking with $07FF folds mirrors, so a load to $0800 marks the same slot as
                    // $0000.
                    internalRam[(file.loadAddress() + offset) & 0x07FF] = true;
                } else {
                    cpuAddress[address] = true;
                    cpuValue[address] = data[offset] & 0xFF;
                }
            }
        }

        private boolean hasVector(int address) {
            return cpuAddress[address & 0xFFFF] && cpuAddress[(address + 1) & 0xFFFF];
        }

        private int readVector(int address) {
            return (cpuValue[address & 0xFFFF] & 0xFF) | ((cpuValue[(address + 1) & 0xFFFF] & 0xFF) << 8);
        }

        /**
         * A vector counts as executable only if its target byte was loaded; targets in internal
         * RAM are checked through the mirror.
         */
        private boolean isLoadedExecutable(int address) {
            int normalizedAddress = address & 0xFFFF;
            if (normalizedAddress <= 0x1FFF) {
                return internalRam[address & 0x07FF];
            }
            return cpuAddress[normalizedAddress];
        }
    }
}
