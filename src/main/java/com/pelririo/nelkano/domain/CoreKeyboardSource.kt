/*
 * Names the two sources a keyboard port can accept keys from.
 */
package com.pelririo.nelkano.domain

enum class CoreKeyboardSource { PHYSICAL, TOUCH }
