/*
 * Allow-lists AI account calls by method and path: GET for status or one question; POST for a new
 * question, or for tool results or a cancel on an existing one.
 */
package com.pelririo.nelkano.application

object AiAccountRequests {
    private const val base = "/api/nelkano/v1/ai"
    /**
     * Accepts only lowercase hex in 8-4-4-4-12 groups, so uppercase ids are refused.
     */
    private val question = Regex(
        "^/api/nelkano/v1/ai/questions/" +
            "[a-f0-9]{8}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{12}$",
    )
    fun allowed(method: String, path: String): Boolean = when (method) {
        "GET" -> path == "$base/status" || question.matches(path)
        "POST" -> path == "$base/questions" ||
            (path.endsWith("/tool-results") && question.matches(path.removeSuffix("/tool-results"))) ||
            (path.endsWith("/cancel") && question.matches(path.removeSuffix("/cancel")))
        else -> false
    }
}
