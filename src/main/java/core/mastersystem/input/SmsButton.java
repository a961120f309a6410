/*
 * Declaration order fixes each button's bit in saved joypad state.
 */
package core.mastersystem.input;

public enum SmsButton {
    UP, DOWN, LEFT, RIGHT,
    BUTTON_1, BUTTON_2,
    START
}
