/*
 * Eight joypad inputs: four directions plus A, B, SELECT and START.
 */
package core.gameboy.shared.joypad;

public enum Button {
    RIGHT,
    LEFT,
    UP,
    DOWN,
    A,
    B,
    SELECT,
    START
}
