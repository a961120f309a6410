/*
 * Checks that a value is a USER_DEFINED Table and turns its payload bytes into an RgssTable. It
 * rejects payloads whose length or declared cell count does not fit.
 */
package core.rpgmaker.backends.rgss.data;

import core.rpgmaker.backends.rgss.marshal.RgssMarshalType;
import core.rpgmaker.backends.rgss.marshal.RgssMarshalValue;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class RgssTableReader {
    public RgssTable read(RgssMarshalValue value) throws IOException {
        if (value.type() != RgssMarshalType.USER_DEFINED || !"Table".equals(value.className())) {
            throw new IOException("Expected Ruby user-defined Table");
        }

        byte[] payload = value.bytes();
        // The payload must hold at least the header and have an even length, so the cell bytes
        // split into whole shorts.
        if (payload.length < 20 || (payload.length & 1) != 0) {
            throw new IOException("Invalid RGSS Table payload length: " + payload.length);
        }

        // Header: five little-endian ints, followed by 16-bit cell values.
        ByteBuffer buffer = ByteBuffer.wrap(payload).order(ByteOrder.LITTLE_ENDIAN);
        int dimensions = buffer.getInt();
        int xSize = buffer.getInt();
        int ySize = buffer.getInt();
        int zSize = buffer.getInt();
        int declaredCount = buffer.getInt();
        // A 28-byte payload gives (28 - 20) / 2 = 4 cells. Only this count is checked against the
        // header; the three sizes are kept as read.
        int valueCount = (payload.length - 20) / 2;
        if (declaredCount != valueCount) {
            throw new IOException("RGSS Table count mismatch declared=" + declaredCount + " payload=" + valueCount);
        }

        short[] values = new short[valueCount];
        for (int index = 0; index < valueCount; index++) {
            values[index] = buffer.getShort();
        }
        return new RgssTable(dimensions, xSize, ySize, zSize, values);
    }
}
