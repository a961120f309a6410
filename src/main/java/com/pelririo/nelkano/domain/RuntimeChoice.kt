/*
 * Pairs a numeric choice id with the label it shows.
 */
package com.pelririo.nelkano.domain

data class RuntimeChoice(val id: Int, val label: String)
