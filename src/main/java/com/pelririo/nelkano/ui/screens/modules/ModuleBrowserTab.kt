/*
 * Names the two tabs of the module browser, installed and explore.
 */
package com.pelririo.nelkano.ui.screens.modules

enum class ModuleBrowserTab { INSTALLED, EXPLORE }
