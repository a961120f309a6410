package com.pelririo.nelkano.application

/** Access state of the Community backend. */
enum class CommunityAccess { SIGN_IN, AUTHORIZE, CONNECTED }
