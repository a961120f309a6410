/*
 * Per-owner storage for group messages: loading for a list of groups, saving, marking one group
 * read and forgetting one group.
 */
package com.pelririo.nelkano.community

import com.pelririo.nelkano.application.CommunityGroupMessage

interface CommunityGroupHistory {
    fun load(owner: Int, groups: List<String>): List<CommunityGroupMessage>
    fun save(owner: Int, messages: List<CommunityGroupMessage>)
    fun markRead(owner: Int, group: String)
    fun forget(owner: Int, group: String)
}
