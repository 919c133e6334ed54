package com.dratetia.smileprintauto.ai

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.Url

/**
 * Stable Diffusion API 서비스 인터페이스
 */
interface StableDiffusionApiService {

    /**
     * 이미지 생성 API (img2img)
     */
    @Headers("Content-Type: application/json")
    @POST("api/v6/realtime/img2img")
    suspend fun generateImage(
        @Body request: StableDiffusionRequest
    ): Response<StableDiffusionResponse>

    /**
     * 텍스트 기반 이미지 생성 API (text2img)
     */
    @Headers("Content-Type: application/json")
    @POST("api/v6/realtime/text2img")
    suspend fun generateImageFromText(
        @Body request: StableDiffusionTextRequest
    ): Response<StableDiffusionResponse>

    /**
     * 결과 가져오기 API
     */
    @POST
    suspend fun fetchResult(
        @Url fetchUrl: String,
        @Body body: Map<String, String>
    ): Response<StableDiffusionResponse>
}
