/*
 * Five report reasons; ordinal values follow this declaration order, so reordering changes them.
 */
package com.pelririo.nelkano.application

enum class CommunityReportReason {
    SPAM,
    HARASSMENT,
    IMPERSONATION,
    INAPPROPRIATE,
    OTHER,
}
