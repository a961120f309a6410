/*
 * Carries the reply to a runtime request, linked by requestId, with a kind, a chosen option and
 * optional text.
 */
package com.pelririo.nelkano.domain

data class RuntimeAnswer(val requestId: Long, val kind: String, val choice: Int, val text: String = "")
