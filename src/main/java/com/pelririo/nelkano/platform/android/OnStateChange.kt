/*
 * A peer state change leads to a channel check.
 */
package com.pelririo.nelkano.platform.android

private fun AndroidCableDataPeer.onStateChange() {
    checkChannel()
}
