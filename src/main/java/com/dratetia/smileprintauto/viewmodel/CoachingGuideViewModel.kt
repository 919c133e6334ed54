/*
 * Decodes a guide image from a file path into a Bitmap and publishes it, with its video id and
 * frame index, through one observable state, and can then write that bitmap as a JPEG into the
 * shared Pictures/SmilePrint folder. Callers collect state and must load an image first, because
 * saveToGallery does nothing while guideImage is null. Both methods launch in viewModelScope and
 * change state only through update, so a failed load or save sets errorMessage without clearing a
 * previously loaded image.
 */
package com.dratetia.smileprintauto.viewmodel

import android.app.Application
import android.content.ContentValues
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Coaching Guide 화면 ViewModel
 * imagePath에서 가이드 이미지를 로드하고 갤러리 저장을 지원
 */
class CoachingGuideViewModel(application: Application) : AndroidViewModel(application) {
    companion object {
        private const val TAG = "CoachingGuideVM"
    }

    /**
     * The single mutable source of the screen state; state exposes it read-only so only this class
     * changes it.
     */
    private val _state = MutableStateFlow(CoachingGuideState())
    val state: StateFlow<CoachingGuideState> = _state.asStateFlow()

    fun loadGuideImage(imagePath: String, videoId: Long, frameIndex: Int) {
        viewModelScope.launch {
            try {
                // isLoading is raised before decoding, and every exit path below lowers it again,
                // either with the image or with an error message.
                _state.update { it.copy(isLoading = true) }

                // Decoding runs on the IO dispatcher; decodeFile returns null instead of throwing
                // when the file is missing or not decodable, so that case is handled separately.
                val bitmap = withContext(Dispatchers.IO) { BitmapFactory.decodeFile(imagePath) }
                if (bitmap == null) {
                    _state.update {
                        it.copy(
                            isLoading = false,
                            errorMessage = "이미지 로드 실패: $imagePath"
                        )
                    }
                    // On this early exit the earlier guideImage, path, videoId and frameIndex are
                    // kept; only isLoading and errorMessage change.
                    return@launch
                }

                // isSaved survives only a reload of the same path: after saving A, loading A keeps
                // it true, while loading B turns it false.
                _state.update {
                    it.copy(
                        guideImage = bitmap,
                        imagePath = imagePath,
                        videoId = videoId,
                        frameIndex = frameIndex,
                        isLoading = false,
                        isSaved = it.isSaved && it.imagePath == imagePath,
                        errorMessage = null
                    )
                }
                Log.d(TAG, "Guide image loaded: $imagePath")

            } catch (e: Exception) {
                // Exceptions raised while decoding end up here and are reported with the
                // exception's message.
                Log.e(TAG, "Failed to load guide image", e)
                _state.update {
                    it.copy(
                        isLoading = false,
                        errorMessage = "이미지 로드 실패: ${e.message}"
                    )
                }
            }
        }
    }

    fun saveToGallery() {
        // The bitmap is read once, before launching, so a load that finishes during the save does
        // not change which image is written.
        val bitmap = _state.value.guideImage ?: return

        viewModelScope.launch {
            try {
                val context = getApplication<Application>()

                // From Android 10 (Q) the image is created through MediaStore with a relative
                // path; older versions write the file directly into public Pictures and then
                // register its absolute path.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    val contentValues = ContentValues().apply {
                        put(
                            MediaStore.Images.Media.DISPLAY_NAME,
                            "coaching_guide_${System.currentTimeMillis()}.jpg"
                        )
                        put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
                        put(
                            MediaStore.Images.Media.RELATIVE_PATH,
                            Environment.DIRECTORY_PICTURES + "/SmilePrint"
                        )
                    }

                    val uri = context.contentResolver.insert(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues
                    )
                    // insert can return null, in which case no bytes are written.
                    uri?.let {
                        // check turns a false result from compress into an IllegalStateException,
                        // which reaches the catch below; 90 is the JPEG quality on a 0–100 scale.
                        context.contentResolver.openOutputStream(it)?.use { out ->
                            check(bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out)) { "JPEG encoding failed" }
                        }
                        Log.d(TAG, "Saved to gallery: $uri")
                    }
                } else {
                    val picturesDir = Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_PICTURES
                    )
                    val smilePrintDir = File(picturesDir, "SmilePrint")
                    smilePrintDir.mkdirs()

                    val file = File(smilePrintDir, "coaching_guide_${System.currentTimeMillis()}.jpg")
                    FileOutputStream(file).use { out ->
                        check(bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out)) { "JPEG encoding failed" }
                    }

                    // The DATA column points MediaStore at the file already written above, so
                    // gallery apps can index it.
                    val contentValues = ContentValues().apply {
                        put(MediaStore.Images.Media.DATA, file.absolutePath)
                    }
                    context.contentResolver.insert(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues
                    )
                    Log.d(TAG, "Saved to gallery: ${file.absolutePath}")
                }

                // isSaved is set only after the chosen write path finishes without throwing.
                _state.update { it.copy(isSaved = true) }
            } catch (e: Exception) {
                Log.e(TAG, "Failed to save to gallery", e)
                // A failed save leaves the image and isSaved unchanged and only reports the error
                // message.
                _state.update {
                    it.copy(
                        errorMessage = "저장 실패: ${e.message}"
                    )
                }
            }
        }
    }
}
