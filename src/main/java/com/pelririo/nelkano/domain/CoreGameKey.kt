/*
 * Enumerates gamepad keys, each with its own fixed integer code.
 */
package com.pelririo.nelkano.domain

/**
 * Codes run from 16 (UP) to 40 (CSTICK_RIGHT) in declaration order, so no two keys share a code.
 */
enum class CoreGameKey(val code: Int) {
    UP(16),
    DOWN(17),
    LEFT(18),
    RIGHT(19),
    A(20),
    B(21),
    X(22),
    Y(23),
    L(24),
    R(25),
    SELECT(26),
    START(27),
    C(28),
    L2(29),
    R2(30),
    L3(31),
    R3(32),
    STICK_UP(33),
    STICK_DOWN(34),
    STICK_LEFT(35),
    STICK_RIGHT(36),
    CSTICK_UP(37),
    CSTICK_DOWN(38),
    CSTICK_LEFT(39),
    CSTICK_RIGHT(40),
}
