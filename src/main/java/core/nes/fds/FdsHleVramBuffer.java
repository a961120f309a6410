/*
 * Holds only constants: three BIOS entry addresses and an inline-byte count of 2 tied to
 * PREPARE_STRING.
 */
package core.nes.fds;

public final class FdsHleVramBuffer {
	public static final int WRITE_BUFFER = 0xE86A;
	public static final int PREPARE_STRING = 0xE8D2;
	public static final int PREPARE_STRINGS = 0xE8E1;

	public static final int PREPARE_STRING_INLINE_BYTES = 2;

	private FdsHleVramBuffer() {
	}
}
