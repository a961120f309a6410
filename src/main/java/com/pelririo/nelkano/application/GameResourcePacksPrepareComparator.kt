/*
 * Orders JSON objects by their "packId" string; getString throws when that key is missing.
 */
package com.pelririo.nelkano.application

import kotlin.comparisons.compareValues
import org.json.JSONObject

internal class GameResourcePacksPrepareComparator : Comparator<JSONObject> { override fun compare(left: JSONObject, right: JSONObject): Int = compareValues(left.getString("packId"), right.getString("packId")) }
