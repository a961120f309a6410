/*
 * Layout-independent gamepad buttons: four face buttons, two shoulders, START, SELECT, HOME and
 * the four directions.
 */
package shared.input;

/**
 * Buttons common to every gamepad layout, as GamepadPolicy maps them.
 */
public enum CommonButton
{
    A,
    B,
    X,
    Y,
    L,
    R,
    START,
    SELECT,
    HOME,
    UP,
    DOWN,
    LEFT,
    RIGHT
}
