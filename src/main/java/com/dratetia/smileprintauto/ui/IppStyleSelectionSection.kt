/*
 * Shows a settings card where the user can pick several print styles from a list fetched with the
 * stored API key, and saves that choice. The main composable keeps two id sets: the working
 * selection and the last saved one. The apply button appears only while the two differ. Searching
 * narrows the fetched list, and the checkbox cards and remove buttons edit the working set.
 * Applying writes the set to preferences as a JSON array and restarts the IPP server service if
 * its enabled flag is set. The load and save helpers share the "ipp_enabled_styles" key, so the
 * JSON shape each one expects must stay in step.
 */
package com.dratetia.smileprintauto.ui

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import android.widget.Toast
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Divider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.dratetia.smileprintauto.ipp.IppServerService
import com.dratetia.smileprintauto.ipp.api.IppStyleApiClient
import com.dratetia.smileprintauto.ipp.api.StyleItem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

@Composable
fun IppStyleSelectionSection() {
    val context = LocalContext.current
    val prefs = context.getSharedPreferences("AppSettings", Context.MODE_PRIVATE)
    val apiKey = prefs.getString("ipp_api_key", "") ?: ""

    // The return comes before any state is remembered or any effect is launched, so with no key
    // nothing is drawn and no request is sent.
    if (apiKey.isEmpty()) return

    var allStyles by remember { mutableStateOf<List<StyleItem>>(emptyList()) }
    var searchQuery by remember { mutableStateOf("") }
    // Both sets start from the same stored value. savedIds is the baseline for detecting unsaved
    // edits and moves forward only in the apply button's handler.
    var enabledIds by remember { mutableStateOf(loadEnabledStyleIds(prefs)) }
    var savedIds by remember { mutableStateOf(loadEnabledStyleIds(prefs)) }
    var isLoading by remember { mutableStateOf(false) }

    // Set equality ignores order, so checking a style and then unchecking it makes hasChanges
    // false again and hides the button.
    val hasChanges = enabledIds != savedIds

    // Keyed on apiKey, so the request runs once per key. isLoading is cleared before the result is
    // examined, so the spinner also stops on failure.
    LaunchedEffect(apiKey) {
        isLoading = true
        // Only the request runs on the IO dispatcher. The state writes and the Toast in
        // onSuccess/onFailure run back in the effect's own coroutine context.
        val result = withContext(Dispatchers.IO) { IppStyleApiClient(context).getStyles(apiKey) }
        isLoading = false
        result
            .onSuccess { styles ->
                Log.d("IppStyle", "스타일 조회 성공: ${styles.size}개")
                allStyles = styles
            }
            .onFailure { e ->
                Log.e("IppStyle", "스타일 조회 실패: ${e.message}")
                Toast.makeText(context, "스타일 조회 실패: ${e.message}", Toast.LENGTH_SHORT).show()
            }
    }

    // 검색 결과는 최대 10개까지만 표시
    val filteredStyles = remember(allStyles, searchQuery) {
        // A blank query keeps the whole list. The nullable description and category only count as
        // a match when they are non-null, which is why the == true comparison is used.
        val base = if (searchQuery.isBlank()) allStyles
        else allStyles.filter { style ->
            style.style_name.contains(searchQuery, ignoreCase = true) ||
                style.description?.contains(searchQuery, ignoreCase = true) == true ||
                style.category?.contains(searchQuery, ignoreCase = true) == true
        }
        // The cap applies after filtering, so 25 matches show the first 10. The search label still
        // shows the size of the full list, and selected styles past the cap stay visible in the
        // selected cards above.
        base.take(10)
    }

    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(
            containerColor = MaterialTheme.colorScheme.secondaryContainer
        )
    ) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Text(
                text = "인쇄 스타일 (다중 선택)",
                style = MaterialTheme.typography.titleMedium,
                color = MaterialTheme.colorScheme.onSecondaryContainer
            )

            // ── 선택된 스타일 카드 ──
            SelectedStyleCards(
                enabledIds = enabledIds,
                allStyles = allStyles,
                onRemove = { enabledIds -= it }
            )

            // ── 체크 버튼 (변경이 있을 때만 표시) ──
            if (hasChanges) {
                // The click saves first and then copies enabledIds into savedIds, which hides this
                // button on the next recomposition. Only then does it restart the server.
                Button(
                    onClick = {
                        saveEnabledStyles(prefs, enabledIds, allStyles)
                        savedIds = enabledIds
                        restartIppServerIfRunning(context, prefs)
                    },
                    modifier = Modifier.fillMaxWidth()
                ) {
                    Text("체크 (변경 적용)", style = MaterialTheme.typography.titleMedium)
                }
            }

            Divider(modifier = Modifier.padding(vertical = 4.dp))

            // The spinner takes priority. If the fetch failed and allStyles is still empty,
            // neither branch matches, and only the divider appears below the selected cards.
            when {
                isLoading -> {
                    Box(
                        modifier = Modifier.fillMaxWidth(),
                        contentAlignment = Alignment.Center
                    ) {
                        CircularProgressIndicator(modifier = Modifier.size(24.dp))
                    }
                }
                allStyles.isNotEmpty() -> {
                    OutlinedTextField(
                        value = searchQuery,
                        onValueChange = { searchQuery = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("스타일 검색 (${allStyles.size}개)") },
                        singleLine = true
                    )

                    if (filteredStyles.isNotEmpty()) {
                        LazyColumn(
                            modifier = Modifier.heightIn(max = 300.dp),
                            verticalArrangement = Arrangement.spacedBy(6.dp)
                        ) {
                            // Each toggle builds a new set with + or - and assigns it, which
                            // triggers recomposition and re-evaluates hasChanges.
                            items(filteredStyles) { style ->
                                StyleCheckCard(
                                    style = style,
                                    isChecked = style.style_id in enabledIds,
                                    onToggle = { checked ->
                                        enabledIds = if (checked) enabledIds + style.style_id
                                        else enabledIds - style.style_id
                                    }
                                )
                            }
                        }
                    } else if (searchQuery.isNotBlank()) {
                        // This message shows only for a query with no matches. An empty result
                        // can't happen without a query, because this branch requires allStyles to
                        // be non-empty.
                        Text(
                            text = "\"$searchQuery\" 검색 결과 없음",
                            modifier = Modifier.padding(8.dp),
                            color = MaterialTheme.colorScheme.onSecondaryContainer.copy(alpha = 0.6f),
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                }
            }
        }
    }
}

/**
 * Draws a header card, then one removable card per selected id. The label falls back to the raw id
 * when that id is not in the fetched list, for example before the fetch finishes or after a failed
 * fetch, so stored selections can still be seen and removed.
 */
@Composable
private fun SelectedStyleCards(
    enabledIds: Set<String>,
    allStyles: List<StyleItem>,
    onRemove: (String) -> Unit
) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(8.dp),
        colors = CardDefaults.cardColors(
            containerColor = MaterialTheme.colorScheme.primaryContainer
        )
    ) {
        Text(
            text = "선택된 스타일",
            modifier = Modifier.padding(12.dp),
            style = MaterialTheme.typography.labelMedium
        )
    }

    // Cards follow the set's iteration order. Sets built by toSet and + keep insertion order, so a
    // newly checked style appears last.
    enabledIds.forEach { id ->
        val style = allStyles.find { it.style_id == id }
        val name = style?.style_name ?: id
        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(8.dp),
            colors = CardDefaults.cardColors(
                containerColor = MaterialTheme.colorScheme.tertiaryContainer
            )
        ) {
            Row(
                modifier = Modifier.padding(start = 12.dp, top = 4.dp, end = 4.dp, bottom = 4.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        text = name,
                        color = MaterialTheme.colorScheme.onTertiaryContainer,
                        style = MaterialTheme.typography.bodyMedium
                    )
                    if (style?.category != null) {
                        Text(
                            text = style.category,
                            color = MaterialTheme.colorScheme.onTertiaryContainer.copy(alpha = 0.6f),
                            style = MaterialTheme.typography.labelSmall
                        )
                    }
                }

                IconButton(onClick = { onRemove(id) }, modifier = Modifier.size(32.dp)) {
                    Icon(imageVector = Icons.Default.Close, contentDescription = "제거")
                }
            }
        }
    }
}

/**
 * The card's click handler and the checkbox both call onToggle with the opposite of isChecked, so
 * tapping either one flips the selection. The border and background colors mirror the same flag.
 */
@Composable
private fun StyleCheckCard(style: StyleItem, isChecked: Boolean, onToggle: (Boolean) -> Unit) {
    val borderColor = if (isChecked)
        MaterialTheme.colorScheme.primary
    else
        MaterialTheme.colorScheme.outline.copy(alpha = 0.2f)

    val bgColor = if (isChecked)
        MaterialTheme.colorScheme.primaryContainer
    else
        MaterialTheme.colorScheme.surface

    Card(
        modifier = Modifier
            .fillMaxWidth()
            .border(1.5.dp, borderColor, RoundedCornerShape(8.dp))
            .clickable { onToggle(!isChecked) },
        shape = RoundedCornerShape(8.dp),
        colors = CardDefaults.cardColors(containerColor = bgColor)
    ) {
        Row(
            modifier = Modifier.padding(12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Checkbox(
                checked = isChecked,
                onCheckedChange = onToggle,
                modifier = Modifier.size(24.dp)
            )
            Spacer(modifier = Modifier.width(8.dp))
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = style.style_name,
                    style = MaterialTheme.typography.bodyMedium
                )
                // The description line is skipped when it is null or whitespace, and otherwise cut
                // to a single line.
                if (!style.description.isNullOrBlank()) {
                    Text(
                        text = style.description,
                        color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f),
                        style = MaterialTheme.typography.bodySmall,
                        maxLines = 1
                    )
                }
            }
            if (style.category != null) {
                Surface(
                    modifier = Modifier.padding(start = 8.dp),
                    shape = RoundedCornerShape(4.dp),
                    color = MaterialTheme.colorScheme.tertiaryContainer
                ) {
                    Text(
                        text = style.category,
                        modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp),
                        style = MaterialTheme.typography.labelSmall
                    )
                }
            }
        }
    }
}

// ── SharedPreferences 헬퍼 ──

private fun loadEnabledStyleIds(prefs: SharedPreferences): Set<String> {
    // A missing key and an empty stored string both mean that nothing is selected.
    val json = prefs.getString("ipp_enabled_styles", "") ?: ""
    if (json.isEmpty()) return emptySet()
    // Any parse error, such as text that isn't a JSON array or an entry without "id", discards the
    // whole stored selection. For example, [{"id":"a"},{"name":"b"}] loads as an empty set rather
    // than {"a"}.
    return try {
        val arr = JSONArray(json)
        (0 until arr.length()).map { arr.getJSONObject(it).getString("id") }.toSet()
    } catch (_: Exception) {
        emptySet()
    }
}

/**
 * Each entry stores the id together with a display name, falling back to the id when the style is
 * unknown. Only "id" is read back by loadEnabledStyleIds.
 */
private fun saveEnabledStyles(prefs: SharedPreferences, enabledIds: Set<String>, allStyles: List<StyleItem>) {
    val arr = JSONArray()
    enabledIds.forEach { id ->
        val name = allStyles.find { it.style_id == id }?.style_name ?: id
        arr.put(JSONObject().apply {
            put("id", id)
            put("name", name)
        })
    }
    // The list is written and the single-style keys are removed in one edit. apply() updates the
    // in-memory preferences at once and writes to disk in the background, so readers in the same
    // process see the new list straight away.
    prefs.edit()
        .putString("ipp_enabled_styles", arr.toString())
        .remove("ipp_selected_style_id")
        .remove("ipp_selected_style_name")
        .apply()
}

/**
 * Nothing happens when "ipp_server_enabled" is false or missing. Otherwise the service is stopped
 * and then started again after the new preferences are in place.
 */
private fun restartIppServerIfRunning(context: Context, prefs: SharedPreferences) {
    if (prefs.getBoolean("ipp_server_enabled", false)) {
        IppServerService.stop(context)
        IppServerService.start(context)
    }
}
