/*
 * Holds integer codes for buttons, triggers, stick clicks and the directions of two analog sticks;
 * the values run from 16 to 40 with no repeats.
 */
package com.pelririo.nelkano.domain

object GameKeys {
    const val UP = 16; const val DOWN = 17; const val LEFT = 18; const val RIGHT = 19
    const val A = 20; const val B = 21; const val X = 22; const val Y = 23
    const val L = 24; const val R = 25; const val SELECT = 26; const val START = 27; const val C = 28; const val L2 = 29; const val R2 = 30; const val L3 = 31; const val R3 = 32
    const val STICK_UP = 33; const val STICK_DOWN = 34; const val STICK_LEFT = 35; const val STICK_RIGHT = 36
    const val CSTICK_UP = 37; const val CSTICK_DOWN = 38; const val CSTICK_LEFT = 39; const val CSTICK_RIGHT = 40
}
