/*
 * Keeps the app's "AppSettings" preferences in step with a remote settings service that is
 * addressed by a per-device id. saveSettings reads a fixed set of preference keys into a JSON body
 * and sends it with PUT. loadSettings sends a GET to the same URL and returns the "data" object
 * from the reply. applySettingsToLocal writes such an object back into preferences using the same
 * field names saveSettings sends. Both network calls run on the IO dispatcher, take their base URL
 * from an overridable "settings_api_url" preference, and report every outcome as a Result instead
 * of throwing.
 */
package com.dratetia.smileprintauto.api

import android.content.Context
import android.content.SharedPreferences
import android.provider.Settings
import android.util.Log
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Holds only the context and a preferences handle, so no state carries over between calls and each
 * method can be called any number of times.
 */
class DeviceSettingsApi(private val context: Context) {

    companion object {
        private const val TAG = "DeviceSettingsApi"
        private const val API_BASE_URL = "https://settings-api.example/api"
        /**
         * Used for both the connect and the read timeout in milliseconds. A timeout throws, and
         * the surrounding catch turns it into a failed Result.
         */
        private const val TIMEOUT = 10000 // 10초
    }

    /**
     * The same file supplies the values that are sent, the base URL override and an optional
     * stored device_id.
     */
    private val sharedPrefs: SharedPreferences =
        context.getSharedPreferences("AppSettings", Context.MODE_PRIVATE)

    /**
     * 현재 설정을 서버 API로 전송
     */
    suspend fun saveSettings(): Result<String> = withContext(Dispatchers.IO) {
        try {
            val deviceId = getDeviceId()
            val url = URL("${sharedPrefs.getString("settings_api_url", API_BASE_URL)}/device/$deviceId/settings")

            Log.d(TAG, "설정 저장 시작: $url")

            val connection = url.openConnection() as HttpURLConnection
            connection.apply {
                requestMethod = "PUT"
                setRequestProperty("Content-Type", "application/json")
                setRequestProperty("Accept", "application/json")
                // Without doOutput, writing to outputStream below would throw, because the PUT
                // needs a request body.
                doOutput = true
                doInput = true
                connectTimeout = TIMEOUT
                readTimeout = TIMEOUT
            }

            // 저장할 설정 데이터 준비
            val settings = JSONObject().apply {
                // Missing int and boolean keys are sent with these defaults. A string key whose
                // default is null is dropped from the body entirely, because JSONObject.put with a
                // null value removes the mapping.
                put("printerType", sharedPrefs.getString("printer_type", "WOOSIM"))
                put("systemPrinterName", sharedPrefs.getString("system_printer_name", null))
                put("systemPrinterIp", sharedPrefs.getString("system_printer_ip", null))
                put("bixolonLabelWidth", sharedPrefs.getInt("bixolon_label_width", 1200))
                put("bixolonDensity", sharedPrefs.getInt("bixolon_density", 10))
                put("autoDensityAdjustment", sharedPrefs.getBoolean("auto_density_adjustment", false))
                put("serviceName", sharedPrefs.getString("service_name", "즐거운 사진 서비스"))
                put("logoImage", sharedPrefs.getString("logo_image", null))
                put("titlePrintEnabled", sharedPrefs.getBoolean("title_print_enabled", false))
                put("printDateTime", sharedPrefs.getBoolean("print_datetime", true))
                put("overlayPrint", sharedPrefs.getBoolean("overlay_print", false))
            }

            Log.d(TAG, "설정 데이터: ${settings.toString(2)}")

            // 요청 전송
            OutputStreamWriter(connection.outputStream).use { writer ->
                writer.write(settings.toString())
                writer.flush()
            }

            // Reading responseCode completes the exchange. Only 200 counts as success, so a 201 or
            // 204 falls into the error branch.
            val responseCode = connection.responseCode
            Log.d(TAG, "응답 코드: $responseCode")

            if (responseCode == HttpURLConnection.HTTP_OK) {
                val response = connection.inputStream.bufferedReader().use { it.readText() }
                Log.d(TAG, "응답: $response")

                val jsonResponse = JSONObject(response)
                // A body that is not JSON, or that has no boolean "success" field, throws a
                // JSONException here. The outer catch then returns it as a failure.
                if (jsonResponse.getBoolean("success")) {
                    Result.success("설정이 서버에 저장되었습니다")
                } else {
                    Result.failure(Exception("서버 응답 오류: ${jsonResponse.optString("error")}"))
                }
            } else {
                // errorStream can be null when the server sends no error body, so a fixed message
                // is used instead.
                val errorResponse = connection.errorStream?.bufferedReader()?.use { it.readText() }
                    ?: "알 수 없는 오류"
                Log.e(TAG, "오류 응답: $errorResponse")
                Result.failure(Exception("서버 오류 ($responseCode): $errorResponse"))
            }

        } catch (e: Exception) {
            Log.e(TAG, "설정 저장 실패", e)
            Result.failure(e)
        }
    }

    /**
     * 서버 API에서 설정 로드
     */
    suspend fun loadSettings(): Result<JSONObject> = withContext(Dispatchers.IO) {
        try {
            val deviceId = getDeviceId()
            val url = URL("${sharedPrefs.getString("settings_api_url", API_BASE_URL)}/device/$deviceId/settings")

            Log.d(TAG, "설정 조회 시작: $url")

            val connection = url.openConnection() as HttpURLConnection
            connection.apply {
                // This request has no body, so doOutput is left unset.
                requestMethod = "GET"
                setRequestProperty("Accept", "application/json")
                connectTimeout = TIMEOUT
                readTimeout = TIMEOUT
            }

            val responseCode = connection.responseCode
            Log.d(TAG, "응답 코드: $responseCode")

            if (responseCode == HttpURLConnection.HTTP_OK) {
                val response = connection.inputStream.bufferedReader().use { it.readText() }
                Log.d(TAG, "응답: $response")

                val jsonResponse = JSONObject(response)
                if (jsonResponse.getBoolean("success")) {
                    // optJSONObject returns null when "data" is missing, is JSON null or is not an
                    // object. Each of these cases is reported as "no stored settings" and not as a
                    // server error.
                    val settings = jsonResponse.optJSONObject("data")
                    if (settings != null) {
                        Result.success(settings)
                    } else {
                        Result.failure(Exception("서버에 저장된 설정이 없습니다"))
                    }
                } else {
                    Result.failure(Exception("서버 응답 오류: ${jsonResponse.optString("error")}"))
                }
            } else {
                val errorResponse = connection.errorStream?.bufferedReader()?.use { it.readText() }
                    ?: "알 수 없는 오류"
                Log.e(TAG, "오류 응답: $errorResponse")
                Result.failure(Exception("서버 오류 ($responseCode): $errorResponse"))
            }

        } catch (e: Exception) {
            Log.e(TAG, "설정 조회 실패", e)
            Result.failure(e)
        }
    }

    /**
     * 서버에서 받은 설정을 로컬에 적용
     */
    fun applySettingsToLocal(settings: JSONObject) {
        try {
            // Nothing reaches the preferences until apply() runs, so an exception thrown before
            // that leaves every local value unchanged.
            val editor = sharedPrefs.edit()

            // A string field that is missing or null leaves the local entry as it is; ints and
            // booleans fall back to the same defaults saveSettings reads with. logo_image is sent
            // by saveSettings but never written back here.
            if (!settings.isNull("printerType")) editor.putString("printer_type", settings.optString("printerType"))
            if (!settings.isNull("systemPrinterName")) editor.putString("system_printer_name", settings.optString("systemPrinterName"))
            if (!settings.isNull("systemPrinterIp")) editor.putString("system_printer_ip", settings.optString("systemPrinterIp"))
            // optInt also accepts numeric strings, so "800" becomes 800; a non-numeric value falls
            // back to 1200.
            editor.putInt("bixolon_label_width", settings.optInt("bixolonLabelWidth", 1200))
            editor.putInt("bixolon_density", settings.optInt("bixolonDensity", 10))
            editor.putBoolean("auto_density_adjustment", settings.optBoolean("autoDensityAdjustment", false))
            if (!settings.isNull("serviceName")) editor.putString("service_name", settings.optString("serviceName"))
            editor.putBoolean("title_print_enabled", settings.optBoolean("titlePrintEnabled", false))
            editor.putBoolean("print_datetime", settings.optBoolean("printDateTime", true))
            editor.putBoolean("overlay_print", settings.optBoolean("overlayPrint", false))

            // apply() updates the in-memory values right away and writes to disk in the
            // background.
            editor.apply()
            Log.d(TAG, "서버 설정이 로컬에 적용되었습니다")

        } catch (e: Exception) {
            // The failure is only logged, so the caller cannot tell whether the settings were
            // applied.
            Log.e(TAG, "설정 적용 실패", e)
        }
    }

    /**
     * A stored device_id takes precedence over ANDROID_ID, so saving and loading use the same path
     * for as long as that preference stays the same.
     */
    private fun getDeviceId(): String {
        // 저장된 ID가 없으면 ANDROID_ID 사용
        return sharedPrefs.getString("device_id", null)
            ?: Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
    }
}
