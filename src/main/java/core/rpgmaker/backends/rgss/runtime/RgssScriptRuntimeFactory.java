/*
 * Chooses a runtime on each call, passing the bridge's load error to the unavailable runtime when
 * the native library did not load.
 */
package core.rpgmaker.backends.rgss.runtime;

/** Picks the CRuby runtime when its native library loaded, otherwise an unavailable runtime. */
final class RgssScriptRuntimeFactory {
    private RgssScriptRuntimeFactory() { }

    static RgssScriptRuntime create() {
        return RgssCrubyNativeBridge.isAvailable()
                ? new CrubyRgssScriptRuntime()
                : new UnavailableRgssScriptRuntime(RgssCrubyNativeBridge.loadError());
    }
}
