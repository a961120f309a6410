package com.pelririo.nelkano.application

private const val PS1_PLAYER_INVITATION = "PlayStation · Multijugador"
