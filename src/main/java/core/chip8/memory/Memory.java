/*
 * Models 4096 bytes of memory as ints kept in the range 0 to 255, loadable from byte arrays and
 * exportable as a byte snapshot.
 */
package core.chip8.memory;

import java.util.Arrays;

public class Memory {

    private int[] data = new int[4096];

    public void clear() {
        Arrays.fill(data, 0);
    }

    public int read(int address) {
        return data[address];
    }

    public void write(int address, int value) {
        // Masking turns a signed byte such as -1 into 255, which lets load pass raw bytes.
        data[address] = value & 0xFF;
    }

    public void load(int address, byte[] bytes) {
        for (int i = 0; i < bytes.length; i++) {
            write(address + i, bytes[i]);
        }
    }

    public byte[] copyData() {
        byte[] copy = new byte[data.length];
        for (int i = 0; i < data.length; i++) {
            copy[i] = (byte) (data[i] & 0xFF);
        }
        return copy;
    }

    public void loadData(byte[] source) {
        // Clearing first zeroes any addresses past the end of a shorter source.
        clear();
        int count = Math.min(data.length, source.length);
        for (int i = 0; i < count; i++) {
            data[i] = source[i] & 0xFF;
        }
    }
}
