package com.pelririo.nelkano.community

import com.pelririo.nelkano.application.CommunityAudience
import com.pelririo.nelkano.application.CommunityDraft
import com.pelririo.nelkano.application.CommunityPost
import org.json.JSONObject

internal suspend fun CommunityWebService.publishPost(
    uid: Int,
    token: String,
    draft: CommunityDraft
): CommunityPost {
    // The rules check and the profile lookup run before validation, so they can throw first.
    requireRules(uid, token)
    val profile = ownProfile(uid)
    require(draft.body.isNotBlank() || draft.image != null) {
        "Escribe un texto o adjunta una imagen."
    }
    val game = draft.game?.let { gameMetadata.resolve(it, true) }
    val attributes = JSONObject()
        .put("title", draft.body.trim().lineSequence().firstOrNull().orEmpty().take(120)
            .ifBlank { "Captura" })
        .put("body", text(draft.body))
        .put("field_community_audience", if (draft.audience == CommunityAudience.FRIENDS) {
            "friends"
        } else "all")
    game?.let { attributes.put("field_community_game_key", it.key).put("field_community_game_title", it.title) }
    val relationships = JSONObject()
    // The image is uploaded first and its file id is referenced. If the post request then fails,
    // the uploaded file is left without a post.
    draft.image?.let { image ->
        val uploaded = CommunityTransport.upload(
            "/jsonapi/node/community_post/field_community_image",
            token,
            encodeCommunityImage(image)
        ).getJSONObject("data").getString("id")
        relationships.put("field_community_image", reference("file--file", uploaded).also {
            it.getJSONObject("data").put("meta", JSONObject().put(
                "alt",
                game?.let { value -> "Captura de ${value.title}" } ?: "Imagen de la publicaci\u00f3n"
            ))
        })
    }
    val response = CommunityTransport.json(
        "/jsonapi/node/community_post?include=field_community_image",
        token,
        "POST",
        entity("node--community_post", attributes, relationships)
    )
    return post(
        response.getJSONObject("data"),
        included(response),
        mapOf(uid to profile)
    )
}
