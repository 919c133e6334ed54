/*
 * Copies the device ID held in Compose state to the system clipboard as plain text, then shows a
 * short toast. The value is read when the callback runs, so the latest ID is copied.
 */
package com.dratetia.smileprintauto

internal class CopyDeviceIdAction(
    private val context: android.content.Context,
    private val deviceId: androidx.compose.runtime.MutableState<String>
) : () -> Unit {
    override operator fun invoke() {
        val clipboard = context.getSystemService(android.content.Context.CLIPBOARD_SERVICE) as android.content.ClipboardManager
        val clip = android.content.ClipData.newPlainText("Device ID", deviceId.value)
        clipboard.setPrimaryClip(clip)
        android.widget.Toast.makeText(context, "기기 ID 복사됨", android.widget.Toast.LENGTH_SHORT).show()
    }
}
