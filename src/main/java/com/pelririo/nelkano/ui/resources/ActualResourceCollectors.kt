/*
 * Exposes read-only maps from resource name to resource for each Compose resource kind, backed by
 * private, lazily created mutable maps. Only the drawable map is filled, by two collector
 * functions on first access; the string, string-array, plural and font maps are created empty.
 */
@file:OptIn(org.jetbrains.compose.resources.InternalResourceApi::class)

package com.pelririo.nelkano.ui.resources

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.FontResource
import org.jetbrains.compose.resources.PluralStringResource
import org.jetbrains.compose.resources.StringArrayResource
import org.jetbrains.compose.resources.StringResource

/**
 * Built on the first read of allDrawableResources and reused afterwards, since lazy caches the
 * filled map.
 */
private val drawableResources by lazy {
    mutableMapOf<String, DrawableResource>().apply {
        _collectCommonMainDrawable0Resources(this)
        _collectCommonMainDrawable1Resources(this)
    }
}

private val stringResources by lazy { mutableMapOf<String, StringResource>() }

private val stringArrayResources by lazy { mutableMapOf<String, StringArrayResource>() }

private val pluralStringResources by lazy { mutableMapOf<String, PluralStringResource>() }

private val fontResources by lazy { mutableMapOf<String, FontResource>() }

/**
 * Typed as Map, so callers get a read-only view of the mutable backing map.
 */
public val Res.allDrawableResources: Map<String, DrawableResource>
    get() = drawableResources

public val Res.allStringResources: Map<String, StringResource>
    get() = stringResources

public val Res.allStringArrayResources: Map<String, StringArrayResource>
    get() = stringArrayResources

public val Res.allPluralStringResources: Map<String, PluralStringResource>
    get() = pluralStringResources

public val Res.allFontResources: Map<String, FontResource>
    get() = fontResources
