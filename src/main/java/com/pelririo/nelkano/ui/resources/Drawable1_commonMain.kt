/*
 * Each property describes one drawable as a DrawableResource whose id is "drawable:" plus its
 * name, and which holds exactly one ResourceItem pointing at an XML file under this package's
 * composeResources folder. Each value is built lazily on first read and then cached. The closing
 * function copies all eighteen of them into a caller-supplied map, keyed by bare name. Because it
 * reads every property, that call forces every lazy value to be built. Nothing else here depends
 * on call order, and the properties never depend on one another.
 */
@file:OptIn(org.jetbrains.compose.resources.InternalResourceApi::class)

package com.pelririo.nelkano.ui.resources

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.ResourceItem

/**
 * Uses Kotlin's default lazy mode, which synchronizes the first read, so threads that race on
 * first access still get one shared DrawableResource instance.
 */
public val Res.drawable.ui_report: DrawableResource by 
    lazy {
      // The id carries the "drawable:" prefix that the map keys below drop. Because the single
      // item has an empty qualifier set, this XML file is the only candidate whatever the locale,
      // theme or density.
      DrawableResource(
        id = "drawable:ui_report",
        items = setOf(
          ResourceItem(setOf(), "composeResources/com.pelririo.nelkano.ui.resources/drawable/ui_report.xml", -1, -1),
        )
      )
    }

public val Res.drawable.ui_reset: DrawableResource by 
    lazy {
      DrawableResource(
        id = "drawable:ui_reset",
        items = setOf(
          ResourceItem(setOf(), "composeResources/com.pelririo.nelkano.ui.resources/drawable/ui_reset.xml", -1, -1),
        )
      )
    }

public val Res.drawable.ui_save: DrawableResource by 
    lazy {
      DrawableResource(
        id = "drawable:ui_save",
        items = setOf(
          ResourceItem(setOf(), "composeResources/com.pelririo.nelkano.ui.resources/drawable/ui_save.xml", -1, -1),
        )
      )
    }

public val Res.drawable.ui_screens: DrawableResource by 
    lazy {
      // The item path is "composeResources/" plus the package, then "drawable/ui_screens.xml".
      // Res.readBytes("drawable/ui_screens.xml") builds the same string, so both ways reach one
      // file.
      DrawableResource(
        id = "drawable:ui_screens",
        items = setOf(
          ResourceItem(setOf(), "composeResources/com.pelririo.nelkano.ui.resources/drawable/ui_screens.xml", -1, -1),
        )
      )
    }

public val Res.drawable.ui_search: DrawableResource by 
    lazy {
      DrawableResource(
        id = "drawable:ui_search",
        items = setOf(
          ResourceItem(setOf(), "composeResources/com.pelririo.nelkano.ui.resources/drawable/ui_search.xml", -1, -1),
        )
      )
    }

public val Res.drawable.ui_send: DrawableResource by 
    lazy {
      DrawableResource(
        id = "drawable:ui_send",
        items = setOf(
          ResourceItem(setOf(), "composeResources/com.pelririo.nelkano.ui.resources/drawable/ui_send.xml", -1, -1),
        )
      )
    }

public val Res.drawable.ui_settings: DrawableResource by 
    lazy {
      DrawableResource(
        id = "drawable:ui_settings",
        items = setOf(
          ResourceItem(setOf(), "composeResources/com.pelririo.nelkano.ui.resources/drawable/ui_settings.xml", -1, -1),
        )
      )
    }

public val Res.drawable.ui_sortdown: DrawableResource by 
    lazy {
      DrawableResource(
        id = "drawable:ui_sortdown",
        items = setOf(
          ResourceItem(setOf(), "composeResources/com.pelririo.nelkano.ui.resources/drawable/ui_sortdown.xml", -1, -1),
        )
      )
    }

public val Res.drawable.ui_sortup: DrawableResource by 
    lazy {
      DrawableResource(
        id = "drawable:ui_sortup",
        items = setOf(
          ResourceItem(setOf(), "composeResources/com.pelririo.nelkano.ui.resources/drawable/ui_sortup.xml", -1, -1),
        )
      )
    }

public val Res.drawable.ui_star: DrawableResource by 
    lazy {
      // ui_star and ui_star_filled are separate properties with separate files; map keys compare
      // whole strings, so the shared prefix never makes them collide.
      DrawableResource(
        id = "drawable:ui_star",
        items = setOf(
          ResourceItem(setOf(), "composeResources/com.pelririo.nelkano.ui.resources/drawable/ui_star.xml", -1, -1),
        )
      )
    }

public val Res.drawable.ui_star_filled: DrawableResource by 
    lazy {
      DrawableResource(
        id = "drawable:ui_star_filled",
        items = setOf(
          ResourceItem(setOf(), "composeResources/com.pelririo.nelkano.ui.resources/drawable/ui_star_filled.xml", -1, -1),
        )
      )
    }

public val Res.drawable.ui_streaming: DrawableResource by 
    lazy {
      DrawableResource(
        id = "drawable:ui_streaming",
        items = setOf(
          ResourceItem(setOf(), "composeResources/com.pelririo.nelkano.ui.resources/drawable/ui_streaming.xml", -1, -1),
        )
      )
    }

public val Res.drawable.ui_theme: DrawableResource by 
    lazy {
      DrawableResource(
        id = "drawable:ui_theme",
        items = setOf(
          ResourceItem(setOf(), "composeResources/com.pelririo.nelkano.ui.resources/drawable/ui_theme.xml", -1, -1),
        )
      )
    }

public val Res.drawable.ui_up: DrawableResource by 
    lazy {
      DrawableResource(
        id = "drawable:ui_up",
        items = setOf(
          ResourceItem(setOf(), "composeResources/com.pelririo.nelkano.ui.resources/drawable/ui_up.xml", -1, -1),
        )
      )
    }

/**
 * These entries are not in alphabetical order, which is harmless because each property is
 * independent and the collector lists them by name.
 */
public val Res.drawable.ui_arrow_back: DrawableResource by 
    lazy {
      DrawableResource(
        id = "drawable:ui_arrow_back",
        items = setOf(
          ResourceItem(setOf(), "composeResources/com.pelririo.nelkano.ui.resources/drawable/ui_arrow_back.xml", -1, -1),
        )
      )
    }

public val Res.drawable.ui_extension: DrawableResource by 
    lazy {
      DrawableResource(
        id = "drawable:ui_extension",
        items = setOf(
          ResourceItem(setOf(), "composeResources/com.pelririo.nelkano.ui.resources/drawable/ui_extension.xml", -1, -1),
        )
      )
    }

public val Res.drawable.ui_folder: DrawableResource by 
    lazy {
      DrawableResource(
        id = "drawable:ui_folder",
        items = setOf(
          ResourceItem(setOf(), "composeResources/com.pelririo.nelkano.ui.resources/drawable/ui_folder.xml", -1, -1),
        )
      )
    }

public val Res.drawable.ui_update: DrawableResource by 
    lazy {
      DrawableResource(
        id = "drawable:ui_update",
        items = setOf(
          ResourceItem(setOf(), "composeResources/com.pelririo.nelkano.ui.resources/drawable/ui_update.xml", -1, -1),
        )
      )
    }

/**
 * The map is owned and passed in by the caller; this function only adds to it and returns nothing.
 */
@InternalResourceApi
internal fun _collectCommonMainDrawable1Resources(map: MutableMap<String, DrawableResource>) {
  // MutableMap.put replaces any value already stored under the same key, so an earlier "ui_report"
  // entry is overwritten; the displaced value that put returns is ignored.
  map.put("ui_report", Res.drawable.ui_report)
  map.put("ui_reset", Res.drawable.ui_reset)
  map.put("ui_save", Res.drawable.ui_save)
  map.put("ui_screens", Res.drawable.ui_screens)
  map.put("ui_search", Res.drawable.ui_search)
  map.put("ui_send", Res.drawable.ui_send)
  map.put("ui_settings", Res.drawable.ui_settings)
  map.put("ui_sortdown", Res.drawable.ui_sortdown)
  map.put("ui_sortup", Res.drawable.ui_sortup)
  map.put("ui_star", Res.drawable.ui_star)
  map.put("ui_star_filled", Res.drawable.ui_star_filled)
  map.put("ui_streaming", Res.drawable.ui_streaming)
  map.put("ui_theme", Res.drawable.ui_theme)
  map.put("ui_up", Res.drawable.ui_up)
  map.put("ui_arrow_back", Res.drawable.ui_arrow_back)
  map.put("ui_extension", Res.drawable.ui_extension)
  map.put("ui_folder", Res.drawable.ui_folder)
  // After this final put, all eighteen lazy properties have been initialized and the map holds
  // eighteen more keys, or fewer new ones if some names were already present.
  map.put("ui_update", Res.drawable.ui_update)
}
