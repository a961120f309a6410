/*
 * Holds a grid of up to three dimensions of 16-bit cells, stored flat with x varying fastest, and
 * reads cells back as unsigned ints.
 */
package core.rpgmaker.backends.rgss.data;

public final class RgssTable {
    private final int dimensions;
    private final int xSize;
    private final int ySize;
    private final int zSize;
    private final short[] values;

    public RgssTable(int dimensions, int xSize, int ySize, int zSize, short[] values) {
        this.dimensions = dimensions;
        this.xSize = xSize;
        this.ySize = ySize;
        this.zSize = zSize;
        // Cloned so later changes to the caller's array do not reach the table.
        this.values = values.clone();
    }

    public int dimensions() {
        return dimensions;
    }

    public int xSize() {
        return xSize;
    }

    public int ySize() {
        return ySize;
    }

    public int zSize() {
        return zSize;
    }

    public int valueCount() {
        return values.length;
    }

    public int tileId(int x, int y, int z) {
        if (x < 0 || x >= xSize || y < 0 || y >= ySize || z < 0 || z >= zSize) {
            throw new IndexOutOfBoundsException("Table coordinate out of bounds");
        }
        // For xSize 20, ySize 15 and (x, y, z) = (3, 2, 1) the index is (1*15+2)*20+3 = 343. The
        // mask turns a stored short of -1 into 65535.
        return values[(z * ySize + y) * xSize + x] & 0xFFFF;
    }

    public int valueAt(int index) {
        if (index < 0 || index >= values.length) {
            throw new IndexOutOfBoundsException("Table index out of bounds");
        }
        return values[index] & 0xFFFF;
    }
}
