package core.gameboy.gbc;

import java.io.Serializable;

/**
 * KEY1: bit0=armed, bit7=current speed.
 */
public final class SpeedSwitch implements Serializable {
	private static final long serialVersionUID = 1L;

	private boolean armed;
	private boolean doubleSpeed;

	public int readKey1() { return (doubleSpeed ? 0x80 : 0x00) | (armed ? 0x01 : 0x00); }
	/**
	 * Only the armed bit is writable; the speed bit changes only through the toggle request.
	 */
	public void writeKey1(int data) { armed = (data & 0x01) != 0; }

	/**
	 * @return true if a speed switch was armed and has now been performed.
	 */
	public boolean consumeSpeedToggleRequest() {
		if (!armed) return false;
		armed = false;
		doubleSpeed = !doubleSpeed;
		return true;
	}

	public boolean isDoubleSpeed() { return doubleSpeed; }
}
