/*
 * Profile record that requires only id and name; uid, avatarUrl and avatarColor default to null.
 */
package com.pelririo.nelkano.application

data class CommunityProfile(
    val id: String,
    val name: String,
    val uid: Int? = null,
    val status: String = "",
    val avatarUrl: String? = null,
    val avatarColor: String? = null,
)
