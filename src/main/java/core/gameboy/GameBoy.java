package core.gameboy;

import core.gameboy.shared.BaseGameBoy;
import core.gameboy.shared.HardwareMode;

/**
 * Shared machine running in original DMG hardware mode.
 */
public final class GameBoy extends BaseGameBoy {
	private static final long serialVersionUID = 1L;

	/**
	 * Passes DMG mode to the shared machine; all behaviour lives in the base class.
	 */
	public GameBoy() {
		super(HardwareMode.DMG);
	}
}
