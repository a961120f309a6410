package com.pelririo.nelkano.domain

/** Memory watch over a set of ranges, checked every [everyFrames] frames. */
data class CoreMemoryWatch(
    val id: String,
    val ranges: List<CoreMemoryRange>,
    val everyFrames: Int = 1,
)
