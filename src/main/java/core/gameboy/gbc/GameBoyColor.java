package core.gameboy.gbc;

import core.gameboy.shared.BaseGameBoy;
import core.gameboy.shared.HardwareMode;

/**
 * Shared machine running in CGB hardware mode.
 */
public final class GameBoyColor extends BaseGameBoy {
	private static final long serialVersionUID = 1L;

	/**
	 * Passes CGB mode to the shared machine; all behaviour lives in the base class.
	 */
	public GameBoyColor() {
		super(HardwareMode.CGB);
	}
}
