/*
 * Handles an incoming push by checking the alert and binding ids, requiring a signed-in account
 * and sorting the message by its kind. Chat alerts may be suppressed when the account has silenced
 * chats. Group and invite alerts skip that check. After a notification is shown, the matching push
 * handler runs. The coroutine work runs in runBlocking, so it blocks the calling thread.
 */
package com.pelririo.nelkano.modular

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import java.util.concurrent.CancellationException
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull

class CommunityMessagingService : FirebaseMessagingService() {
    override fun onMessageReceived(message: RemoteMessage) {
        val app = application as NelkanoApplication
        // A missing or invalid alert or binding id drops the message without any other effect.
        val alert = message.data["alert"]?.takeIf(CommunityNotifications::validId) ?: return
        val chatId = message.data["binding"]?.takeIf(CommunityNotifications::validId) ?: return
        val community = app.community()
        val account = community.currentAccountUid() ?: return
        val category = message.data["kind"]
        // Any other kind, including a missing one, takes the chat path.
        val directOrGroup = category == "group" || category == "invite"
        // With silenced chats, a chat alert is shown only if allowed within the timeout; failures count as not allowed.
        if (!directOrGroup && community.hasSilencedChats(account) &&
            runBlocking {
                // After 3,500 ms this yields null, and null != true, so a timeout suppresses the
                // alert.
                withTimeoutOrNull(3_500) {
                    try {
                        community.allowChatAlert(account, alert, category == "direct")
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        false
                    }
                }
            } != true
        ) {
            // A suppressed chat alert still reports the chat push, but shows nothing.
            runBlocking { community.onChatPush(account) }
            return
        }
        // If the notification is not shown, neither push handler runs.
        if (!app.communityNotifications.show(alert, chatId, account, category)) return
        runBlocking { if (directOrGroup) community.onGroupPush(account) else community.onChatPush(account) }
    }
}
