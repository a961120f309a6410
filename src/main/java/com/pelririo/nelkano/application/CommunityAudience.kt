/*
 * Two audience choices for Community content: everyone or friends.
 */
package com.pelririo.nelkano.application

enum class CommunityAudience { EVERYONE, FRIENDS }
