/*
 * Actions GamepadPolicy.uiAction returns for buttons; NONE marks unmapped buttons.
 */
package shared.input;

public enum UiAction
{
    NONE,
    CLICK,
    BACK,
    FULLSCREEN,
    MOVE_UP,
    MOVE_DOWN,
    MOVE_LEFT,
    MOVE_RIGHT,
    NEXT_SECTION,
    PREVIOUS_SECTION
}
