package com.pelririo.nelkano.application

/** Phases of a local import. */
enum class LocalImportPhase { IMPORTING, COMPLETE, FAILED, CANCELLED }
