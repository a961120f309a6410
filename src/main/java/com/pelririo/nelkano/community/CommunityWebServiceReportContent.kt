package com.pelririo.nelkano.community

import com.pelririo.nelkano.application.CommunityReportReason
import com.pelririo.nelkano.application.CommunityReportTarget

import org.json.JSONObject

/**
 * The reason enum name is lowercased for the request, so a value like SPAM is sent as "spam".
 */
internal fun CommunityWebService.reportContent(
    target: CommunityReportTarget,
    reason: CommunityReportReason,
    userId: Int,
    token: String
): JSONObject = CommunityTransport.json(
    safetyPath,
    token,
    "POST",
    safety("report", target.kind, target.id)
        .put("reason", reason.name.lowercase())
)
