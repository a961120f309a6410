/*
 * Stores community chat flags as booleans in a private SharedPreferences file, writing each batch
 * through one editor and reading unset keys as false.
 */
package com.pelririo.nelkano.platform.android

import android.content.Context
import android.content.SharedPreferences
import com.pelririo.nelkano.community.CommunityChatFlags

/** Preferencias persistentes de la comunidad en este dispositivo. */
internal class AndroidCommunityFlags(context: Context) : CommunityChatFlags {
    private val store = context.getSharedPreferences("community_direct_preferences", Context.MODE_PRIVATE)

    override fun enabled(key: String) = store.getBoolean(key, false)

    override fun put(values: Map<String, Boolean>) {
        val edit = store.edit()
        values.forEach { (key, value) -> edit.putBoolean(key, value) }
        edit.apply()
    }

    /**
     * Scans every stored entry; a key counts only if its value is boolean true, and an empty
     * prefix list always gives false.
     */
    override fun any(prefixes: List<String>) =
        store.all.any { (key, value) -> value == true && prefixes.any(key::startsWith) }
}
