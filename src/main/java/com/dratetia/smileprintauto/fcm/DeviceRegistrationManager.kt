/*
 * Registers this device with a remote device API and keeps its identity and settings in the
 * "AppSettings" SharedPreferences. registerDevice gathers a DeviceInfo (FCM token, Firebase
 * Installation ID, build details, and the stored name and location), POSTs it as JSON, and stores
 * the returned status only when the server reports success. updateFcmToken and
 * updateDeviceLocation send PUT requests keyed by the same device ID. Every request goes through
 * one shared OkHttpClient, and the base address can be overridden through the device_api_url
 * preference.
 */
package com.dratetia.smileprintauto.fcm

import android.content.Context
import android.os.Build
import android.util.Log

import com.google.firebase.installations.FirebaseInstallations
import com.google.firebase.messaging.FirebaseMessaging

import java.io.IOException
import java.util.UUID

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.tasks.await

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONObject

/**
 * 기기 등록 관리자
 * FCM 토큰과 기기 정보를 수집하여 서버에 등록
 */
object DeviceRegistrationManager {

    private const val TAG = "DeviceRegistration"
    /**
     * Default base address. It is also the literal prefix that sendRegistrationToServer replaces
     * inside REGISTER_ENDPOINT, so the two must keep sharing this prefix.
     */
    private const val SERVER_URL = "https://device-api.example/api"
    private const val REGISTER_ENDPOINT = "$SERVER_URL/device/register"

    // SharedPreferences 키
    private const val DEVICE_ID_KEY = "device_unique_id"
    /**
     * Written only after a successful registration. isDeviceRegistered treats any stored value as
     * registered.
     */
    private const val DEVICE_STATUS_KEY = "device_status"
    private const val DEVICE_NAME_KEY = "device_name"
    private const val DEVICE_LOCATION_KEY = "device_location"
    private const val SERVER_URL_KEY = "device_api_url"

    /**
     * One client is shared by the register, token and location requests, and each call uses the
     * blocking execute().
     */
    private val client = OkHttpClient()
    private val JSON = "application/json; charset=utf-8".toMediaType()

    /** The device API's address: AppSettings device_api_url, else SERVER_URL. */
    private fun serverUrl(context: Context): String =
        context.getSharedPreferences("AppSettings", Context.MODE_PRIVATE)
            .getString(SERVER_URL_KEY, SERVER_URL) ?: SERVER_URL

    /**
     * 기기 등록 응답 데이터
     */
    data class RegistrationResponse(
        val success: Boolean,
        val status: String,
        val message: String? = null
    )

    /**
     * 기기 정보 데이터
     */
    data class DeviceInfo(
        val deviceId: String,
        val fcmToken: String,
        val deviceModel: String,
        val androidVersion: Int,
        val appVersion: String,
        val packageName: String,
        val deviceName: String? = null,
        val location: String? = null
    )

    /**
     * 기기 등록 수행
     */
    suspend fun registerDevice(context: Context): RegistrationResponse {
        /**
         * Any exception thrown while collecting or sending, including a JSON parse error from the
         * response body, ends up in the catch below and becomes an "error" response instead of
         * propagating.
         */
        return try {
            Log.d(TAG, "기기 등록 시작")

            // 기기 정보 수집
            val deviceInfo = collectDeviceInfo(context)

            // 서버에 등록 요청
            val response = sendRegistrationToServer(context, deviceInfo)

            Log.d(TAG, "등록 응답: $response")

            // 상태 저장
            if (response.success) {
                // A failed response leaves any previously stored status untouched, so an earlier
                // registration still counts in isDeviceRegistered.
                val sharedPref = context.getSharedPreferences("AppSettings", Context.MODE_PRIVATE)
                sharedPref.edit().apply {
                    putString(DEVICE_STATUS_KEY, response.status)
                    apply()
                }
            }

            response
        } catch (e: Exception) {
            // The exception message is copied into the returned message, so callers see why
            // registration failed.
            Log.e(TAG, "기기 등록 실패", e)
            RegistrationResponse(
                success = false,
                status = "error",
                message = "등록 실패: ${e.message}"
            )
        }
    }

    /**
     * 기기 정보 수집
     */
    private suspend fun collectDeviceInfo(context: Context): DeviceInfo {
        // FCM 토큰 가져오기
        val fcmToken = try {
            // If the token cannot be fetched, an empty string stands in and is still sent as
            // fcmToken, so registration goes ahead without a usable token.
            FirebaseMessaging.getInstance().token.await()
        } catch (e: Exception) {
            Log.w(TAG, "FCM 토큰 획득 실패", e)
            ""
        }

        // The same preferences file also holds the device ID, status and server URL, so every
        // setter and getter here shares it.
        val sharedPref = context.getSharedPreferences("AppSettings", Context.MODE_PRIVATE)

        // 기기 고유 ID 생성 또는 가져오기
        val deviceId = getUniqueDeviceId(context)

        // 기기 모델 정보
        val deviceModel = "${Build.MANUFACTURER} ${Build.MODEL}"

        // Android 버전
        val androidVersion = Build.VERSION.SDK_INT

        // 앱 버전
        val appVersion = "0.7.0"

        // 패키지 이름
        val packageName = "com.dratetia.smileprintauto"

        // 기기 이름 (사용자 설정 이름 우선, 없으면 null)
        val userDeviceName = sharedPref.getString(DEVICE_NAME_KEY, null)

        // 기기 위치 (기본값: "exampleco")
        val deviceLocation = sharedPref.getString(DEVICE_LOCATION_KEY, "exampleco") ?: "exampleco"

        // location is never null here because of the "exampleco" fallback, so the JSON always
        // carries it. deviceName stays null until setDeviceName has been called. The model string
        // joins manufacturer and model, for example "samsung" and "SM-X100" give "samsung
        // SM-X100".
        return DeviceInfo(
            deviceId = deviceId,
            fcmToken = fcmToken,
            deviceModel = deviceModel,
            androidVersion = androidVersion,
            appVersion = appVersion,
            packageName = packageName,
            deviceName = userDeviceName,
            location = deviceLocation
        )
    }

    /**
     * 기기 고유 ID 생성 (Firebase Installation ID 사용)
     */
    private suspend fun getUniqueDeviceId(context: Context): String {
        // Each successful call fetches the Installation ID again and overwrites the stored copy.
        // That keeps the fallback below in line with the last known ID.
        return try {
            // Firebase Installation ID를 기기 ID로 사용
            val firebaseId = FirebaseInstallations.getInstance().id.await()
            context.getSharedPreferences("AppSettings", Context.MODE_PRIVATE)
                .edit().putString(DEVICE_ID_KEY, firebaseId).apply()
            firebaseId
        } catch (e: Exception) {
            Log.e(TAG, "FID 획득 실패, 대체 ID 사용", e)
            // 저장된 ID로 대체, 없으면 새 ID 생성 후 저장
            val sharedPref = context.getSharedPreferences("AppSettings", Context.MODE_PRIVATE)
            // Only reached when the Firebase Installation ID cannot be fetched. The stored ID is
            // used if present, otherwise a new random ID is generated and stored for this device.
            sharedPref.getString(DEVICE_ID_KEY, null) ?: UUID.randomUUID().toString().also {
                // The new UUID is saved at once, so later failed lookups return the same fallback
                // ID and do not create a fresh one each time.
                sharedPref.edit().putString(DEVICE_ID_KEY, it).apply()
            }
        }
    }

    /**
     * 서버에 기기 등록 요청 전송
     */
    private suspend fun sendRegistrationToServer(context: Context, deviceInfo: DeviceInfo): RegistrationResponse {
        try {
            // JSON 데이터 생성
            val json = JSONObject().apply {
                put("deviceId", deviceInfo.deviceId)
                put("fcmToken", deviceInfo.fcmToken)
                put("deviceModel", deviceInfo.deviceModel)
                put("androidVersion", deviceInfo.androidVersion)
                put("appVersion", deviceInfo.appVersion)
                put("packageName", deviceInfo.packageName)
                // deviceName is left out of the payload entirely when unset, rather than sent as
                // null.
                if (deviceInfo.deviceName != null) {
                    put("deviceName", deviceInfo.deviceName)
                }
                if (deviceInfo.location != null) {
                    put("location", deviceInfo.location)
                }
            }

            // HTTP 요청 생성
            val requestBody = json.toString().toRequestBody(JSON)
            val request = Request.Builder()
                .url(REGISTER_ENDPOINT.replace(SERVER_URL, serverUrl(context)))
                .post(requestBody)
                .build()

            // 요청 실행
            val response = client.newCall(request).execute()

            // A 2xx body that lacks the fields counts as success with status "registered". An
            // empty or non-JSON body makes JSONObject throw, and registerDevice reports that as an
            // error. use() closes the response on every path.
            return response.use { if (response.isSuccessful) {
                val responseBody = response.body?.string() ?: ""
                val jsonResponse = JSONObject(responseBody)

                RegistrationResponse(
                    success = jsonResponse.optBoolean("success", true),
                    status = jsonResponse.optString("status", "registered"),
                    message = jsonResponse.optString("message", null)
                )
            } else {
                // A non-2xx response keeps only the HTTP code in the message and discards the
                // body.
                RegistrationResponse(
                    success = false,
                    status = "error",
                    message = "HTTP ${response.code}"
                )
            } }
        } catch (e: IOException) {
            // Only I/O failures are caught here. Other exceptions reach registerDevice's general
            // catch.
            Log.e(TAG, "서버 통신 실패", e)
            return RegistrationResponse(
                success = false,
                status = "error",
                message = "서버 통신 실패: ${e.message}"
            )
        }
    }

    /**
     * FCM 토큰 업데이트
     */
    suspend fun updateFcmToken(context: Context, newToken: String): Boolean {
        return try {
            // This resolves the ID the same way as registration, so the token update targets
            // whichever ID the Firebase lookup or the stored fallback produces.
            val deviceId = getUniqueDeviceId(context)

            // The device ID goes straight into the path. With the fallback ID, the update targets
            // the stored or newly generated ID.
            val updateEndpoint = "${serverUrl(context)}/device/$deviceId/token"

            val json = JSONObject().apply {
                put("fcmToken", newToken)
            }

            val requestBody = json.toString().toRequestBody(JSON)
            val request = Request.Builder()
                .url(updateEndpoint)
                .put(requestBody)
                .build()

            val response = client.newCall(request).execute()

            // Any non-2xx code or any thrown exception gives false. No local state changes in
            // either case.
            response.use { if (response.isSuccessful) {
                Log.d(TAG, "FCM 토큰 업데이트 성공: $deviceId")
                true
            } else {
                Log.e(TAG, "FCM 토큰 업데이트 실패: HTTP ${response.code}")
                false
            } }
        } catch (e: Exception) {
            Log.e(TAG, "FCM 토큰 업데이트 실패", e)
            false
        }
    }

    /**
     * 기기 등록 상태 확인
     */
    fun isDeviceRegistered(context: Context): Boolean {
        val sharedPref = context.getSharedPreferences("AppSettings", Context.MODE_PRIVATE)
        val status = sharedPref.getString(DEVICE_STATUS_KEY, null)
        // Any stored value counts, whatever status text the server returned. The key is only
        // written when success was true.
        return status != null
    }

    /**
     * 고유 기기 ID 가져오기
     */
    suspend fun getDeviceId(context: Context): String {
        // This goes through the same fetch-and-store logic, so calling it can also overwrite or
        // create the stored ID.
        return getUniqueDeviceId(context)
    }

    /**
     * 기기 이름 설정
     */
    fun setDeviceName(context: Context, name: String) {
        val sharedPref = context.getSharedPreferences("AppSettings", Context.MODE_PRIVATE)
        sharedPref.edit().apply {
            putString(DEVICE_NAME_KEY, name)
            apply()
        }
    }

    /**
     * 기기 위치 설정 (SharedPreferences)
     */
    fun setDeviceLocation(context: Context, location: String) {
        val sharedPref = context.getSharedPreferences("AppSettings", Context.MODE_PRIVATE)
        sharedPref.edit().apply {
            putString(DEVICE_LOCATION_KEY, location)
            apply()
        }
    }

    /**
     * 기기 위치 서버에 업데이트
     */
    suspend fun updateDeviceLocation(context: Context, location: String): Boolean = withContext(Dispatchers.IO) {
        // The whole request, including the ID lookup, runs on Dispatchers.IO.
        return@withContext try {
            val deviceId = getUniqueDeviceId(context)
            val updateEndpoint = "${serverUrl(context)}/device/$deviceId/location"

            val json = JSONObject().apply {
                put("location", location)
            }

            val requestBody = json.toString().toRequestBody(JSON)
            val request = Request.Builder()
                .url(updateEndpoint)
                .put(requestBody)
                .build()

            val response = client.newCall(request).execute()

            response.use { if (response.isSuccessful) {
                Log.d(TAG, "기기 위치 업데이트 성공: $deviceId -> $location")
                // 로컬에도 저장
                setDeviceLocation(context, location)
                true
            } else {
                Log.e(TAG, "기기 위치 업데이트 실패: HTTP ${response.code}")
                false
            } }
        } catch (e: Exception) {
            Log.e(TAG, "기기 위치 업데이트 실패", e)
            false
        }
    }

    /**
     * 기기 위치 가져오기
     */
    fun getDeviceLocation(context: Context): String {
        val sharedPref = context.getSharedPreferences("AppSettings", Context.MODE_PRIVATE)
        // This uses the same "exampleco" fallback as collectDeviceInfo, so what is shown matches
        // what registration sends when nothing is stored.
        return sharedPref.getString(DEVICE_LOCATION_KEY, "exampleco") ?: "exampleco"
    }

    /**
     * 기기 이름 가져오기
     */
    fun getDeviceName(context: Context): String? {
        val sharedPref = context.getSharedPreferences("AppSettings", Context.MODE_PRIVATE)
        // Returns null until setDeviceName has stored a name. In that case registration sends no
        // deviceName field.
        return sharedPref.getString(DEVICE_NAME_KEY, null)
    }
}
