/*
 * Orders key-value pairs by their string key alone and ignores the value.
 */
package com.pelririo.nelkano.application

import kotlin.comparisons.compareValues

internal class GameResourcePacksFingerprintComparator : Comparator<Pair<String, Any?>> { override fun compare(left: Pair<String, Any?>, right: Pair<String, Any?>): Int = compareValues(left.first, right.first) }
