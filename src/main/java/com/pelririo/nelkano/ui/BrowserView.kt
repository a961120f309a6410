/*
 * Identifies the two browser tabs that each keep their own view mode.
 */
package com.pelririo.nelkano.ui

enum class BrowserView { LIBRARY, GALLERY }
