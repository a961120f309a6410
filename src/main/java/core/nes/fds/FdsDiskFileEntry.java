/*
 * Immutable record of one file parsed from a disk side. It holds the file's position in the side's
 * file order, whether it fell within the declared file count, the header fields and a private copy
 * of its data. The data array is cloned both when the entry is built and whenever it is read, so
 * callers cannot change the stored bytes.
 */
package core.nes.fds;

public final class FdsDiskFileEntry {
    /**
     * Zero-based position among all files parsed from the side, counting declared and undeclared
     * entries in one sequence.
     */
    private final int sequenceIndex;
    /**
     * True for entries read while the declared file count had not yet been reached.
     */
    private final boolean declared;
    private final int fileNumber;
    private final int fileId;
    private final String name;
    private final int loadAddress;
    /**
     * Size taken from the header; the parser copies exactly this many bytes, so it equals the data
     * length.
     */
    private final int size;
    private final int type;
    private final byte[] data;

    FdsDiskFileEntry(
            int sequenceIndex,
            boolean declared,
            int fileNumber,
            int fileId,
            String name,
            int loadAddress,
            int size,
            int type,
            byte[] data) {
        this.sequenceIndex = sequenceIndex;
        this.declared = declared;
        this.fileNumber = fileNumber;
        this.fileId = fileId;
        this.name = name;
        this.loadAddress = loadAddress;
        this.size = size;
        this.type = type;
        this.data = data.clone();
    }

    public int sequenceIndex() {
        return sequenceIndex;
    }

    public boolean isDeclared() {
        return declared;
    }

    public int fileNumber() {
        return fileNumber;
    }

    public int fileId() {
        return fileId;
    }

    public String name() {
        return name;
    }

    public int loadAddress() {
        return loadAddress;
    }

    public int size() {
        return size;
    }

    public int type() {
        return type;
    }

    public byte[] data() {
        return data.clone();
    }
}
