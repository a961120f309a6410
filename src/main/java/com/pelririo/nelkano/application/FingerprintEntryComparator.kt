/*
 * Compares two store entries by their path alone, sorting ascending by natural order.
 */
package com.pelririo.nelkano.application

private class FingerprintEntryComparator<T> : Comparator<FileGameTransferStore.Entry> {
    override fun compare(a: FileGameTransferStore.Entry, b: FileGameTransferStore.Entry): Int = compareValues(a.path, b.path)
}
