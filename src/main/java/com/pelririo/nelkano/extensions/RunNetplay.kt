/*
 * Pumps pad inputs both ways; receiving nothing for eight seconds throws and cancels the scope,
 * which stops the sender too.
 */
package com.pelririo.nelkano.extensions

import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout

internal suspend fun runNetplay(link: Ps1InputLink, wire: Ps1NetplayWire) = coroutineScope {
    launch { for (input in link.outgoing) wire.sendPad(input) }
    while (isActive) link.offer(withTimeout(8_000) { wire.receivePad() })
}
