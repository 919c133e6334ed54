package com.dratetia.smileprintauto.utils

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64
import android.util.Log
import java.io.ByteArrayOutputStream
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * AI 캐리커처 저장소
 *
 * SharedPreferences를 사용하여 로컬에 저장
 * 최대 개수 초과 시 오래된 항목 자동 삭제
 */
class AICaricatureStorage(private val context: Context) {

    companion object {
        private const val TAG = "AICaricatureStorage"
        private const val PREF_NAME = "ai_caricature_storage"
        private const val KEY_PENDING_PRINTS = "pending_prints"
        /**
         * The cap counts every stored entry, printed or not.
         */
        private const val MAX_STORED_IMAGES = 10
        private const val COMPRESSION_QUALITY = 80
    }

    private val sharedPrefs: SharedPreferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)

    /**
     * 보류 인쇄 정보 데이터 클래스
     */
    data class PendingCaricature(
        val id: String,                    // 고유 ID
        val bitmap: Bitmap,                // AI 캐리커처 비트맵
        val serviceName: String,           // 업체명
        val logoImageBase64: String?,      // 로고 이미지 (Base64) - Bitmap 대신 Base64 String으로 저장
        val captureTime: String,           // 촬영시간
        val widthScale: Float,             // 비율
        val createdAt: Long,               // 저장 시각 (밀리초)
        var isPrinted: Boolean = false     // 인쇄 완료 여부
    )

    /**
     * 캐리커처 정보 저장
     *
     * @param bitmap AI 캐리커처 비트맵
     * @param serviceName 업체명
     * @param logoImage 로고 이미지
     * @param captureTime 촬영시간
     * @param widthScale 비율
     * @return 저장된 항목의 ID
     */
    fun saveCaricature(
        bitmap: Bitmap,
        serviceName: String,
        logoImage: Bitmap?,
        captureTime: String,
        widthScale: Float
    ): String {
        val id = UUID.randomUUID().toString()
        val createdAt = System.currentTimeMillis()

        try {
            // 메인 이미지 Base64로 변환 (필수)
            val bitmapBase64 = bitmapToBase64(bitmap)
            
            // 로고 이미지 Base64로 변환 (선택적, null 가능)
            val logoBase64 = logoImage?.let { bitmapToBase64(it) }

            // JSON 객체 생성
            val jsonObject = JSONObject().apply {
                put("id", id)
                put("bitmapBase64", bitmapBase64)
                put("serviceName", serviceName)
                // Putting a null value removes the key, so entries without a logo have no
                // "logoImageBase64" field. Readers use optString(..., null) to get null back for
                // those.
                put("logoImageBase64", logoBase64) // null 가능
                put("captureTime", captureTime)
                // JSON numbers are read back with getDouble().toFloat(), so the value is stored as
                // a Double.
                put("widthScale", widthScale.toDouble())
                put("createdAt", createdAt)
                put("isPrinted", false)
            }

            // 기존 목록 불러오기
            val jsonArray = getPendingListJson()

            // 개수 초과 시 오래된 항목(가장 첫 번째) 삭제
            while (jsonArray.length() >= MAX_STORED_IMAGES) {
                // Drops from the front because new entries are appended at the end, so index 0 is
                // the oldest. Looping until length is below 10 leaves room for the new entry, so
                // at most 10 remain. Printed and unprinted entries are dropped alike.
                jsonArray.remove(0)
            }

            // 새 항목 추가
            jsonArray.put(jsonObject)

            // SharedPreferences에 저장
            sharedPrefs.edit()
                .putString(KEY_PENDING_PRINTS, jsonArray.toString())
                .apply()

            Log.d(TAG, "AI 캐리커처 저장 완료: $id")

        } catch (e: Exception) {
            Log.e(TAG, "AI 캐리커처 저장 실패", e)
        }

        // The id is created before the try, so it is returned even when encoding or saving threw
        // and nothing was stored.
        return id
    }

    /**
     * 미인쇄 캐리커처 목록 조회
     *
     * @return 미인쇄 항목 리스트
     */
    fun getUnprintedCaricatures(): List<PendingCaricature> {
        val result = mutableListOf<PendingCaricature>()

        try {
            val jsonArray = getPendingListJson()

            for (i in 0 until jsonArray.length()) {
                val jsonObject = jsonArray.getJSONObject(i)

                // 미인쇄 항목만 필터링
                if (!jsonObject.getBoolean("isPrinted")) {
                    val bitmap = base64ToBitmap(jsonObject.getString("bitmapBase64"))
                    val logoImageBase64 = jsonObject.optString("logoImageBase64", null)
                    
                    // 로고 이미지 복원 시도 (결과는 사용하지 않음)
                    if (logoImageBase64 != null && logoImageBase64.isNotEmpty()) {
                        base64ToBitmap(logoImageBase64)
                    }

                    // Entries whose image fails to decode are left out of the result but stay in
                    // storage.
                    if (bitmap != null) {
                        result.add(
                            PendingCaricature(
                                id = jsonObject.getString("id"),
                                bitmap = bitmap,
                                serviceName = jsonObject.getString("serviceName"),
                                logoImageBase64 = jsonObject.optString("logoImageBase64", null),
                                captureTime = jsonObject.getString("captureTime"),
                                widthScale = jsonObject.getDouble("widthScale").toFloat(),
                                createdAt = jsonObject.getLong("createdAt"),
                                isPrinted = false
                            )
                        )
                    }
                }
            }

        } catch (e: Exception) {
            // An exception partway through the loop returns the entries collected so far.
            Log.e(TAG, "미인쇄 캐리커처 조회 실패", e)
        }

        return result
    }

    /**
     * 인쇄 완료 표시
     *
     * @param id 완료된 항목의 ID
     */
    fun markAsPrinted(id: String) {
        try {
            val jsonArray = getPendingListJson()

            for (i in 0 until jsonArray.length()) {
                val jsonObject = jsonArray.getJSONObject(i)
                if (jsonObject.getString("id") == id) {
                    // The object is changed inside the array, so writing the array back stores the
                    // flag. Only the first matching id is marked. If no id matches, the list is
                    // rewritten unchanged.
                    jsonObject.put("isPrinted", true)
                    break
                }
            }

            sharedPrefs.edit()
                .putString(KEY_PENDING_PRINTS, jsonArray.toString())
                .apply()

            Log.d(TAG, "인쇄 완료 표시: $id")

        } catch (e: Exception) {
            Log.e(TAG, "인쇄 완료 표시 실패", e)
        }
    }

    /**
     * 특정 캐리커처 삭제
     *
     * @param id 삭제할 항목의 ID
     */
    fun deleteCaricature(id: String) {
        try {
            val jsonArray = getPendingListJson()
            // Builds a new array instead of removing in place, so indexes do not shift during the
            // loop. An unknown id leaves the list unchanged.
            val newArray = JSONArray()

            // ID가 일치하지 않는 항목만 새 배열에 추가
            for (i in 0 until jsonArray.length()) {
                val jsonObject = jsonArray.getJSONObject(i)
                if (jsonObject.getString("id") != id) {
                    newArray.put(jsonObject)
                }
            }

            sharedPrefs.edit()
                .putString(KEY_PENDING_PRINTS, newArray.toString())
                .apply()

            Log.d(TAG, "캐리커처 삭제: $id")

        } catch (e: Exception) {
            Log.e(TAG, "캐리커처 삭제 실패", e)
        }
    }

    /**
     * 인쇄 완료된 항목만 일괄 삭제
     */
    fun clearPrintedCaricatures() {
        try {
            val jsonArray = getPendingListJson()
            val newArray = JSONArray()

            // 미인쇄 항목만 새 배열에 추가
            for (i in 0 until jsonArray.length()) {
                val jsonObject = jsonArray.getJSONObject(i)
                if (!jsonObject.getBoolean("isPrinted")) {
                    newArray.put(jsonObject)
                }
            }

            sharedPrefs.edit()
                .putString(KEY_PENDING_PRINTS, newArray.toString())
                .apply()

            Log.d(TAG, "인쇄 완료 항목 삭제")

        } catch (e: Exception) {
            Log.e(TAG, "인쇄 완료 항목 삭제 실패", e)
        }
    }

    /**
     * 모든 캐리커처 삭제
     */
    fun clearAll() {
        sharedPrefs.edit()
            .remove(KEY_PENDING_PRINTS)
            .apply()

        Log.d(TAG, "모든 캐리커처 삭제")
    }

    /**
     * 저장된 캐리커처 개수 반환
     */
    fun getCaricatureCount(): Int {
        // Unreadable stored data counts as zero rather than throwing.
        return try {
            getPendingListJson().length()
        } catch (e: Exception) {
            0
        }
    }

    /**
     * 미인쇄 캐리커처 개수 반환
     */
    fun getUnprintedCount(): Int {
        return try {
            val jsonArray = getPendingListJson()
            var count = 0
            for (i in 0 until jsonArray.length()) {
                if (!jsonArray.getJSONObject(i).getBoolean("isPrinted")) {
                    count++
                }
            }
            count
        } catch (e: Exception) {
            0
        }
    }

    /**
     * SharedPreferences에서 JSON 배열 불러오기
     */
    private fun getPendingListJson(): JSONArray {
        // A missing key reads as an empty list. Corrupt stored text makes the JSONArray
        // constructor throw, and each caller catches that.
        val jsonString = sharedPrefs.getString(KEY_PENDING_PRINTS, "[]") ?: "[]"
        return JSONArray(jsonString)
    }

    /**
     * Bitmap을 Base64 String으로 변환
     */
    private fun bitmapToBase64(bitmap: Bitmap): String {
        val byteArrayOutputStream = ByteArrayOutputStream()
        // JPEG at quality 80 is lossy and has no alpha channel, so transparency in a logo is not
        // kept after a round trip.
        bitmap.compress(Bitmap.CompressFormat.JPEG, COMPRESSION_QUALITY, byteArrayOutputStream)
        val byteArray = byteArrayOutputStream.toByteArray()
        // DEFAULT inserts line breaks. base64ToBitmap decodes with the same flag, which accepts
        // them.
        return Base64.encodeToString(byteArray, Base64.DEFAULT)
    }

    /**
     * Base64 String을 Bitmap으로 변환
     */
    private fun base64ToBitmap(base64String: String): Bitmap? {
        return try {
            // Malformed Base64 throws and yields null. BitmapFactory also returns null for bytes
            // it cannot decode.
            val byteArray = Base64.decode(base64String, Base64.DEFAULT)
            BitmapFactory.decodeByteArray(byteArray, 0, byteArray.size)
        } catch (e: Exception) {
            Log.e(TAG, "Base64 to Bitmap 변환 실패", e)
            null
        }
    }
}
