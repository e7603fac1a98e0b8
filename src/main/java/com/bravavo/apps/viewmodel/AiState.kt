/*
 * Groups the AI chat view data into one immutable value: model config, conversations, messages of
 * the selected one, usage, and flags for loading, sending and paging.
 */
package com.bravavo.apps.viewmodel

import com.bravavo.apps.data.api.AiUsage
import com.bravavo.apps.data.model.AiConfig
import com.bravavo.apps.data.model.AiConversation
import com.bravavo.apps.data.model.AiMessage

/**
 * By default no conversation is selected, loading and thinking are true, and paging starts at page
 * 0 with no more pages.
 */
data class AiState(val config: AiConfig = AiConfig(), val conversations: List<AiConversation> = emptyList(),
    val selected: Long? = null, val messages: List<AiMessage> = emptyList(), val busy: Boolean = false,
    val queued: Boolean = false, val usage: AiUsage? = null,
    val loading: Boolean = true, val thinking: Boolean = true, val error: String? = null,
    val page: Int = 0, val hasMore: Boolean = false)
