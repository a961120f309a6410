/*
 * Asks the account operations for the streaming token of the given account uid.
 */
package com.pelririo.nelkano.platform.android

private suspend fun fetchStreamingToken(
    operations: AndroidStreamingOperations,
    accountUid: Int,
): String = operations.account.streamingToken(accountUid)
