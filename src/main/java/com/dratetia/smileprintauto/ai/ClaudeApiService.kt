/*
 * Retrofit posts a ClaudeRequest to v1/messages with the caller's key in a header, returning a
 * Response wrapper that exposes the HTTP status.
 */
package com.dratetia.smileprintauto.ai

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.Header
import retrofit2.http.Headers
import retrofit2.http.POST

// Retrofit API 인터페이스
interface ClaudeApiService {
    /**
     * The version header is fixed for every call; only the key varies per call.
     */
    @Headers("anthropic-version: 2023-06-01")
    @POST("v1/messages")
    suspend fun createMessage(
        @Header("x-api-key") apiKey: String,
        @Body request: ClaudeRequest
    ): Response<ClaudeResponse>
}
