package com.pelririo.nelkano.domain

/**
 * Only the system id "rpgmaker" is denied save states; every other system allows them.
 */
fun GameDescriptor.allowsSaveStates(): Boolean = systemId != "rpgmaker"
