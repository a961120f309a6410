/*
 * Orders transfer entries by path alone, so entries with equal paths compare as equal.
 */
package com.pelririo.nelkano.application

import kotlin.comparisons.compareValues

private class VerifyFilesEntryComparator : Comparator<FileGameTransferStore.Entry> {
    override fun compare(entry: FileGameTransferStore.Entry, other: FileGameTransferStore.Entry): Int = compareValues(entry.path, other.path)
}
