/*
 * Runs an RPG Maker MV/MZ web project inside a WebView and exposes it through the CoreSession
 * interface. The companion open builds the view on the main thread, serves the project's files
 * from a private per-project https host through shouldInterceptRequest, registers the view under a
 * random id and starts loading index.html. Most later calls go through js, which runs a script on
 * the main thread and suspends until WebView returns the JSON-encoded result; frame, save, restore
 * and the input methods read or drive the game's global objects this way. The paused and closed
 * flags are shared by every call, and close has to come last because js refuses to run after it.
 */
package com.pelririo.nelkano.adapters.cores

import android.content.Context
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Base64
import android.view.ViewGroup
import android.webkit.MimeTypeMap
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient

import com.pelririo.nelkano.domain.CapturedSave
import com.pelririo.nelkano.domain.CoreCapability
import com.pelririo.nelkano.domain.CoreSession
import com.pelririo.nelkano.domain.GameTextInput
import com.pelririo.nelkano.domain.SessionReference
import com.pelririo.nelkano.domain.SurfaceReference
import com.pelririo.nelkano.domain.VideoFrame

import core.rpgmaker.backends.mvmz.MvMzAssetResolver

import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileInputStream
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicInteger

import kotlin.coroutines.resume

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

/**
 * Built only by open; gain is the same AtomicInteger captured by the page-load hook, so volume
 * changes reach both.
 */
class WebCoreSession private constructor(
    private val web: WebView,
    private val id: String,
    private val width: Int,
    private val height: Int,
    private val gain: AtomicInteger,
) : CoreSession {
    override val reference: SessionReference = SessionReference(id, 1)
    override val capabilities: Set<CoreCapability> = setOf(CoreCapability.TOUCH_INPUT)
    /**
     * Set once by close; js checks it before running anything.
     */
    private var closed = false
    /**
     * While true, key presses and text input are dropped.
     */
    private var paused = false
    private val speed = WebGameSpeedMeter()

    companion object {
        suspend fun open(context: Context, root: File, width: Int = 816, height: Int = 624): CoreSession =
            withContext(Dispatchers.Main.immediate) {
                val id = UUID.randomUUID().toString()
                val volume = AtomicInteger(70)
                // The project may sit directly in root or in root/www; if neither holds
                // index.html, check throws IllegalStateException and no view is created.
                val actualRoot = if (File(root, "index.html").isFile) root else File(root, "www")
                check(File(actualRoot, "index.html").isFile)
                val resolver = MvMzAssetResolver(actualRoot.toPath())
                // Stable per-project host derived from the project's canonical path
                val digest = MessageDigest.getInstance("SHA-256").digest(root.canonicalPath.toByteArray())
                // The host is "game-" plus 64 lowercase hex characters (32 digest bytes, two
                // digits each) plus ".nelkano.local", so the same root always gets the same origin
                // and its DOM storage.
                val host = "game-${digest.joinToString("") { "%02x".format(it) }}.nelkano.local"
                val view = WebView(context).apply {
                    setBackgroundColor(0xff000000.toInt())
                    settings.javaScriptEnabled = true
                    settings.domStorageEnabled = true
                    settings.mediaPlaybackRequiresUserGesture = false
                    // Disk and content access are off, so the page can reach project files only
                    // through the interceptor below.
                    settings.allowFileAccess = false
                    settings.allowContentAccess = false
                    webChromeClient = WebChromeClient()
                    webViewClient = object : WebViewClient() {
                        override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? {
                            val uri = request.url
                            // Requests for any other host return null, which lets WebView handle
                            // them itself.
                            if (uri.host != host) return null
                            // A path the resolver rejects gets an empty 404 instead of falling
                            // through to the network.
                            val file = resolver.resolve(uri.path.orEmpty()).orElse(null)?.toFile()
                                ?: return WebResourceResponse("text/plain", "UTF-8", 404, "Not Found", emptyMap(), ByteArrayInputStream(ByteArray(0)))
                            // Common web types are fixed here; other extensions use MimeTypeMap
                            // and fall back to application/octet-stream.
                            val mime = when (file.extension.lowercase()) {
                                "js" -> "application/javascript"
                                "json" -> "application/json"
                                "html" -> "text/html"
                                "css" -> "text/css"
                                "wasm" -> "application/wasm"
                                else -> MimeTypeMap.getSingleton().getMimeTypeFromExtension(file.extension.lowercase())
                                    ?: "application/octet-stream"
                            }
                            return WebResourceResponse(mime, "UTF-8", FileInputStream(file))
                        }

                        // Reapplies the stored volume after each load of the project page, so a
                        // setVolume made before the game scripts existed still takes effect.
                        override fun onPageFinished(view: WebView, url: String) {
                            if (Uri.parse(url).host == host) view.evaluateJavascript(
                                "if(window.WebAudio&&WebAudio.setMasterVolume)WebAudio.setMasterVolume(${volume.get() / 100f});",
                                null,
                            )
                        }

                        // Returning true cancels navigation to any other host, keeping the view on
                        // the project origin.
                        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean =
                            request.url.host != host
                    }
                }
                // The view is registered under the same id that frame reports in its
                // SurfaceReference.
                AndroidRuntimeViews.put(id, view)
                view.loadUrl("https://$host/index.html")
                WebCoreSession(view, id, width.coerceAtLeast(1), height.coerceAtLeast(1), volume)
            }
    }

    override suspend fun setVolume(percent: Int) {
        // Clamped before use, so 150 becomes 100 and -5 becomes 0; the value is stored first so a
        // later page load also picks it up.
        gain.set(percent.coerceIn(0, 100))
        js("if(window.WebAudio&&WebAudio.setMasterVolume)WebAudio.setMasterVolume(${gain.get() / 100f});")
    }

    /**
     * The result is WebView's JSON rendering of the script value, such as "null", "true" or a
     * quoted string. The callback resumes only an active continuation, so a result that arrives
     * after a timeout or cancellation is dropped.
     */
    private suspend fun js(script: String): String = withContext(Dispatchers.Main.immediate) {
        check(!closed)
        suspendCancellableCoroutine { continuation ->
            web.evaluateJavascript(script) { value -> if (continuation.isActive) continuation.resume(value) }
        }
    }

    override suspend fun frame(): VideoFrame {
        // The lambda returns null whenever the frame count or rate cannot be read.
        val clock = speed.sample(!paused, System::nanoTime) {
            // A page that does not answer within 250 ms counts as unreadable for this sample.
            val raw = withTimeoutOrNull(250) {
                js("""(function(){
                var g=window.Graphics,u=window.Utils,s=window.SceneManager;
                if(!g||!u||(u.RPGMAKER_NAME!=='MV'&&u.RPGMAKER_NAME!=='MZ'))return null;
                var f=g.frameCount;
                var r=g.frameRate!==undefined?g.frameRate:(s&&s._deltaTime!==undefined?1/s._deltaTime:60);
                if(!Number.isSafeInteger(f)||f<0||typeof r!=='number'||!Number.isFinite(r)||r<=0)return null;
                return [f,r];
            })()""")
            } ?: return@sample null
            // A JS null arrives as "null", which is not a JSON array and ends up here as null.
            val array = runCatching { JSONArray(raw) }.getOrNull() ?: return@sample null
            if (array.length() != 2) return@sample null
            val totalFrames = array.optDouble(0, Double.NaN)
            val rate = array.optDouble(1, Double.NaN)
            // 9007199254740991 is JavaScript's largest safe integer, so this repeats the page-side
            // Number.isSafeInteger check on the Kotlin side.
            if (!totalFrames.isFinite() || totalFrames < 0 || totalFrames > 9_007_199_254_740_991.0 ||
                totalFrames % 1.0 != 0.0
            ) return@sample null
            WebGameSpeedMeter.Clock(totalFrames.toLong(), rate)
        }
        // No pixels are attached; the frame carries only the surface id and the measured speed.
        return VideoFrame(
            width,
            height,
            surface = SurfaceReference(id),
            emulationSpeedPercent = clock,
        )
    }

    /**
     * The flag is set before any script runs so that new presses are rejected at once. The order
     * is: clear input, stop the scene, suspend audio, then pause the WebView itself.
     */
    override suspend fun pause() {
        paused = true
        speed.setPaused(true)
        js(
            "if(window.Input&&Input.clear)Input.clear();" +
                "if(window.SceneManager&&SceneManager.stop)SceneManager.stop();" +
                "if(window.WebAudio&&WebAudio._context)WebAudio._context.suspend();"
        )
        withContext(Dispatchers.Main.immediate) { web.onPause() }
    }

    /**
     * The WebView is resumed before the scripts so that they run on a live page.
     */
    override suspend fun resume() {
        speed.setPaused(false)
        paused = false
        withContext(Dispatchers.Main.immediate) { web.onResume() }
        js("if(window.SceneManager&&SceneManager.resume)SceneManager.resume();if(window.WebAudio&&WebAudio._context)WebAudio._context.resume();")
    }
    override suspend fun key(keyCode: Int, pressed: Boolean) {
        // Releases still go through while paused, so a key held at pause time can be let go.
        if (pressed && paused) return
        // Codes outside this table are ignored; 20 and 27 both map to ok, and 22 and 26 both map
        // to shift.
        val name = when (keyCode) {
            16 -> "up"
            17 -> "down"
            18 -> "left"
            19 -> "right"
            20, 27 -> "ok"
            21 -> "escape"
            22, 26 -> "shift"
            23 -> "control"
            24 -> "pageup"
            25 -> "pagedown"
            else -> return
        }
        // Writes straight into the game's Input state map under the quoted name.
        js("if(window.Input){Input._currentState[${JSONObject.quote(name)}]=$pressed;}")
    }

    override suspend fun textInput(input: GameTextInput) {
        if (paused) return
        // Both values are inserted as JSON-quoted literals, so quotes or newlines in the text
        // cannot end the string. A focused INPUT or TEXTAREA is edited at its selection. A named
        // key sends Enter (13), Backspace (8) or, for any other key, Escape (27). Otherwise each
        // character is sent as key events using its code point.
        js(
            """(function(text,key){
            const element=document.activeElement;
            const editable=element&&(element.tagName==='INPUT'||element.tagName==='TEXTAREA');
            if(editable){
                const start=element.selectionStart??element.value.length,end=element.selectionEnd??start;
                if(key==='BACKSPACE'){const before=Array.from(element.value.slice(0,start));before.pop();element.value=before.join('')+element.value.slice(end);element.setSelectionRange(before.join('').length,before.join('').length);}
                else if(text){element.setRangeText(text,start,end,'end');}
                element.dispatchEvent(new Event('input',{bubbles:true}));
            }
            function send(k,n){for(const type of ['keydown','keypress','keyup'])document.dispatchEvent(new KeyboardEvent(type,{key:k,keyCode:n,which:n,bubbles:true}));}
            if(key)send(key==='RETURN'?'Enter':key==='BACKSPACE'?'Backspace':'Escape',key==='RETURN'?13:key==='BACKSPACE'?8:27);
            else if(!editable)for(const character of text)send(character,character.codePointAt(0));
        })(${JSONObject.quote(input.text)},${JSONObject.quote(input.key)});"""
        )
    }

    override suspend fun captureSave(): CapturedSave = withContext(Dispatchers.Main.immediate) {
        // The save is taken first and its errors propagate; only the screenshot part below falls
        // back to null.
        val save = save()
        val frame = try {
            val uri = JSONTokener(
                js(
                    "(function(){return window.Graphics&&Graphics._canvas?Graphics._canvas.toDataURL('image/png'):null;})()"
                )
            ).nextValue() as? String
            // Only PNG data URLs are accepted, and the prefix up to the comma is stripped.
            val encoded = uri?.takeIf { it.startsWith("data:image/png;base64,") }?.substringAfter(',')
            encoded?.let {
                // Base64 text longer than 12 MiB throws here and is caught below, leaving the
                // frame null.
                check(it.length <= 12 * 1024 * 1024)
                val decoded = Base64.decode(it, Base64.DEFAULT)
                BitmapFactory.decodeByteArray(decoded, 0, decoded.size)?.let { source ->
                    try {
                        val pixels = IntArray(source.width * source.height)
                        source.getPixels(pixels, 0, source.width, 0, 0, source.width, source.height)
                        VideoFrame(source.width, source.height, argb = pixels)
                    } finally {
                        // The bitmap is recycled once its pixels have been copied out, even if the
                        // copy fails.
                        source.recycle()
                    }
                }
            }
        } catch (failure: Exception) {
            // Cancellation is rethrown so that it is not swallowed like other failures.
            if (failure is CancellationException) throw failure
            null
        }
        CapturedSave(save, frame)
    }
    override suspend fun save(): ByteArray {
        // The script throws if the game globals are missing. It calls onBeforeSave before
        // serializing, and JSONTokener turns the JSON-quoted result back into a plain string.
        val value = JSONTokener(js("""(function(){if(!window.DataManager||!window.JsonEx||!window.${'$'}gameSystem)throw Error('El juego todavía no está listo');${'$'}gameSystem.onBeforeSave();return JsonEx.stringify(DataManager.makeSaveContents());})()""")).nextValue()
        return (value as? String)?.takeIf { it.isNotEmpty() }?.toByteArray() ?: error("El proyecto no pudo generar un estado")
    }

    override suspend fun restore(bytes: ByteArray) {
        speed.reset()
        // The bytes are read as UTF-8 and quoted into a JavaScript string literal for
        // JsonEx.parse.
        val literal = JSONObject.quote(bytes.toString(Charsets.UTF_8))
        val result = js(
            "(function(){DataManager.createGameObjects();DataManager.extractSaveContents(JsonEx.parse($literal));" +
                "\$gameSystem.onAfterLoad();SceneManager.goto(Scene_Map);return true;})()"
        )
        // Any result other than the literal true, for example null from a failed script, fails
        // this check.
        check(result == "true") { "No se pudo restaurar el estado MV/MZ" }
    }

    /**
     * Safe to call more than once. It unregisters the view, blanks the page, detaches the view
     * from its parent and then destroys it.
     */
    override suspend fun close() = withContext(Dispatchers.Main.immediate) {
        if (!closed) {
            closed = true
            AndroidRuntimeViews.remove(id)
            web.stopLoading(); web.loadUrl("about:blank"); (web.parent as? ViewGroup)?.removeView(web); web.removeAllViews(); web.destroy()
        }
    }
}
