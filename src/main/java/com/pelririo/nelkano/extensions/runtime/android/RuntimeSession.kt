/*
 * Runs one QuickJs engine for a loaded extension package behind a Binder endpoint that answers
 * three transaction codes: load a package, call a module method, and destroy the engine. Every
 * engine step runs on one single-thread executor, so handle, broker and sources are read and
 * written in submission order, and the Binder thread blocks on each future until its step
 * finishes. Loading reads a JSON package from a file descriptor, builds a frozen __host object
 * whose functions go through the bootstrap's call helper to __nativeHost, then imports the
 * package's entry module. Module methods go through invoke, which settles a promise into
 * globalThis.__reply and reads that back as the reply string. host forwards calls to the broker
 * binder that the last load received, and close queues a teardown before shutting the executor
 * down.
 */
package com.pelririo.nelkano.extensions.runtime.android

import android.content.res.AssetManager
import android.os.Binder
import android.os.IBinder
import android.os.Parcel
import android.os.ParcelFileDescriptor
import android.os.RemoteException
import java.io.ByteArrayOutputStream
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

/**
 * The asset manager is used only to read application-commands.js during a load.
 */
class RuntimeSession(private val assets: AssetManager) {
    /**
     * A single thread serializes loads, calls and teardown, so two Binder threads never drive the
     * engine at once and the plain fields below need no locking as long as only tasks on this
     * executor touch them.
     */
    private val worker = Executors.newSingleThreadExecutor()
    /**
     * Zero means no engine; each path that destroys the engine resets this to zero, so a repeated
     * destroy or close is skipped.
     */
    private var handle = 0L
    /**
     * Set on each load before the package is parsed and cleared by close; until the first load,
     * host() fails on the null check.
     */
    private var broker: IBinder? = null
    /**
     * Maps module names to source text from the package's "sources" object; it is replaced on each
     * load and emptied by close.
     */
    private var sources = JSONObject()

    private val endpoint: IBinder = object : Binder() {
        override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
            // Interface queries go to the base Binder before the token check below, which would
            // otherwise reject them.
            if (code == IBinder.INTERFACE_TRANSACTION) return super.onTransact(code, data, reply, flags)
            // A caller with a different token fails here, outside the try, so this failure is not
            // written into the reply like the errors below.
            data.enforceInterface("nelkano.runtime.1")
            try {
                // 1 loads a package, 2 calls a module method, 3 tears the engine down
                val result = when (code) {
                    1 -> {
                        // The binder must be read before the descriptor because the Parcel is read
                        // in the order the caller wrote it.
                        val binder = data.readStrongBinder()
                        val descriptor = data.readParcelable<ParcelFileDescriptor>(ParcelFileDescriptor::class.java.classLoader)!!
                        // get() blocks this Binder thread until the load finishes; a failure
                        // inside arrives wrapped in an ExecutionException, whose cause message is
                        // reported below.
                        worker.submit(Callable {
                            // The old engine is destroyed first, so a second load replaces the
                            // module instead of running beside it.
                            if (handle != 0L) { QuickJs.destroy(handle); handle = 0L }
                            broker = binder
                            // AutoCloseInputStream closes the descriptor when use closes the
                            // stream, on success or on failure.
                            val bytes = ParcelFileDescriptor.AutoCloseInputStream(descriptor).use { stream ->
                                val output = ByteArrayOutputStream()
                                val buffer = ByteArray(8192)
                                var total = 0
                                var count = stream.read(buffer)
                                while (count >= 0) {
                                    // The package may not exceed 33,554,432 bytes (32 MiB): 4,096
                                    // full 8,192-byte reads reach the limit exactly, and one more
                                    // byte makes require throw before anything is written.
                                    require(total + count <= 33_554_432)
                                    total += count
                                    output.write(buffer, 0, count)
                                    count = stream.read(buffer)
                                }
                                output.toByteArray()
                            }
                            // The package must be UTF-8 JSON with a "sources" object and an
                            // "entry" string; if parsing fails here, the old engine is already
                            // gone, handle stays zero and broker already holds the new binder.
                            val packageValue = JSONObject(bytes.toString(Charsets.UTF_8))
                            sources = packageValue.getJSONObject("sources")
                            // The engine is created with this session as its argument.
                            handle = QuickJs.create(this@RuntimeSession)
                            // BOOTSTRAP must run first: it defines call and the base __host that
                            // the next lines wrap.
                            QuickJs.eval(handle, BOOTSTRAP)
                            // The next line calls __withPagedCatalogs and
                            // __createApplicationCommands, which BOOTSTRAP does not define, so
                            // they must exist once this asset script has run.
                            QuickJs.eval(handle, assets.open("application-commands.js").bufferedReader().use { it.readText() })
                            // __host is replaced twice, first by the paged wrapper and then by a
                            // frozen copy with an added commands entry, so modules only ever see a
                            // frozen object.
                            QuickJs.eval(handle, "globalThis.__host=__withPagedCatalogs(__host,call);globalThis.__host=Object.freeze({...__host,commands:__createApplicationCommands(__host,call)});")
                            // Packages with privateReports get components, engines and reports;
                            // because ...globalThis.__host is spread after engines, the existing
                            // engines entry from BOOTSTRAP wins, while reports, spread last, is
                            // always this one.
                            if (packageValue.optBoolean("privateReports")) QuickJs.eval(handle, "globalThis.__host=Object.freeze({components:Object.freeze({list:()=>call('components.list',[]),invoke:(id,operation,value=null)=>call('components.invoke',[id,operation,value])}),engines:Object.freeze({importGame:v=>call('engines.importGame',[v]),capabilities:()=>call('engines.capabilities',[]),list:(v={})=>call('engines.list',[v]),select:(v={})=>call('engines.select',[v]),options:(v={})=>call('engines.options',[v]),configure:(v={})=>call('engines.configure',[v]),controls:(v={})=>call('engines.controls',[v]),input:(v={})=>call('engines.input',[v]),resources:(v={})=>call('engines.resources',[v]),importResource:(v={})=>call('engines.importResource',[v]),media:(v={})=>call('engines.media',[v]),changeMedia:(v={})=>call('engines.changeMedia',[v])}),...globalThis.__host,reports:Object.freeze({list:id=>call('reports.list',[id]),acquire:v=>call('reports.acquire',[v]),release:id=>call('reports.release',[id]),diagnostics:id=>call('reports.diagnostics',[id]),postMultipart:v=>call('reports.postMultipart',[v])})});")
                            // The entry name is JSON-quoted into an import, and the true flag
                            // evaluates this text as a module; the entry must export createModule,
                            // whose result becomes __module for invoke.
                            QuickJs.eval(handle, "import * as entry from ${JSONObject.quote(packageValue.getString("entry"))}; globalThis.__module=entry.createModule(globalThis.__host);", true)
                            // Background packages skip activate and reply
                            // {"ok":true,"value":null}; all others reply with activate's result,
                            // so a failing activate is reported in the load's reply.
                            if (packageValue.optBoolean("background")) JSONObject().put("ok", true).put("value", JSONObject.NULL).toString() else invoke("activate", "{}")
                        }).get()
                    }
                    2 -> {
                        // Both strings are required; a null from the Parcel fails on !! and is
                        // reported through the reply.
                        val method = data.readString()!!
                        val payload = data.readString()!!
                        // The payload is capped at 131,072 UTF-8 bytes before anything is queued,
                        // so an oversized payload never waits on the worker.
                        require(payload.toByteArray(Charsets.UTF_8).size <= 131072)
                        worker.submit(Callable { invoke(method, payload) }).get()
                    }
                    // Only the engine is destroyed; broker and sources stay, so host and source
                    // keep their last values until the next load or close.
                    3 -> worker.submit(Callable {
                        if (handle != 0L) { QuickJs.destroy(handle); handle = 0L }
                        "null"
                    }).get()
                    else -> return false
                }
                // reply is null for one-way calls, so the writes are skipped then.
                reply?.writeNoException()
                reply?.writeString(result)
            } catch (e: Throwable) {
                // The cause's message is preferred so an error thrown inside a worker task, such
                // as background-callback-unavailable, is what the caller sees rather than the
                // wrapper's text.
                reply?.writeException(IllegalStateException(e.cause?.message ?: e.message))
            }
            return true
        }
    }

    fun getEndpoint(): IBinder = endpoint

    /**
     * invoke runs only inside worker tasks and returns the JSON envelope {ok,value} or {ok,error}
     * that the module's promise settled with.
     */
    private fun invoke(method: String, payload: String): String {
        // Only these nine module methods can be called; any other name fails before the engine is
        // touched.
        require(method in setOf("activate", "deactivate", "contributions", "dispatch", "onEvent", "onHook", "onService", "onProfile", "onBackground"))
        if (method == "onBackground") {
            // The optional call below would turn a missing onBackground into a successful null
            // result, so it is checked for a function here to make it an error instead.
            val available = QuickJs.eval(handle, "typeof __module.onBackground")
            require(available == "function") { "background-callback-unavailable" }
        }
        // dispatch takes an object whose action string and optional payload and context objects
        // become three arguments: {"action":"open"} becomes ["open",{},{}].
        val arguments = if (method == "dispatch") {
            val value = JSONObject(payload)
            "[${JSONObject.quote(value.getString("action"))},${value.optJSONObject("payload") ?: JSONObject()},${value.optJSONObject("context") ?: JSONObject()}]"
        } else if (method in setOf("contributions", "onEvent", "onHook", "onService", "onProfile", "onBackground")) argumentList(payload)
        else "[]"
        // A missing method yields undefined through ?., which resolves to {ok:true,value:null}; a
        // rejection's message, or the rejected value itself, becomes the error string.
        QuickJs.eval(handle, "globalThis.__reply=undefined;Promise.resolve(__module[${JSONObject.quote(method)}]?.(...$arguments)).then(value=>{__reply=JSON.stringify({ok:true,value:value??null})},error=>{__reply=JSON.stringify({ok:false,error:String(error.message??error)})});")
        // The reply is read right after the evaluation above returns.
        val reply = QuickJs.eval(handle, "globalThis.__reply")
        // If the promise has not settled by then, __reply still reads as "undefined" and the call
        // fails; settled replies over 131,072 bytes fail the same way.
        require(reply != "undefined" && reply.toByteArray(Charsets.UTF_8).size <= 131072) { "unresolved-or-large-result" }
        return reply
    }

    /**
     * Turns a payload holding exactly one JSON value into a one-element argument array, and a
     * blank payload into no arguments.
     */
    private fun argumentList(payload: String): String {
        if (payload.isBlank()) return "[]"
        val tokener = JSONTokener(payload)
        val value = tokener.nextValue()
        // nextClean returns zero only at the end of input, so trailing content is rejected: "1 2"
        // fails, while {"id":1} becomes [{"id":1}].
        require(tokener.nextClean() == '\u0000') { "invalid-payload" }
        return JSONArray().put(value).toString()
    }

    /**
     * Returns the text of one module from the loaded package; the name must be a key in sources
     * and end in .js, otherwise require throws.
     */
    fun source(name: String): String {
        require(sources.has(name) && name.endsWith(".js"))
        return sources.getString(name)
    }

    /**
     * Sends one call to the broker as transaction 1 with token nelkano.host.1 and returns its
     * reply string; the broker's exception is rethrown by readException.
     */
    @Throws(RemoteException::class)
    fun host(method: String, payload: String): String {
        // The same 131,072-byte cap as incoming payloads applies to outgoing ones.
        require(payload.toByteArray(Charsets.UTF_8).size <= 131072)
        val data = Parcel.obtain()
        val reply = Parcel.obtain()
        try {
            data.writeInterfaceToken("nelkano.host.1")
            data.writeString(method)
            data.writeString(payload)
            // transact returning false means the broker did not handle code 1, which check turns
            // into an IllegalStateException.
            check(broker!!.transact(1, data, reply, 0))
            reply.readException()
            return reply.readString()!!
        } finally {
            // Both Parcels are recycled in finally, whether the transaction succeeds or throws.
            data.recycle()
            reply.recycle()
        }
    }

    fun close() {
        // The teardown is queued behind any pending task, so a running load or call finishes
        // before the engine is destroyed.
        worker.execute {
            if (handle != 0L) { QuickJs.destroy(handle); handle = 0L }
            broker = null
            sources = JSONObject()
        }
        // shutdown still runs the queued teardown, but later Binder calls are rejected at submit,
        // and that error is written into their replies.
        worker.shutdown()
    }

    companion object {
        /**
         * call serializes the arguments, calls __nativeHost synchronously, and returns the value
         * as a resolved promise or throws the error. Entries written as v===undefined?[]:[v] send
         * [] when called with no argument, while plain [v] entries send [undefined], which
         * JSON.stringify turns into [null]; so timeline.status() sends [] but
         * audioDsp.capabilities() sends [null]. application.call passes any operation name
         * straight to call.
         */
        private const val BOOTSTRAP = "const call=(method,args)=>{const r=JSON.parse(__nativeHost(method,JSON.stringify(args)));if(!r.ok)throw new Error(r.error);return Promise.resolve(r.value)};\n" +
            "globalThis.__host=Object.freeze({" +
            "profile:Object.freeze({capabilities:()=>call('profile.capabilities',[]),register:v=>call('profile.register',[v]),list:()=>call('profile.list',[]),export:(v={})=>call('profile.export',[v]),read:v=>call('profile.read',[v]),beginImport:v=>call('profile.beginImport',[v]),write:v=>call('profile.write',[v]),preview:v=>call('profile.preview',[v]),commit:v=>call('profile.commit',[v]),abort:v=>call('profile.abort',[v]),release:v=>call('profile.release',[v])})," +
            "resourcePacks:Object.freeze({capabilities:v=>call('resourcePacks.capabilities',v===undefined?[]:[v]),create:v=>call('resourcePacks.create',[v]),list:v=>call('resourcePacks.list',v===undefined?[]:[v]),beginFile:v=>call('resourcePacks.beginFile',[v]),write:v=>call('resourcePacks.write',[v]),commitFile:v=>call('resourcePacks.commitFile',[v]),readFile:v=>call('resourcePacks.readFile',[v]),removeFile:v=>call('resourcePacks.removeFile',[v]),enable:v=>call('resourcePacks.enable',[v]),remove:v=>call('resourcePacks.remove',[v])})," +
            "timeline:Object.freeze({capabilities:v=>call(\"timeline.capabilities\",v===undefined?[]:[v]),configure:v=>call(\"timeline.configure\",v===undefined?[]:[v]),status:v=>call(\"timeline.status\",v===undefined?[]:[v]),rewind:v=>call(\"timeline.rewind\",v===undefined?[]:[v]),step:v=>call(\"timeline.step\",v===undefined?[]:[v]),startRecording:v=>call(\"timeline.startRecording\",v===undefined?[]:[v]),stopRecording:v=>call(\"timeline.stopRecording\",v===undefined?[]:[v]),recording:v=>call(\"timeline.recording\",v===undefined?[]:[v]),replay:v=>call(\"timeline.replay\",v===undefined?[]:[v]),seek:v=>call(\"timeline.seek\",v===undefined?[]:[v]),release:v=>call(\"timeline.release\",v===undefined?[]:[v]),export:v=>call(\"timeline.export\",v===undefined?[]:[v]),read:v=>call(\"timeline.read\",v===undefined?[]:[v]),beginImport:v=>call(\"timeline.beginImport\",v===undefined?[]:[v]),write:v=>call(\"timeline.write\",v===undefined?[]:[v]),commit:v=>call(\"timeline.commit\",v===undefined?[]:[v]),abort:v=>call(\"timeline.abort\",v===undefined?[]:[v])})," +
            "audioMix:Object.freeze({capabilities:v=>call(\"audioMix.capabilities\",v===undefined?[]:[v]),begin:v=>call(\"audioMix.begin\",v===undefined?[]:[v]),write:v=>call(\"audioMix.write\",v===undefined?[]:[v]),commit:v=>call(\"audioMix.commit\",v===undefined?[]:[v]),play:v=>call(\"audioMix.play\",v===undefined?[]:[v]),status:v=>call(\"audioMix.status\",v===undefined?[]:[v]),stop:v=>call(\"audioMix.stop\",v===undefined?[]:[v]),remove:v=>call(\"audioMix.remove\",v===undefined?[]:[v])})," +
            "camera:Object.freeze({capabilities:v=>call(\"camera.capabilities\",v===undefined?[]:[v]),list:v=>call(\"camera.list\",v===undefined?[]:[v]),start:v=>call(\"camera.start\",v===undefined?[]:[v]),read:v=>call(\"camera.read\",v===undefined?[]:[v]),stop:v=>call(\"camera.stop\",v===undefined?[]:[v]),deliver:v=>call(\"camera.deliver\",v===undefined?[]:[v])})," +
            "microphone:Object.freeze({capabilities:()=>call('microphone.capabilities',[]),start:(v={})=>call('microphone.start',[v]),read:v=>call('microphone.read',[v]),stop:v=>call('microphone.stop',[v])})," +
            "audioDsp:Object.freeze({capabilities:v=>call('audioDsp.capabilities',[v]),set:v=>call('audioDsp.set',[v]),list:v=>call('audioDsp.list',[v]),remove:v=>call('audioDsp.remove',[v])})," +
            "graphics:Object.freeze({capabilities:v=>call('graphics.capabilities',[v]),shader:v=>call('graphics.shader',[v]),removeShader:v=>call('graphics.removeShader',[v]),options:v=>call('graphics.options',[v]),textureIds:v=>call('graphics.textureIds',[v]),beginTexture:v=>call('graphics.beginTexture',[v]),writeTexture:v=>call('graphics.writeTexture',[v]),commitTexture:v=>call('graphics.commitTexture',[v]),textures:v=>call('graphics.textures',[v]),removeTexture:v=>call('graphics.removeTexture',[v])})," +
            "media:Object.freeze({capabilities:()=>call('media.capabilities',[]),capture:v=>call('media.capture',[v]),read:v=>call('media.read',[v]),release:v=>call('media.release',[v]),startRecording:v=>call('media.startRecording',[v]),recording:v=>call('media.recording',[v]),stopRecording:v=>call('media.stopRecording',[v]),export:v=>call('media.export',[v]),remove:v=>call('media.remove',[v])})," +
            "transfers:Object.freeze({capabilities:()=>call('transfers.capabilities',[]),inspect:v=>call('transfers.inspect',[v]),exportGame:v=>call('transfers.exportGame',[v]),exportSaves:v=>call('transfers.exportSaves',[v]),exportCover:v=>call('transfers.exportCover',[v]),commitCover:v=>call('transfers.commitCover',[v]),save:v=>call('transfers.save',[v]),pickSaves:v=>call('transfers.pickSaves',[v]),read:v=>call('transfers.read',[v]),close:v=>call('transfers.close',[v]),beginImport:v=>call('transfers.beginImport',[v]),write:v=>call('transfers.write',[v]),commit:v=>call('transfers.commit',[v]),abort:v=>call('transfers.abort',[v])})," +
            "files:Object.freeze({capabilities:()=>call('files.capabilities',[]),list:(o={})=>call('files.list',[o]),read:(n,o)=>call('files.read',[n,o]),begin:v=>call('files.begin',[v]),write:(id,v)=>call('files.write',[id,v]),commit:id=>call('files.commit',[id]),abort:id=>call('files.abort',[id]),remove:(n,r)=>call('files.remove',[n,r]),import:v=>call('files.import',[v]),export:n=>call('files.export',[n])})," +
            "secrets:Object.freeze({capabilities:()=>call('secrets.capabilities',[]),get:k=>call('secrets.get',[k]),put:(k,v)=>call('secrets.put',[k,v]),remove:k=>call('secrets.remove',[k])})," +
            "tasks:Object.freeze({capabilities:()=>call('tasks.capabilities',[]),schedule:v=>call('tasks.schedule',[v]),read:id=>call('tasks.read',[id]),update:(id,v)=>call('tasks.update',[id,v]),cancel:id=>call('tasks.cancel',[id])})," +
            "connections:Object.freeze({capabilities:()=>call('connections.capabilities',[]),origins:()=>call('connections.origins',[]),requestOrigin:o=>call('connections.requestOrigin',[o]),request:v=>call('connections.request',[v]),socket:v=>call('connections.socket',[v]),read:id=>call('connections.read',[id]),send:(id,v)=>call('connections.send',[id,v]),close:id=>call('connections.close',[id])})," +
            "ui:Object.freeze({page:v=>call('ui.page',[v]),mount:v=>call('ui.mount',[v]),patch:v=>call('ui.patch',[v]),replace:v=>call('ui.replace',[v]),remove:id=>call('ui.remove',[id]),open:id=>call('ui.open',[id]),close:()=>call('ui.close',[]),targets:(o={})=>call('ui.targets',[o])})," +
            "entities:Object.freeze({define:d=>call('entities.define',[d]),types:(o={})=>call('entities.types',[o]),get:(t,id)=>call('entities.get',[t,id]),query:(t,q={})=>call('entities.query',[t,q]),transact:ops=>call('entities.transact',[ops]),migrate:m=>call('entities.migrate',[m])})," +
            "application:Object.freeze({invalidate:()=>call('application.invalidate',[]),services:()=>call('application.services',[]),replace:(name,options={})=>call('application.replace',[name,options]),decorate:(name,options={})=>call('application.decorate',[name,options]),call:(operation,args=[])=>call(operation,args)})," +
            "services:Object.freeze({original:(request,value=request.value)=>call('services.original',[request.continuation,value]),intercept:v=>call('services.intercept',[v]),removeInterceptor:id=>call('services.removeInterceptor',[id]),register:v=>call('services.register',[v]),unregister:n=>call('services.unregister',[n]),list:(n=null,o={})=>call('services.list',[n,o]),call:(n,m,v,o={})=>call('services.call',[n,m,v,o])})," +
            "events:Object.freeze({define:(n,s)=>call('events.define',[n,s]),subscribe:n=>call('events.subscribe',[n]),unsubscribe:n=>call('events.unsubscribe',[n]),emit:(n,v)=>call('events.emit',[n,v])})," +
            "gameMod:Object.freeze({configureSave:v=>call('gameMod.configureSave',[v]),input:(r,v)=>call('gameMod.input',[r,v]),capabilities:r=>call('gameMod.capabilities',[r]),searchStart:(r,v)=>call('gameMod.searchStart',[r,v]),searchRefine:(r,v)=>call('gameMod.searchRefine',[r,v]),searchRead:(r,v)=>call('gameMod.searchRead',[r,v]),searchClose:(r,v)=>call('gameMod.searchClose',[r,v]),readValues:(r,v)=>call('gameMod.readValues',[r,v]),writeValues:(r,v)=>call('gameMod.writeValues',[r,v]),observe:(r,v)=>call('gameMod.observe',[r,v]),unobserve:(r,id)=>call('gameMod.unobserve',[r,id]),read:(r,v)=>call('gameMod.read',[r,v]),write:(r,v)=>call('gameMod.write',[r,v]),installRule:(r,v)=>call('gameMod.installRule',[r,v]),removeRule:(r,id)=>call('gameMod.removeRule',[r,id]),listRules:r=>call('gameMod.listRules',[r])})," +
            "gameRuntime:Object.freeze({read:(r,v)=>call('runtime.read',[r,v]),rom:(r,v)=>call('runtime.rom',[r,v]),romSearch:(r,v)=>call('runtime.romSearch',[r,v]),frame:(r,v={})=>call('runtime.frame',[r,v]),patch:(r,v)=>call('runtime.patch',[r,v]),checkpoint:r=>call('runtime.checkpoint',[r]),checkpointRead:v=>call('runtime.checkpointRead',[v]),checkpointPatch:v=>call('runtime.checkpointPatch',[v]),restore:(r,v)=>call('runtime.restore',[r,v]),install:(r,v)=>call('runtime.install',[r,v]),projectConfigure:v=>call('runtime.projectConfigure',[v]),projectManage:v=>call('runtime.projectManage',[v]),projectLaunch:v=>call('runtime.projectLaunch',[v]),projectActive:(r,v)=>call('runtime.projectActive',[r,v]),projectWrite:v=>call('runtime.projectWrite',[v]),projectRead:v=>call('runtime.projectRead',[v]),subscribe:(r,v,o={})=>call('runtime.subscribe',[r,v,o]),overlay:(r,v)=>call('runtime.overlay',[r,v]),invoke:(r,v)=>call('runtime.invoke',[r,v]),external:(r,v)=>call('runtime.external',[r,v])})," +
            "localLink:Object.freeze({capabilities:r=>call('localLink.capabilities',[r]),connect:(r,v)=>call('localLink.connect',[r,v]),status:r=>call('localLink.status',[r]),stop:r=>call('localLink.stop',[r])})," +
            "sharedConsole:Object.freeze({capabilities:r=>call('sharedConsole.capabilities',[r]),exportCard:(r,v)=>call('sharedConsole.exportCard',[r,v]),stageCard:(r,v)=>call('sharedConsole.stageCard',[r,v]),beginTemporary:r=>call('sharedConsole.beginTemporary',[r]),endTemporary:r=>call('sharedConsole.endTemporary',[r]),input:(r,v)=>call('sharedConsole.input',[r,v]),controller:(r,v)=>call('sharedConsole.controller',[r,v]),controllerEvents:r=>call('sharedConsole.controllerEvents',[r])})," +
            "online:Object.freeze({connect:v=>call('online.connect',[v]),snapshot:()=>call('online.snapshot',[]),send:v=>call('online.send',[v]),disconnect:(v={})=>call('online.disconnect',[v])})," +
            "streaming:Object.freeze({invitation:()=>call(\"streaming.invitation\",[]),invite:v=>call(\"streaming.invite\",[v]),endInvitation:()=>call(\"streaming.endInvitation\",[]),snapshot:()=>call('streaming.snapshot',[]),start:v=>call('streaming.start',[v]),stop:()=>call('streaming.stop',[])})," +
            "input:Object.freeze({importProfile:()=>call('input.importProfile',[]),exportProfile:v=>call('input.exportProfile',[v]),snapshot:()=>call('input.snapshot',[]),configure:(v,ps1={})=>call('input.configure',[v,ps1]),capture:(device=-1)=>call('input.capture',[device]),settings:()=>call('input.settings',[]),release:()=>call('input.release',[])})," +
            "secondScreen:Object.freeze({snapshot:()=>call('secondScreen.snapshot',[]),discover:()=>call('secondScreen.discover',[]),connect:id=>call('secondScreen.connect',[id]),disconnect:()=>call('secondScreen.disconnect',[]),receiver:v=>call('secondScreen.receiver',[v]),pair:v=>call('secondScreen.pair',[v]),swap:()=>call('secondScreen.swap',[]),forget:id=>call('secondScreen.forget',[id])})," +
            "appearance:Object.freeze({snapshot:()=>call('appearance.snapshot',[]),apply:v=>call('appearance.apply',[v]),release:()=>call('appearance.release',[])})," +
            "patches:Object.freeze({pick:()=>call('patches.pick',[]),apply:v=>call('patches.apply',[v])})," +
            "account:Object.freeze({snapshot:options=>call('account.snapshot',options===undefined?[]:[options]),login:v=>call('account.login',[v]),register:v=>call('account.register',[v]),logout:()=>call('account.logout',[])})," +
            "network:Object.freeze({request:v=>call('network.request',[v]),image:url=>call('network.image',[url])})," +
            "resources:Object.freeze({pickImage:()=>call('resources.pickImage',[])}),\n    " +
            "engines:Object.freeze({capabilities:()=>call('engines.capabilities',[]),list:(v={})=>call('engines.list',[v]),importGame:v=>call('engines.importGame',[v]),select:(v={})=>call('engines.select',[v]),options:(v={})=>call('engines.options',[v]),configure:(v={})=>call('engines.configure',[v]),controls:(v={})=>call('engines.controls',[v]),input:(v={})=>call('engines.input',[v]),resources:(v={})=>call('engines.resources',[v]),importResource:(v={})=>call('engines.importResource',[v]),media:(v={})=>call('engines.media',[v]),changeMedia:(v={})=>call('engines.changeMedia',[v])}),\n    " +
            "emulation:Object.freeze({snapshot:()=>call('emulation.snapshot',[]),setPaused:(r,v)=>call('emulation.setPaused',[r,v]),reset:r=>call('emulation.reset',[r,null]),setFullscreen:(r,v)=>call('emulation.setFullscreen',[r,v]),setStretch:(r,v)=>call('emulation.setStretch',[r,v]),setScreenMode:(r,v)=>call('emulation.setScreenMode',[r,v]),selectSlot:(r,v)=>call('emulation.selectSlot',[r,v])})," +
            "environment:Object.freeze({snapshot:()=>call('environment.snapshot',[])})," +
            "presentation:Object.freeze({applyControlLayouts:v=>call('presentation.applyControlLayouts',[v]),releaseControlLayouts:id=>call('presentation.releaseControlLayouts',[id])}),\n    " +
            "storage:Object.freeze({read:key=>call('storage.read',[key]),compareAndSwap:(key,revision,value)=>call('storage.compareAndSwap',[key,revision,value])}),\n    " +
            "library:Object.freeze({identity:id=>call('library.identity',[id]),capture:session=>call('library.capture',[session]),captures:id=>call('library.captures',[id]),removeCapture:(id,capture)=>call('library.removeCapture',[id,capture]),setCover:(id,slot=null)=>call('library.setCover',[id,slot]),launch:(id,slot=null)=>call('library.launch',[id,slot]),list:options=>call('library.list',options===undefined?[]:[options]),requestDelete:ids=>call('library.requestDelete',[ids])})," +
            "saves:Object.freeze({save:(r,s)=>call('saves.save',[r,s]),load:(r,s)=>call('saves.load',[r,s]),list:options=>call('saves.list',options===undefined?[]:[options]),setAutoSave:(enabled,gameId)=>call('saves.setAutoSave',gameId===undefined?[enabled]:[enabled,gameId])}),\n    " +
            "hooks:Object.freeze({invokeContributor:(hook,module,id,operation,value)=>call('hooks.invokeContributor',[hook,module,id,operation,value]),status:()=>call('hooks.status',[]),list:(provider,hook)=>call('hooks.list',[provider,hook]),contribute:(provider,hook,id,value)=>call('hooks.contribute',[provider,hook,id,value]),invoke:(provider,hook,operation,value)=>call('hooks.invoke',[provider,hook,operation,value])})\n" +
            "});"
    }
}
