/*
 * Pairs a native snapshot string with its session, pause flag and frame; preparation defaults to
 * absent and unreleased.
 */
package com.pelririo.nelkano.application

import com.pelririo.nelkano.domain.SessionReference

data class N3dsQaPausedSnapshot(val nativeSnapshot: String, val session: SessionReference, val paused: Boolean, val frameNumber: Long, val preparation: N3dsQaPreparationSnapshot? = null, val preparationReleased: Boolean = false)
