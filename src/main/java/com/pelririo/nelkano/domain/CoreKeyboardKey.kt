/*
 * Enumerates the keyboard keys a core accepts, each handed to the runtime under its own constant
 * name, so renaming a constant changes the name bindings must match.
 */
package com.pelririo.nelkano.domain

/**
 * Keys a core's keyboard port can receive; the names are the ones control bindings store
 * ("A".."Z", "DIGIT_0".."DIGIT_9", named keys, "F1".."F12").
 */
enum class CoreKeyboardKey {
    A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S, T, U, V, W, X, Y, Z,
    DIGIT_0, DIGIT_1, DIGIT_2, DIGIT_3, DIGIT_4, DIGIT_5, DIGIT_6, DIGIT_7, DIGIT_8, DIGIT_9,
    SPACE, CTRL, SHIFT, ALT, TAB, BACKSPACE, RETURN, ESCAPE, PAGEUP, PAGEDOWN, END, HOME, INSERT, DELETE,
    LEFT, UP, RIGHT, DOWN,
    F1, F2, F3, F4, F5, F6, F7, F8, F9, F10, F11, F12;

    /** The symbolic name handed to the runtime. */
    val nativeName: String get() = name
}
