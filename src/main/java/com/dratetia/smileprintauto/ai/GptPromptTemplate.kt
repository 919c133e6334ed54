/*
 * Describes one prompt template with its category, enabled flag, priority and generation settings.
 */
package com.dratetia.smileprintauto.ai

/**
 * Every parameter has a default, so a no-argument call gives an enabled, priority-1 dall-e-3
 * template at 1024x1024, standard quality, no style and n of 1.
 */
data class GptPromptTemplate(
    val id: String = "",
    val name: String = "",
    val category: String = "",
    val categoryName: String = "",
    val enabled: Boolean = true,
    val priority: Int = 1,
    val promptTemplate: String = "",
    val model: String = "dall-e-3",
    val size: String = "1024x1024",
    val quality: String = "standard",
    val style: String? = null,
    val n: Int = 1
)
