/*
 * Bundles a version, a last-updated string and a prompt list with one GptDefaultSettings.
 */
package com.dratetia.smileprintauto.ai

data class GptPromptConfig(
    val version: String,
    val lastUpdated: String,
    val prompts: List<String>,
    val defaultSettings: GptDefaultSettings
)
