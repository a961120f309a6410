package com.pelririo.nelkano.domain

/**
 * Where a game's file or folder lives: an absolute path, or a "saf-rom:" / "internal:" reference.
 */
@JvmInline
value class ResourceRef(val value: String)
