/*
 * Wraps a remote style and print service behind blocking calls that each return a Kotlin Result
 * instead of throwing. Every public method runs a Retrofit call synchronously through
 * IppStyleApiService, then turns the HTTP response into a success or a failure message.
 * requestStyleGenerateWithPolling chains requestStyleGenerate with repeated pollStatus calls until
 * the job reports completed or failed, or the attempts run out. The two multipart uploads pick the
 * image part's media type and file name from the file's leading bytes.
 */
package com.dratetia.smileprintauto.ipp.api

import android.content.Context
import android.util.Log
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.RequestBody.Companion.toRequestBody
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class IppStyleApiClient(
    baseUrl: String = BASE_URL
) {
    /** AppSettings ipp_api_url, when set, replaces BASE_URL. */
    constructor(context: Context) : this(
        context.getSharedPreferences("AppSettings", Context.MODE_PRIVATE)
            .getString("ipp_api_url", BASE_URL) ?: BASE_URL
    )

    companion object {
        private const val TAG = "IppStyleApiClient"
        private const val BASE_URL = "https://ipp.example/api/v1/ipp/"
        private const val DEFAULT_POLL_INTERVAL_MS = 2000L
        private const val DEFAULT_MAX_POLL_COUNT = 45  // 최대 90초
    }

    private val gson = Gson()
    /**
     * One client per instance, shared by every call; because calls use execute(), each request
     * blocks its caller for up to these timeouts.
     */
    private val okHttpClient: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(120, TimeUnit.SECONDS)
        .writeTimeout(60, TimeUnit.SECONDS)
        .build()

    /**
     * Retrofit rejects a baseUrl that does not end in '/', so a URL read from settings without one
     * makes construction throw.
     */
    private val service: IppStyleApiService = Retrofit.Builder()
        .baseUrl(baseUrl)
        .client(okHttpClient)
        .addConverterFactory(GsonConverterFactory.create())
        .build()
        .create(IppStyleApiService::class.java)

    /**
     * API 키 등록
     */
    fun registerKey(location: String, adminEmail: String): Result<KeyRegisterData> {
        return try {
            val response = service.registerKey(
                KeyRegisterRequest(location, adminEmail)
            ).execute()

            val body = response.body()
            // Success needs all three conditions: a 2xx code, success == true and non-null data; a
            // 2xx reply whose body has success false still becomes a failure.
            if (response.isSuccessful && body?.success == true && body.data != null) {
                Result.success(body.data)
            } else {
                // The message comes from the first source that has one: the body's error, then the
                // error field parsed from the error body, then a fallback that carries the status
                // code.
                val errorMsg = body?.error
                    ?: parseErrorBody(response.errorBody()?.string())
                    ?: "키 등록 실패: ${response.code()}"
                Result.failure(Exception(errorMsg))
            }
        } catch (e: Exception) {
            Log.e(TAG, "키 등록 오류", e)
            Result.failure(e)
        }
    }

    /**
     * 스타일 목록 조회
     */
    fun getStyles(apiKey: String): Result<List<StyleItem>> {
        return try {
            val response = service.getStyles(apiKey).execute()
            val body = response.body()

            if (response.isSuccessful && body?.success == true && body.data != null) {
                Result.success(body.data.styles)
            } else {
                // Unlike registerKey, the error body is not parsed here, so a non-2xx reply yields
                // only the status-code message.
                val errorMsg = body?.error ?: "스타일 조회 실패: ${response.code()}"
                Result.failure(Exception(errorMsg))
            }
        } catch (e: Exception) {
            Log.e(TAG, "스타일 조회 오류", e)
            Result.failure(e)
        }
    }

    /**
     * 원본 출력
     */
    fun requestOriginalPrint(apiKey: String, imageData: ByteArray, copies: Int): Result<PrintData> {
        return try {
            val imagePart = createImagePart(imageData)
            // The copy count travels as a plain-text form part, not as a number field.
            val copiesPart = copies.toString().toRequestBody("text/plain".toMediaType())

            val response = service.printOriginal(apiKey, imagePart, copiesPart).execute()
            // The body comes back raw and is parsed with a TypeToken so the generic type survives
            // erasure. An empty body parses to null; a non-JSON body makes parsing throw, and the
            // catch turns that into a failure.
            val bodyString = response.body()?.string() ?: ""

            val apiResponse: ApiResponse<PrintData>? = gson.fromJson(
                bodyString,
                object : TypeToken<ApiResponse<PrintData>>() {}.type
            )

            if (response.isSuccessful && apiResponse?.success == true && apiResponse.data != null) {
                Result.success(apiResponse.data)
            } else {
                Result.failure(Exception(apiResponse?.error
                    ?: parseErrorBody(response.errorBody()?.string())
                    ?: "원본 인쇄 실패: ${response.code()}"))
            }
        } catch (e: Exception) {
            Log.e(TAG, "원본 인쇄 오류", e)
            Result.failure(e)
        }
    }

    /**
     * 스타일 생성 요청
     */
    fun requestStyleGenerate(
        apiKey: String,
        imageData: ByteArray,
        styleId: String,
        copies: Int
    ): Result<GenerateData> {
        return try {
            val imagePart = createImagePart(imageData)
            val styleIdPart = styleId.toRequestBody("text/plain".toMediaType())
            val copiesPart = copies.toString().toRequestBody("text/plain".toMediaType())

            val response = service.generate(apiKey, imagePart, styleIdPart, copiesPart).execute()
            val bodyString = response.body()?.string() ?: ""

            val apiResponse: ApiResponse<GenerateData>? = gson.fromJson(
                bodyString,
                object : TypeToken<ApiResponse<GenerateData>>() {}.type
            )

            // Success here does not mean the image is ready; status may still be pending, and the
            // returned log_id is what later polling uses.
            if ((response.isSuccessful || response.code() == 202) && apiResponse?.success == true && apiResponse.data != null) {
                Result.success(apiResponse.data)
            } else {
                Result.failure(Exception(apiResponse?.error
                    ?: parseErrorBody(response.errorBody()?.string())
                    ?: "스타일 생성 실패: ${response.code()}"))
            }
        } catch (e: Exception) {
            Log.e(TAG, "스타일 생성 오류", e)
            Result.failure(e)
        }
    }

    /**
     * 스타일 생성 요청 + 자동 polling
     * 요청 후 completed까지 자동으로 상태를 polling하여 최종 결과 반환
     */
    fun requestStyleGenerateWithPolling(
        apiKey: String,
        imageData: ByteArray,
        styleId: String,
        copies: Int,
        pollIntervalMs: Long = DEFAULT_POLL_INTERVAL_MS,
        maxPollCount: Int = DEFAULT_MAX_POLL_COUNT,
        onPollProgress: ((attempt: Int, maxCount: Int) -> Unit)? = null
    ): Result<GenerateData> {
        // 1. 스타일 생성 요청
        val genResult = requestStyleGenerate(apiKey, imageData, styleId, copies)
        // A failed initial request is returned unchanged, so no polling happens.
        if (genResult.isFailure) return genResult

        val genData = genResult.getOrThrow()

        // 이미 완료된 경우
        if (genData.status == "completed") return genResult

        // Without a log_id there is nothing to poll, so this becomes a failure rather than a
        // timeout.
        val logId = genData.log_id ?: return Result.failure(Exception("log_id 없음"))

        // 2. Polling
        repeat(maxPollCount) { attempt ->
            Thread.sleep(pollIntervalMs)
            // attempt is 0-based, so the callback gets 1..maxPollCount.
            onPollProgress?.invoke(attempt + 1, maxPollCount)

            val statusResult = pollStatus(apiKey, logId)
            if (statusResult.isFailure) {
                // A single failed status call ends polling at once; there is no retry.
                return Result.failure(statusResult.exceptionOrNull() ?: Exception("상태 조회 실패"))
            }

            val statusData = statusResult.getOrThrow()

            // The result is rebuilt from the status reply and keeps the original logId, so it has
            // the same shape as an immediate completion.
            if (statusData.status == "completed") {
                return Result.success(GenerateData(
                    log_id = logId,
                    status = "completed",
                    image_url = statusData.image_url,
                    print_token = statusData.print_token
                ))
            }

            // Any status other than completed or failed keeps the loop going.
            if (statusData.status == "failed") {
                return Result.failure(Exception("AI 생성 실패"))
            }
        }

        return Result.failure(Exception("AI 생성 타임아웃"))
    }

    /**
     * 상태 조회 (polling)
     */
    fun pollStatus(apiKey: String, logId: String): Result<StatusData> {
        return try {
            val response = service.getStatus(apiKey, logId).execute()
            val body = response.body()

            if (response.isSuccessful && body?.success == true && body.data != null) {
                Result.success(body.data)
            } else {
                val errorMsg = body?.error ?: "상태 조회 실패: ${response.code()}"
                Result.failure(Exception(errorMsg))
            }
        } catch (e: Exception) {
            Log.e(TAG, "상태 조회 오류", e)
            Result.failure(e)
        }
    }

    /**
     * Returns null for a null or blank body, for text that isn't valid JSON, and for JSON with no
     * error field. This lets callers fall through to their status-code message.
     */
    private fun parseErrorBody(errorBody: String?): String? {
        if (errorBody.isNullOrBlank()) return null
        return try {
            val response = gson.fromJson(
                errorBody,
                object : TypeToken<ApiResponse<Any>>() {}.type
            ) as ApiResponse<Any>
            response.error
        } catch (e: Exception) {
            null
        }
    }

    /**
     * The part is always named "image"; only its media type and file name vary with the content.
     */
    private fun createImagePart(imageData: ByteArray): MultipartBody.Part {
        val (mediaType, fileName) = detectMediaInfo(imageData)
        val requestBody = imageData.toRequestBody(mediaType.toMediaType())
        return MultipartBody.Part.createFormData("image", fileName, requestBody)
    }

    private fun detectMediaInfo(data: ByteArray): Pair<String, String> {
        // Guards the index reads below; for example, a 3-byte array gives application/octet-stream
        // and file.bin.
        if (data.size < 4) return "application/octet-stream" to "file.bin"

        return when {
            data[0] == 0x25.toByte() && data[1] == 0x50.toByte() &&
            data[2] == 0x44.toByte() && data[3] == 0x46.toByte() ->
                "application/pdf" to "document.pdf"

            // Only two bytes are compared for JPEG, whereas PDF and PNG need four to match.
            data[0] == 0xFF.toByte() && data[1] == 0xD8.toByte() ->
                "image/jpeg" to "photo.jpg"

            data[0] == 0x89.toByte() && data[1] == 0x50.toByte() &&
            data[2] == 0x4E.toByte() && data[3] == 0x47.toByte() ->
                "image/png" to "photo.png"

            else -> "application/octet-stream" to "file.bin"
        }
    }
}
