/*
 * Names a reported item by kind and string id; data class equality compares both.
 */
package com.pelririo.nelkano.application

data class CommunityReportTarget(
    val kind: CommunityReportKind,
    val id: String,
)
