/*
 * Tracks one DMA transfer. Register writes assemble 16-byte-aligned source and destination
 * addresses, and a control write sets the length and mode and starts the transfer. The caller then
 * copies currentBlockLength bytes and reports them through advance until the length reaches zero.
 * Writing control with bit 7 clear while an HBlank transfer is active stops that transfer instead
 * of starting a new one.
 */
package core.gameboy.gbc;

import java.io.Serializable;

/**
 * HDMA/GDMA transfer state: source, destination and remaining length, advanced block by block.
 */
public final class HdmaController implements Serializable {
	private static final long serialVersionUID = 1L;

	private int source;
	private int destination;
	private int remainingBytes;
	private boolean active;
	private boolean hblankMode;

	public void writeSourceHigh(int data) { source = (source & 0x00FF) | ((data & 0xFF) << 8); }
	/**
	 * The low four bits are dropped so transfers start on 16-byte boundaries.
	 */
	public void writeSourceLow(int data) { source = (source & 0xFF00) | (data & 0xF0); }
	/**
	 * Bits 0 to 4 become address bits 8 to 12 inside the 0x8000 range, so 0x12 gives 0x92xx.
	 */
	public void writeDestinationHigh(int data) { destination = 0x8000 | ((destination & 0x00FF) | ((data & 0x1F) << 8)); }
	public void writeDestinationLow(int data) { destination = (destination & 0xFF00) | (data & 0xF0); }

	public void writeControl(int data) {
		if (active && hblankMode && (data & 0x80) == 0) {
			active = false;
			hblankMode = false;
			return;
		}
		hblankMode = (data & 0x80) != 0;
		// A length field of n means n + 1 blocks of 16 bytes, so 0x7F gives 2048 and 0 gives 16.
		remainingBytes = ((data & 0x7F) + 1) * 0x10;
		active = true;
	}

	public int readControl() {
		if (!active) return 0xFF;
		// Reports the remaining blocks minus one, so 48 bytes left reads 2; an inactive transfer
		// reads 0xFF.
		return Math.max(0, (remainingBytes / 0x10) - 1) & 0x7F;
	}

	public boolean isHblankMode() { return hblankMode; }
	public boolean isActive() { return active; }
	public int getSource() { return source & 0xFFF0; }
	public int getDestination() { return 0x8000 | (destination & 0x1FF0); }
	public int getRemainingBytes() { return remainingBytes; }
	public int currentBlockLength() { return Math.min(0x10, remainingBytes); }

	public void advance(int copiedBytes) {
		source = (source + copiedBytes) & 0xFFF0;
		destination = 0x8000 | ((destination + copiedBytes) & 0x1FF0);
		remainingBytes = Math.max(0, remainingBytes - copiedBytes);
		if (remainingBytes == 0) {
			active = false;
			hblankMode = false;
		}
	}
}
