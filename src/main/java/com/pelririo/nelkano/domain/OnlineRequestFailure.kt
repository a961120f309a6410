/*
 * Carries a failed online request's numeric status along with its exception message.
 */
package com.pelririo.nelkano.domain

class OnlineRequestFailure(val status: Int, message: String) :
    IllegalStateException(message)
