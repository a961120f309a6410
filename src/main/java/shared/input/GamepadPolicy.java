/*
 * Decides whether a gamepad button press goes to the game or to the UI. For the UI, it maps each
 * button to a navigation action. target picks the destination from two flags, and
 * shouldRouteToGame also keeps HOME out of the game.
 */
package shared.input;

public final class GamepadPolicy
{
    private GamepadPolicy()
    {
    }

    public static InputTarget target(boolean gameReady, boolean inputEnabled)
    {
        // Both flags must be true for GAME; for example, ready but disabled, or enabled but not
        // ready, yields UI.
        return gameReady && inputEnabled ? InputTarget.GAME : InputTarget.UI;
    }

    public static boolean shouldRouteToGame(boolean gameReady, boolean inputEnabled, CommonButton button)
    {
        // HOME never goes to the game, whatever the current target
        return button != CommonButton.HOME && target(gameReady, inputEnabled) == InputTarget.GAME;
    }

    public static UiAction uiAction(CommonButton button)
    {
        switch (button)
        {
            case A:
            case START:
                return UiAction.CLICK;
            case B:
            case SELECT:
                return UiAction.BACK;
            case HOME:
                return UiAction.FULLSCREEN;
            case UP:
                return UiAction.MOVE_UP;
            case DOWN:
                return UiAction.MOVE_DOWN;
            case LEFT:
                return UiAction.MOVE_LEFT;
            case RIGHT:
                return UiAction.MOVE_RIGHT;
            case L:
                return UiAction.PREVIOUS_SECTION;
            case R:
                return UiAction.NEXT_SECTION;
            // Buttons without a case above yield NONE; a null button throws NullPointerException
            // at the switch instead.
            default:
                return UiAction.NONE;
        }
    }
}
