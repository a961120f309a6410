package com.pelririo.nelkano.extensions.runtime.android

import android.os.IBinder
import android.os.Parcel
import com.pelririo.nelkano.extensions.CompiledComponents
import com.pelririo.nelkano.sdk.components.ModuleComponent
import dalvik.system.DexClassLoader
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/**
 * Loads the component entry class from a dex file and instantiates it. The entry must be defined by the file itself and implement
 * [ModuleComponent].
 */
internal fun loadAndroidComponent(file: File, entry: String): CompiledComponents.Loaded {
    val directory = File(file.parentFile, "optimized").also(File::mkdirs)
    // The parent is the loader of ModuleComponent, so the loaded component and the host share one
    // definition of that interface and the cast below succeeds.
    val loader = DexClassLoader(file.absolutePath, directory.absolutePath, null, ModuleComponent::class.java.classLoader)
    val type = loader.loadClass(entry)
    // The class must be defined by this dex file, not resolved from the parent loader, so an entry
    // name that points at a class already on the app's class path is rejected.
    require(type.classLoader === loader && ModuleComponent::class.java.isAssignableFrom(type)) { "component-entry-type" }
    return CompiledComponents.Loaded(type.getConstructor().newInstance() as ModuleComponent)
}

/**
 * Sends a method call with its JSON arguments to the component host binder and returns the result value encoded as JSON.
 */
internal fun callComponentHost(host: IBinder, method: String, arguments: String): String {
    val data = Parcel.obtain()
    val reply = Parcel.obtain()
    try {
        data.writeInterfaceToken("nelkano.host.1")
        data.writeString(method)
        data.writeString(arguments)
        // transact returns false when the call could not be delivered to the binder, which is
        // reported as an unavailable host.
        if (!host.transact(1, data, reply, 0)) error("component-host-unavailable")
        reply.readException()
        // A null reply string is reported as a missing response rather than a JSON parse error.
        val response = JSONObject(reply.readString() ?: error("component-host-empty"))
        if (!response.getBoolean("ok")) error(response.optString("error", "component-host-failed"))
        // Wrapping in an array serialises any JSON value, primitives and null included; the brackets are then stripped.
        val wrapped = JSONArray().put(response.get("value")).toString()
        return wrapped.substring(1, wrapped.length - 1)
    } finally {
        // Both parcels go back to the pool on every path, including when an error is thrown.
        data.recycle()
        reply.recycle()
    }
}
