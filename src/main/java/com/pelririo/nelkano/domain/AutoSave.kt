/*
 * Holds one top-level integer constant, 6, named as the automatic save slot.
 */
package com.pelririo.nelkano.domain

const val AUTO_SAVE_SLOT = 6
