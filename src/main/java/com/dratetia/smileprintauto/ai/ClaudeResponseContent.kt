/*
 * One content block of a reply: its type tag and its text.
 */
package com.dratetia.smileprintauto.ai

data class ClaudeResponseContent(
    val type: String,
    val text: String
)
