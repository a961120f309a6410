/*
 * Read-only summary of one disk side: its index, boot file code, disk identity, the file count
 * declared on the disk, the parsed file entries and a count of trailing non-zero bytes. The file
 * list is copied and wrapped as unmodifiable at construction, so later changes to the caller's
 * list do not show here.
 */
package core.nes.fds;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Catalogo de archivos contenido en un lado FDS. */
public final class FdsDiskSideCatalog {
    private final int sideIndex;
    private final int bootReadFileCode;
    private final FdsDiskId diskId;
    private final int declaredFileCount;
    private final List<FdsDiskFileEntry> files;
    private final int trailingNonZeroBytes;

    FdsDiskSideCatalog(int sideIndex, int bootReadFileCode, FdsDiskId diskId,
                       int declaredFileCount, List<FdsDiskFileEntry> files,
                       int trailingNonZeroBytes) {
        this.sideIndex = sideIndex;
        // Masked to 0..255, so a value of -1 is stored as 255.
        this.bootReadFileCode = bootReadFileCode & 0xFF;
        this.diskId = diskId;
        this.declaredFileCount = declaredFileCount;
        this.files = Collections.unmodifiableList(new ArrayList<>(files));
        this.trailingNonZeroBytes = trailingNonZeroBytes;
    }

    public int sideIndex() { return sideIndex; }
    /** Codigo de archivo de arranque, limitado a un byte. */
    public int bootReadFileCode() { return bootReadFileCode; }
    public FdsDiskId diskId() { return diskId; }
    public int declaredFileCount() { return declaredFileCount; }
    public List<FdsDiskFileEntry> files() { return files; }
    public int parsedFileCount() { return files.size(); }
    /**
     * Parsed entries beyond the declared count: 5 parsed against 3 declared gives 2, and fewer
     * parsed than declared gives 0.
     */
    public int hiddenFileCount() { return Math.max(0, parsedFileCount() - declaredFileCount); }
    public int trailingNonZeroBytes() { return trailingNonZeroBytes; }
}
