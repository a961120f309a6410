/*
 * Destination of a button press, as chosen by GamepadPolicy.target.
 */
package shared.input;

public enum InputTarget
{
    UI,
    GAME
}
