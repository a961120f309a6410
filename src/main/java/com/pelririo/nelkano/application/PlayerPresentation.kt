/*
 * Immutable player display and slot settings; both flags default to false and both numeric fields
 * default to zero.
 */
package com.pelririo.nelkano.application

data class PlayerPresentation(val fullscreen:Boolean=false,val stretch:Boolean=false,val screenMode:Int=0,val selectedSlot:Int=0)
