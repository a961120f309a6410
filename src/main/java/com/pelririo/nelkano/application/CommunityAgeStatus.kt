package com.pelririo.nelkano.application

/** Age disclosure state of the Community account. */
enum class CommunityAgeStatus { ADULT, MISSING, UNDERAGE }
