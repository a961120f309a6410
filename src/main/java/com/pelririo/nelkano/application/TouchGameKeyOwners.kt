/*
 * Tracks the key codes held by each touch context, so the same key can be held by several contexts
 * and stay down until every one lets go.
 */
package com.pelririo.nelkano.application

class TouchGameKeyOwners {
    /**
     * Per context, maps each original code to the code actually emitted; contexts with nothing
     * held are dropped.
     */
    private val held = linkedMapOf<TouchControlContext, LinkedHashMap<Int, Int>>()

    val keys: Set<Int>
        get() = held.values.flatMap { it.values }.toSet()

    fun update(
        context: TouchControlContext,
        code: Int,
        pressed: Boolean,
    ) {
        update(context, code, code, pressed)
    }

    fun update(
        context: TouchControlContext,
        originalCode: Int,
        code: Int,
        pressed: Boolean,
    ): Set<Int> {
        val heldByContext = held.getOrPut(context) { linkedMapOf() }
        val previous = if (pressed) heldByContext.put(originalCode, code) else heldByContext.remove(originalCode)
        if (heldByContext.isEmpty()) {
            held.remove(context)
        }
        // Returns the emitted codes whose state may have changed, for example pressing original 5
        // as 7 after it was held as 6 gives {6, 7}, and releasing it then gives {7}.
        return setOfNotNull(previous, if (pressed) code else null)
    }

    fun remove(context: TouchControlContext): Set<Int> =
        held.remove(context)?.values?.toSet().orEmpty()

    fun clear() {
        held.clear()
    }
}
