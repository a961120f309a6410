/*
 * Builds an Android WebRTC data peer for the domain factory, handing each AndroidCableDataPeer the
 * ICE servers and the signal, data and failure callbacks unchanged.
 */
package com.pelririo.nelkano.platform.android

import android.content.Context

import com.pelririo.nelkano.domain.CableDataPeer
import com.pelririo.nelkano.domain.CableDataPeerFactory
import com.pelririo.nelkano.domain.CableIceServer

class AndroidCableDataPeerFactory(context: Context) : CableDataPeerFactory {
    /**
     * Keeps the application context, so peers created later do not hold a shorter-lived context
     * such as an activity.
     */
    private val context = context.applicationContext

    override fun create(
        ice: List<CableIceServer>,
        signal: (String) -> Unit,
        data: (ByteArray) -> Unit,
        failed: (String) -> Unit,
    ): CableDataPeer = AndroidCableDataPeer(context, ice, signal, data, failed)
}
