/*
 * Immutable player event pairing a type string with a session and game identifier; slot defaults
 * to null and automatic to false.
 */
package com.pelririo.nelkano.application

import com.pelririo.nelkano.domain.SessionReference

data class PlayerEvent(val type:String,val session:SessionReference,val gameId:String,val slot:Int?=null,val automatic:Boolean=false)
