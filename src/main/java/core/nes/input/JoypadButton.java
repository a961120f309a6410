/*
 * serialIndex returns the ordinal, so reordering these constants changes which position each
 * button is read at.
 */
package core.nes.input;

/**
 * Botones del mando NES en el orden en que el puerto serie los desplaza: A, B, Select, Start,
 * Arriba, Abajo, Izquierda, Derecha.
 */
public enum JoypadButton {
    A,
    B,
    SELECT,
    START,
    UP,
    DOWN,
    LEFT,
    RIGHT;

    /**
     * Position of this button in the serial read sequence; the first read after a strobe returns A.
     */
    public int serialIndex() {
        return ordinal();
    }
}
