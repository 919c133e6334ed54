package com.dratetia.smileprintauto

import android.bluetooth.BluetoothDevice
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Base64
import android.util.Log
import androidx.compose.runtime.MutableState
import com.dratetia.smileprintauto.ai.AISettings

// Helpers for saving and loading the admin test image, and the state getters and setters
// used by the image print screen.

// 관리자 테스트 이미지 불러오기/저장 함수
private fun loadSavedTestImage(sharedPrefs: SharedPreferences): Bitmap? {
    // Every failure ends in null and is only logged, so a corrupt or missing image looks the same
    // to callers as no image.
    return try {
        // This key must stay the same as the one saveTestImage writes. A null default means "never
        // saved" and returns without decoding.
        val savedImageBase64 = sharedPrefs.getString("admin_test_image", null)
        if (savedImageBase64 != null) {
            // Text that is not valid Base64 throws IllegalArgumentException, and the catch below
            // turns that into null.
            val imageBytes = Base64.decode(savedImageBase64, Base64.DEFAULT)
            // BitmapFactory returns null rather than throwing when the bytes are not a decodable
            // image, so a null result can come from here too.
            BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.size)
        } else {
            null
        }
    } catch (e: Exception) {
        Log.e("AdminActivity", "Failed to load saved test image", e)
        null
    }
}

/**
 * Stores the bitmap as Base64 text because SharedPreferences holds only primitives and strings.
 * Errors are logged and swallowed, so the caller gets no signal that the save failed.
 */
fun saveTestImage(sharedPrefs: SharedPreferences, bitmap: Bitmap) {
    try {
        val byteArrayOutputStream = java.io.ByteArrayOutputStream()
        // JPEG at quality 80 is lossy and has no alpha channel, so a reload gives back a slightly
        // degraded, opaque image, not the original pixels.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, byteArrayOutputStream)
        val imageBytes = byteArrayOutputStream.toByteArray()
        // Base64 grows the data by about a third, and DEFAULT also inserts line breaks. For
        // example, a 30,000-byte JPEG becomes 40,000 characters plus newlines, all held in the
        // preferences file.
        val imageBase64 = Base64.encodeToString(imageBytes, Base64.DEFAULT)

        // apply() writes to disk asynchronously and returns at once. A read in the same process
        // still sees the new value, but a crash right after may lose it.
        sharedPrefs.edit()
            .putString("admin_test_image", imageBase64)
            .apply()

        // The size logged is the JPEG byte count, not the longer Base64 string that was stored.
        Log.d("AdminActivity", "Test image saved: ${imageBytes.size} bytes")
    } catch (e: Exception) {
        Log.e("AdminActivity", "Failed to save test image", e)
    }
}

// 화면 상태 위임 접근 함수들
private fun getSelectedImageUri(selectedImageUri: MutableState<Uri?>): Uri? = selectedImageUri.value
/**
 * Each pair only reads or writes the state it is given. Assigning value makes Compose recompose
 * whatever reads that state, and the setters do not compare old and new values themselves.
 */
fun setSelectedImageUri(selectedImageUri: MutableState<Uri?>, value: Uri?) { selectedImageUri.value = value }

fun getSelectedImageBitmap(selectedImageBitmap: MutableState<Bitmap?>): Bitmap? = selectedImageBitmap.value
fun setSelectedImageBitmap(selectedImageBitmap: MutableState<Bitmap?>, value: Bitmap?) { selectedImageBitmap.value = value }

fun getGeneratedImageBitmap(generatedImageBitmap: MutableState<Bitmap?>): Bitmap? = generatedImageBitmap.value
fun setGeneratedImageBitmap(generatedImageBitmap: MutableState<Bitmap?>, value: Bitmap?) { generatedImageBitmap.value = value }

private fun getIsLoading(isLoading: MutableState<Boolean>): Boolean = isLoading.value
fun setIsLoading(isLoading: MutableState<Boolean>, value: Boolean) { isLoading.value = value }

fun getIsSDTesting(isSDTesting: MutableState<Boolean>): Boolean = isSDTesting.value
fun setIsSDTesting(isSDTesting: MutableState<Boolean>, value: Boolean) { isSDTesting.value = value }

private fun getShowPrinterDialog(showPrinterDialog: MutableState<Boolean>): Boolean = showPrinterDialog.value
fun setShowPrinterDialog(showPrinterDialog: MutableState<Boolean>, value: Boolean) { showPrinterDialog.value = value }

fun getConnectedPrinter(connectedPrinter: MutableState<BluetoothDevice?>): BluetoothDevice? = connectedPrinter.value
fun setConnectedPrinter(connectedPrinter: MutableState<BluetoothDevice?>, value: BluetoothDevice?) { connectedPrinter.value = value }

fun getIsPrinting(isPrinting: MutableState<Boolean>): Boolean = isPrinting.value
fun setIsPrinting(isPrinting: MutableState<Boolean>, value: Boolean) { isPrinting.value = value }

fun getConnectionStatus(connectionStatus: MutableState<String>): String = connectionStatus.value
fun setConnectionStatus(connectionStatus: MutableState<String>, value: String) { connectionStatus.value = value }

private fun getAdminPassword(adminPassword: MutableState<String>): String = adminPassword.value
fun setAdminPassword(adminPassword: MutableState<String>, value: String) { adminPassword.value = value }

fun getNewPassword(newPassword: MutableState<String>): String = newPassword.value
fun setNewPassword(newPassword: MutableState<String>, value: String) { newPassword.value = value }

fun getConfirmPassword(confirmPassword: MutableState<String>): String = confirmPassword.value
fun setConfirmPassword(confirmPassword: MutableState<String>, value: String) { confirmPassword.value = value }

private fun getShowPasswordChangeDialog(showPasswordChangeDialog: MutableState<Boolean>): Boolean = showPasswordChangeDialog.value
fun setShowPasswordChangeDialog(showPasswordChangeDialog: MutableState<Boolean>, value: Boolean) { showPasswordChangeDialog.value = value }

fun getShowFrontCamera(showFrontCamera: MutableState<Boolean>): Boolean = showFrontCamera.value
fun setShowFrontCamera(showFrontCamera: MutableState<Boolean>, value: Boolean) { showFrontCamera.value = value }

fun getShowRearCamera(showRearCamera: MutableState<Boolean>): Boolean = showRearCamera.value
fun setShowRearCamera(showRearCamera: MutableState<Boolean>, value: Boolean) { showRearCamera.value = value }

fun getShowGallery(showGallery: MutableState<Boolean>): Boolean = showGallery.value
fun setShowGallery(showGallery: MutableState<Boolean>, value: Boolean) { showGallery.value = value }

fun getShowSystemCamera(showSystemCamera: MutableState<Boolean>): Boolean = showSystemCamera.value
fun setShowSystemCamera(showSystemCamera: MutableState<Boolean>, value: Boolean) { showSystemCamera.value = value }

fun getShowSystemCameraVideo(showSystemCameraVideo: MutableState<Boolean>): Boolean = showSystemCameraVideo.value
fun setShowSystemCameraVideo(showSystemCameraVideo: MutableState<Boolean>, value: Boolean) { showSystemCameraVideo.value = value }

fun getShowWidthScale(showWidthScale: MutableState<Boolean>): Boolean = showWidthScale.value
fun setShowWidthScale(showWidthScale: MutableState<Boolean>, value: Boolean) { showWidthScale.value = value }

fun getShowPreview(showPreview: MutableState<Boolean>): Boolean = showPreview.value
fun setShowPreview(showPreview: MutableState<Boolean>, value: Boolean) { showPreview.value = value }

fun getShowGallerySave(showGallerySave: MutableState<Boolean>): Boolean = showGallerySave.value
fun setShowGallerySave(showGallerySave: MutableState<Boolean>, value: Boolean) { showGallerySave.value = value }

fun getDefaultFrontCamera(defaultFrontCamera: MutableState<Boolean>): Boolean = defaultFrontCamera.value
fun setDefaultFrontCamera(defaultFrontCamera: MutableState<Boolean>, value: Boolean) { defaultFrontCamera.value = value }

fun getServiceName(serviceName: MutableState<String>): String = serviceName.value
fun setServiceName(serviceName: MutableState<String>, value: String) { serviceName.value = value }

fun getLogoImage(logoImage: MutableState<Bitmap?>): Bitmap? = logoImage.value
fun setLogoImage(logoImage: MutableState<Bitmap?>, value: Bitmap?) { logoImage.value = value }

fun getIsEditingServiceName(isEditingServiceName: MutableState<Boolean>): Boolean = isEditingServiceName.value
fun setIsEditingServiceName(isEditingServiceName: MutableState<Boolean>, value: Boolean) { isEditingServiceName.value = value }

fun getAiSettings(aiSettings: MutableState<AISettings>): AISettings = aiSettings.value
fun setAiSettings(aiSettings: MutableState<AISettings>, value: AISettings) { aiSettings.value = value }

fun getShowAISettings(showAISettings: MutableState<Boolean>): Boolean = showAISettings.value
fun setShowAISettings(showAISettings: MutableState<Boolean>, value: Boolean) { showAISettings.value = value }

private fun getShowAPIKeyDialog(showAPIKeyDialog: MutableState<Boolean>): Boolean = showAPIKeyDialog.value
fun setShowAPIKeyDialog(showAPIKeyDialog: MutableState<Boolean>, value: Boolean) { showAPIKeyDialog.value = value }

fun getApiKeyInput(apiKeyInput: MutableState<String>): String = apiKeyInput.value
fun setApiKeyInput(apiKeyInput: MutableState<String>, value: String) { apiKeyInput.value = value }

fun getApiKeyType(apiKeyType: MutableState<String>): String = apiKeyType.value
fun setApiKeyType(apiKeyType: MutableState<String>, value: String) { apiKeyType.value = value }

fun getPromptsLoaded(promptsLoaded: MutableState<Boolean>): Boolean = promptsLoaded.value
fun setPromptsLoaded(promptsLoaded: MutableState<Boolean>, value: Boolean) { promptsLoaded.value = value }

private fun getShowPromptListDialog(showPromptListDialog: MutableState<Boolean>): Boolean = showPromptListDialog.value
fun setShowPromptListDialog(showPromptListDialog: MutableState<Boolean>, value: Boolean) { showPromptListDialog.value = value }

private fun getShowPromptEditDialog(showPromptEditDialog: MutableState<Boolean>): Boolean = showPromptEditDialog.value
fun setShowPromptEditDialog(showPromptEditDialog: MutableState<Boolean>, value: Boolean) { showPromptEditDialog.value = value }

/**
 * The state is typed Any?, so readers must cast it to the prompt type they expect. A wrong cast
 * fails only at runtime.
 */
fun getSelectedPromptForEdit(selectedPromptForEdit: MutableState<Any?>): Any? = selectedPromptForEdit.value
fun setSelectedPromptForEdit(selectedPromptForEdit: MutableState<Any?>, value: Any?) { selectedPromptForEdit.value = value }

fun getEditingPromptText(editingPromptText: MutableState<String>): String = editingPromptText.value
fun setEditingPromptText(editingPromptText: MutableState<String>, value: String) { editingPromptText.value = value }

fun getEditingSystemPrompt(editingSystemPrompt: MutableState<String>): String = editingSystemPrompt.value
fun setEditingSystemPrompt(editingSystemPrompt: MutableState<String>, value: String) { editingSystemPrompt.value = value }

private fun getShowPromptSelectionDialog(showPromptSelectionDialog: MutableState<Boolean>): Boolean = showPromptSelectionDialog.value
fun setShowPromptSelectionDialog(showPromptSelectionDialog: MutableState<Boolean>, value: Boolean) { showPromptSelectionDialog.value = value }

fun getClaudeTestResult(claudeTestResult: MutableState<String>): String = claudeTestResult.value
fun setClaudeTestResult(claudeTestResult: MutableState<String>, value: String) { claudeTestResult.value = value }
