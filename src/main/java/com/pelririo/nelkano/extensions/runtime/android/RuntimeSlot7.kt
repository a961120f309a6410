/*
 * Subclasses RuntimeService with an empty body and no overrides.
 */
package com.pelririo.nelkano.extensions.runtime.android

class RuntimeSlot7 : RuntimeService()
