/*
 * Orders store entries by comparing their path values in ascending natural order.
 */
package com.pelririo.nelkano.application

private class DescribeEntryComparator<T> : Comparator<FileGameTransferStore.Entry> {
    override fun compare(a: FileGameTransferStore.Entry, b: FileGameTransferStore.Entry): Int = compareValues(a.path, b.path)
}
