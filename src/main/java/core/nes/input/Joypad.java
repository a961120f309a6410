/*
 * Keeps one pressed flag per button and reports them one bit per read, in serial-index order,
 * under control of the strobe latch. While the strobe is set the index stays at 0, so each read
 * returns the first button; after the strobe clears, each read advances the index up to the button
 * count. Save and load copy the strobe, the index and the flags into a flat byte array.
 */
package core.nes.input;

/**
 * Modelo del puerto de joypad NES con estado por botón y lectura serial.
 */
public final class Joypad {
    /**
     * Indexed by each button's serialIndex, so the enum order sets the read order.
     */
    private final boolean[] pressed = new boolean[JoypadButton.values().length];
    private boolean strobe;
    private int serialIndex;

    public void reset() {
        for (int index = 0; index < pressed.length; index++) {
            pressed[index] = false;
        }
        strobe = false;
        serialIndex = 0;
    }

    public void setPressed(JoypadButton button, boolean pressed) {
        this.pressed[button.serialIndex()] = pressed;
    }

    public void writeStrobe(int value) {
        // Only bit 0 counts; setting the strobe rewinds the index, while clearing it keeps the
        // index where it is.
        strobe = (value & 1) != 0;
        if (strobe) {
            serialIndex = 0;
        }
    }

    public int readSerial() {
        // Once every button has been read, bit 0 stays 0 and the index stops growing.
        int data = serialIndex < pressed.length && pressed[serialIndex] ? 1 : 0;
        if (!strobe && serialIndex < pressed.length) {
            serialIndex++;
        }
        // Bit 6 is always set in the returned value.
        return data | 0x40;
    }

    public byte[] saveState() {
        // Layout: byte 0 is the strobe, byte 1 is the index, and one byte per button follows.
        byte[] result = new byte[pressed.length + 2];
        result[0] = (byte)(strobe ? 1 : 0);
        result[1] = (byte)serialIndex;
        for (int index = 0; index < pressed.length; index++) {
            result[index + 2] = (byte)(pressed[index] ? 1 : 0);
        }
        return result;
    }

    public void loadState(byte[] state) {
        // Null or too-short input is ignored, and missing button bytes leave those flags
        // unchanged.
        if (state == null || state.length < 2) {
            return;
        }
        strobe = state[0] != 0;
        serialIndex = state[1] & 0xFF;
        for (int index = 0; index < pressed.length && index + 2 < state.length; index++) {
            pressed[index] = state[index + 2] != 0;
        }
    }
}
