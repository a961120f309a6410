package core.rpgmaker.backends.rgss.archive;

/**
 * internal indexed RGSS record whose source is still the native compressed stream.
 */
final class RgssRawScriptEntry {

    /**
     * Position of the record in script order.
     */
    final int index;
    final int id;
    final byte[] nameBytes;
    /**
     * Still in its native compressed form, not inflated here.
     */
    final byte[] compressedSource;
    RgssRawScriptEntry(int index,int id,byte[] nameBytes,byte[] compressedSource) {
        this.index = index;
        this.id = id;
        this.nameBytes = nameBytes;
        this.compressedSource = compressedSource;
    }
}
