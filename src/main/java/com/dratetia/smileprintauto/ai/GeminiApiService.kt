/*
 * Declares one Retrofit suspend call that POSTs a GeminiRequest to the named model's
 * generateContent path, sending the key in a header and returning the raw Response.
 */
package com.dratetia.smileprintauto.ai

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Path

/**
 * Gemini API 서비스 인터페이스 (generateContent)
 */
interface GeminiApiService {
    @POST("v1beta/models/{model}:generateContent")
    suspend fun generateContent(
        @Path("model") model: String,
        @Header("x-goog-api-key") apiKey: String,
        @Body request: GeminiRequest
    ): Response<GeminiResponse>
}
