/*
 * Declares the suspend-based port the application uses to reach a Community backend, with sign-in
 * state, identity and errors exposed as StateFlows next to feeds, posts, reactions, comments,
 * profiles, blocking, reports and rules. Optional capabilities have defaults, so an implementation
 * only has to supply the abstract members. Unsupported actions throw IllegalStateException through
 * error(), while queries answer empty, false, null or the input unchanged.
 */
package com.pelririo.nelkano.application

import com.pelririo.nelkano.domain.VideoScreen
import kotlinx.coroutines.flow.StateFlow

interface Community {
    val identity: StateFlow<Int?>
    val access: StateFlow<CommunityAccess>
    val authorizationError: StateFlow<String?>
    val chat: CommunityChat
    suspend fun authorize()
    suspend fun image(url: String): VideoScreen
    suspend fun avatar(url: String): VideoScreen
    suspend fun feed(query: CommunityQuery, nextPage: String? = null): CommunityFeed
    suspend fun featuredGame(uid: Int): CommunityGame?
    suspend fun setFeaturedGame(game: CommunityGame?)
    /**
     * The default returns the same game unchanged, so backends without labels need no override.
     */
    suspend fun gameLabel(game: CommunityGame): CommunityGame = game
    suspend fun profile(): CommunityProfile
    suspend fun publish(draft: CommunityDraft): CommunityPost
    suspend fun reaction(post: CommunityPost): CommunityReaction
    suspend fun react(post: CommunityPost): CommunityReaction
    suspend fun comments(post: CommunityPost): List<CommunityComment>
    suspend fun comment(post: CommunityPost, body: String)
    suspend fun delete(post: CommunityPost)
    suspend fun requestFriend(profile: CommunityProfile)
    /**
     * Reports ADULT for every account unless overridden.
     */
    suspend fun ageStatus(): CommunityAgeStatus = CommunityAgeStatus.ADULT
    /** Community Rules the backend asks the user to accept; null when unsupported. */
    val pendingRules: StateFlow<CommunityRulesNotice?>? get() = null
    /** Records acceptance of the presented Rules; unavailable by default. */
    suspend fun acceptRules(notice: CommunityRulesNotice): Unit = error("Las normas de Comunidad no están disponibles.")
    fun dismissRules() = Unit
    suspend fun blockedUsers(): List<CommunityBlockedUser> = emptyList()
    suspend fun isUserBlocked(uid: Int): Boolean = false
    /**
     * Throws IllegalStateException unless overridden; the queries above still answer empty and
     * false.
     */
    suspend fun setUserBlocked(uid: Int, blocked: Boolean): Unit = error("El bloqueo no está disponible.")
    /** Whether [reportContent] is available; false by default. */
    val supportsReports: Boolean get() = false
    /**
     * Throws by default, which matches supportsReports being false, so override both together.
     */
    suspend fun reportContent(target: CommunityReportTarget, reason: CommunityReportReason): Unit =
        error("Las denuncias no están disponibles.")
    val groups: CommunityGroups? get() = null
}
