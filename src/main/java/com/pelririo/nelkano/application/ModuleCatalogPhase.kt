/*
 * Catalog phases; progress updates pick DOWNLOADING or VERIFYING from the report.
 */
package com.pelririo.nelkano.application

enum class ModuleCatalogPhase { IDLE, LOADING, DOWNLOADING, VERIFYING, REVIEW_READY }
