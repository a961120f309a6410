package com.pelririo.nelkano.extensions

/** Tracks whether the module-owned window is in the foreground. */
class ModuleForegroundState {
    var foreground = true
        private set
    /**
     * The last token passed to resume; a pause with a different token is ignored.
     */
    private var owner: Int? = null

    fun resume(token: Int? = null) {
        if (token != null) owner = token
        foreground = true
    }

    /**
     * Returns false when the token does not match the owner, leaving foreground unchanged.
     */
    fun pause(token: Int? = null): Boolean {
        if (token != null && owner != token) return false
        foreground = false
        return true
    }
}
