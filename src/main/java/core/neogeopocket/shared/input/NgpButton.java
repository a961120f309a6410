package core.neogeopocket.shared.input;

/** Botones del control integrado del Neo Geo Pocket. */
public enum NgpButton {
    /**
     * The order here fixes each button's bit in the joypad mask and in saved states, so reordering
     * changes both.
     */
    UP, DOWN, LEFT, RIGHT, A, B, OPTION
}
