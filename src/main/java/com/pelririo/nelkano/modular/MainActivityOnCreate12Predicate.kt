package com.pelririo.nelkano.modular

// Identity predicate: accepts a Boolean value when it is true.
private val predicate: suspend (Boolean) -> Boolean = { it }
