package com.dratetia.smileprintauto.ai

import okhttp3.MultipartBody
import okhttp3.RequestBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.Header
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part

/**
 * OpenAI API 서비스 인터페이스
 */
interface OpenAIApiService {

    /**
     * OpenAI 이미지 생성 (DALL-E 3)
     */
    @POST("v1/images/generations")
    suspend fun generateImage(
        @Header("Authorization") authorization: String,
        @Header("OpenAI-Organization") organization: String = "YOUR_OPENAI_ORGANIZATION_ID",
        @Body request: OpenAIRequest
    ): Response<OpenAIResponse>

    /**
     * OpenAI 이미지 편집 (GPT Image 1)
     * gpt-image-1 모델 사용 시
     */
    @Multipart
    @POST("v1/images/edits")
    suspend fun editImage(
        @Header("Authorization") authorization: String,
        @Header("OpenAI-Organization") organization: String = "YOUR_OPENAI_ORGANIZATION_ID",
        @Part image: MultipartBody.Part,
        @Part mask: MultipartBody.Part? = null,
        @Part("prompt") prompt: RequestBody,
        @Part("model") model: RequestBody,
        @Part("n") n: RequestBody? = null,
        @Part("size") size: RequestBody,
        @Part("response_format") responseFormat: RequestBody? = null,
        @Part("input_fidelity") inputFidelity: RequestBody? = null,
        @Part("quality") quality: RequestBody? = null,  // GPT Image 1용
        @Part("output_format") outputFormat: RequestBody? = null,  // GPT Image 1용
        @Part("output_compression") outputCompression: RequestBody? = null,  // GPT Image 1용
        @Part("background") background: RequestBody? = null,  // GPT Image 1용
        @Part("partial_images") partialImages: RequestBody? = null,
        @Part("stream") stream: RequestBody? = null
    ): Response<OpenAIResponse>
}
