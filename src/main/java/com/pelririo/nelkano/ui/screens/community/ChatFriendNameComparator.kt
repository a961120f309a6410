/*
 * Sorts chat friends alphabetically by name, ignoring letter case.
 */
package com.pelririo.nelkano.ui.screens.community

import com.pelririo.nelkano.application.ChatFriend
import java.util.Locale

/** Orders ChatFriends case-insensitively by name. */
internal class ChatFriendNameComparator : Comparator<ChatFriend> {
    /**
     * Locale.ROOT keeps the order the same on every device; "Ann" and "ann" compare equal and
     * return 0.
     */
    override fun compare(a: ChatFriend, b: ChatFriend): Int =
        compareValues(a.name.lowercase(Locale.ROOT), b.name.lowercase(Locale.ROOT))
}
