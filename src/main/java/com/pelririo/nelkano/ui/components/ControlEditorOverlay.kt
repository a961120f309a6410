/*
 * Lists two editor overlays: system buttons and control selection.
 */
package com.pelririo.nelkano.ui.components

internal enum class ControlEditorOverlay { SystemButtons, SelectControl }
