package com.pelririo.nelkano.modular

// Identity predicate: accepts a Boolean value when it is true.
private val identityPredicate: suspend (Boolean) -> Boolean = { it }
