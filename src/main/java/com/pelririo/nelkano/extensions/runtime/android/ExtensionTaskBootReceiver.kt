/*
 * After boot completes or this app's package is replaced, calls AndroidTaskWakeup.rearm, and
 * runCatching keeps any exception it throws out of onReceive.
 */
package com.pelririo.nelkano.extensions.runtime.android

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class ExtensionTaskBootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (
            intent.action == Intent.ACTION_BOOT_COMPLETED ||
            intent.action == Intent.ACTION_MY_PACKAGE_REPLACED
        ) runCatching { AndroidTaskWakeup(context).rearm() }
    }
}
