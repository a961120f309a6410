/*
 * Three report kinds; CommunityReportTarget pairs one of them with an id.
 */
package com.pelririo.nelkano.application

enum class CommunityReportKind {
    POST,
    COMMENT,
    USER,
}
