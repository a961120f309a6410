package com.pelririo.nelkano.ui.screens.player

/**
 * Orders pairs by the position of their first component in [actionOrder]; keys missing from
 * [actionOrder] sort last.
 */
class PlayerActionOrderComparator<T>(private val actionOrder: List<String>) : Comparator<Pair<String, T>> {
    override fun compare(a: Pair<String, T>, b: Pair<String, T>): Int {
        val (ta) = a
        val (tb) = b
        
        // An unknown key maps to actionOrder.size, so with three listed actions it gets 3 and
        // sorts after index 2.
        val ia = actionOrder.indexOf(ta).takeIf { it >= 0 } ?: actionOrder.size
        val ib = actionOrder.indexOf(tb).takeIf { it >= 0 } ?: actionOrder.size
        // Two unknown keys compare equal, so a stable sort keeps their input order.
        return compareValues(ia, ib)
    }
}
