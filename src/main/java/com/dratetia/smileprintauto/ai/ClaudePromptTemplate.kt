/*
 * Describes one reusable prompt: identity, category, on/off switch, priority, and optional tuning
 * and usage data.
 */
package com.dratetia.smileprintauto.ai

/**
 * Only id, name, both category fields and prompt are required; enabled defaults to true, priority
 * to 1, and the rest to null.
 */
data class ClaudePromptTemplate(
    val id: String,
    val name: String,
    val category: String,
    val categoryName: String,
    val enabled: Boolean = true,
    val priority: Int = 1,
    val prompt: ClaudePromptContent,
    val parameters: ClaudeParameters? = null,
    val examples: List<ClaudeExample>? = null,
    val tags: List<String>? = null,
    val usageCount: Int? = null,
    val successRate: Float? = null,
    val minLength: Int? = null,
    val maxLength: Int? = null,
    val temperature: Float? = null
)
