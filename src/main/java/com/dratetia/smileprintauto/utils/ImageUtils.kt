/*
 * Reads the capture time from an image's EXIF metadata and saves a bitmap as a JPEG in the shared
 * Pictures collection. The two functions share no state. Each catches exceptions, logs them and
 * returns null or false instead of throwing.
 */
package com.dratetia.smileprintauto.utils

import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.media.ExifInterface
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import android.util.Log
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

fun getImageDateTimeFromExif(context: Context, imageUri: Uri?): Date? {
    if (imageUri == null) return null
    
    return try {
        // If the resolver gives no stream, the safe call makes the whole result null. `use` closes
        // the stream on every path.
        context.contentResolver.openInputStream(imageUri)?.use { inputStream ->
            val exif = ExifInterface(inputStream)
            
            // 촬영일시 정보 가져오기 (우선순위: DateTimeOriginal -> DateTime -> DateTimeDigitized)
            val dateTimeString = exif.getAttribute(ExifInterface.TAG_DATETIME_ORIGINAL)
                ?: exif.getAttribute(ExifInterface.TAG_DATETIME)
                ?: exif.getAttribute(ExifInterface.TAG_DATETIME_DIGITIZED)
            
            if (dateTimeString != null) {
                // EXIF 날짜 형식: "yyyy:MM:dd HH:mm:ss"
                val sdf = SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.getDefault())
                // The format sets no time zone, so the EXIF text is read as local time in the
                // default zone. A string that does not match the pattern makes `parse` throw; that
                // case is caught here, so only this image's date becomes null.
                try {
                    val date = sdf.parse(dateTimeString)
                    Log.d("ImageUtils", "EXIF 촬영일시 추출 성공: $dateTimeString -> $date")
                    date
                } catch (e: Exception) {
                    Log.e("ImageUtils", "EXIF 날짜 파싱 실패: $dateTimeString", e)
                    null
                }
            } else {
                Log.d("ImageUtils", "EXIF에 촬영일시 정보 없음")
                null
            }
        }
    } catch (e: Exception) {
        Log.e("ImageUtils", "EXIF 데이터 읽기 실패", e)
        null
    }
}

fun saveImageToGallery(context: Context, bitmap: Bitmap): Boolean {
    return try {
        val filename = "wspi450_${System.currentTimeMillis()}.jpg"
        var fos: OutputStream? = null
        
        // From Android Q on, the image is written through a MediaStore insert with a relative
        // path. Older versions open a file directly in the public Pictures directory.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
            val contentValues = ContentValues().apply {
                put(MediaStore.MediaColumns.DISPLAY_NAME, filename)
                put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg")
                put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES)
            }
            val imageUri = context.contentResolver
                .insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues)
            // `insert` can return null. Then `fos` stays null and the elvis below returns false.
            imageUri?.let {
                fos = context.contentResolver.openOutputStream(it)
            }
        } else {
            val imagesDir = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES
            )
            val image = File(imagesDir, filename)
            fos = FileOutputStream(image)
        }
        
        (fos ?: return false).use {
            // Quality 100 is the highest JPEG setting. If `compress` reports failure, the function
            // returns false, and `use` still closes the stream.
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 100, it)) return false
            Log.d("ImageUtils", "Image saved to gallery: $filename")
        }
        true
    } catch (e: Exception) {
        Log.e("ImageUtils", "Failed to save image to gallery", e)
        false
    }
}
