/*
 * Callable action that lists the available categories in one long toast, or a fallback message
 * when there are none.
 */
package com.dratetia.smileprintauto

import android.content.Context
import android.widget.Toast
import com.dratetia.smileprintauto.ai.AIManager

/**
 * 사용 가능한 카테고리 표시 액션
 */
class ShowCategoriesAction(
    private val aiManager: AIManager,
    private val context: Context
) : () -> Unit {

    override fun invoke() {
        val categories = aiManager.getAvailableCategories()
        val message = if (categories.isNotEmpty()) {
            // Each pair prints as its second element followed by its first in parentheses. For
            // example, ("a", "A") becomes "A (a)", one per line.
            categories.joinToString("\n") { "${it.second} (${it.first})" }
        } else {
            "사용 가능한 카테고리가 없습니다"
        }
        Toast.makeText(context, "카테고리:\n$message", Toast.LENGTH_LONG).show()
    }
}
