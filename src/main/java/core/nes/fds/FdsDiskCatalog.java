/*
 * Builds a catalog for every side of a disk image by handing each side to the block parser in
 * index order, and offers totals across sides. The side list is copied and wrapped as unmodifiable
 * at construction. The totals are recomputed from the same per-side catalogs on every call.
 * Parsing fails as a whole if any side is malformed.
 */
package core.nes.fds;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class FdsDiskCatalog {
    private final List<FdsDiskSideCatalog> sides;

    private FdsDiskCatalog(List<FdsDiskSideCatalog> sides) {
        this.sides = Collections.unmodifiableList(new ArrayList<>(sides));
    }

    /**
     * Rejects a null image; an exception from any side propagates, and no catalog is returned.
     */
    public static FdsDiskCatalog parse(FdsDiskImage image) {
        if (image == null) {
            throw new IllegalArgumentException("Imagen FDS requerida");
        }
        List<FdsDiskSideCatalog> parsed = new ArrayList<>();
        for (int i = 0; i < image.sideCount(); i++) {
            parsed.add(FdsDiskBlockParser.parseSide(i, image.side(i)));
        }
        return new FdsDiskCatalog(parsed);
    }

    public List<FdsDiskSideCatalog> sides() {
        return sides;
    }

    /**
     * Sums each side's value; an image with no sides gives 0, and the other totals below work the
     * same way.
     */
    public int declaredFileCount() {
        int total = 0;
        for (FdsDiskSideCatalog side : sides) {
            total += side.declaredFileCount();
        }
        return total;
    }

    public int parsedFileCount() {
        int total = 0;
        for (FdsDiskSideCatalog side : sides) {
            total += side.parsedFileCount();
        }
        return total;
    }

    public int hiddenFileCount() {
        int total = 0;
        for (FdsDiskSideCatalog side : sides) {
            total += side.hiddenFileCount();
        }
        return total;
    }

    public int trailingNonZeroBytes() {
        int total = 0;
        for (FdsDiskSideCatalog side : sides) {
            total += side.trailingNonZeroBytes();
        }
        return total;
    }

    /**
     * Single-line text built from the four totals; each total walks all sides again.
     */
    public String summary() {
        return "layout=standard"
                + " declaredFiles=" + declaredFileCount()
                + " parsedFiles=" + parsedFileCount()
                + " hiddenFiles=" + hiddenFileCount()
                + " trailingNonZero=" + trailingNonZeroBytes();
    }
}
