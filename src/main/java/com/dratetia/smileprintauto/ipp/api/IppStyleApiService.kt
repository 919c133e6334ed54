/*
 * Declares the HTTP endpoints relative to the client's base URL; every call except key
 * registration sends the key in the X-API-Key header. Calls return Retrofit Call objects, which
 * IppStyleApiClient runs synchronously.
 */
package com.dratetia.smileprintauto.ipp.api

import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Path

interface IppStyleApiService {
    /**
     * API 키 등록
     */
    @POST("keys/register")
    fun registerKey(@Body request: KeyRegisterRequest): Call<ApiResponse<KeyRegisterData>>

    /**
     * 스타일 목록 조회
     */
    @GET("styles")
    fun getStyles(@Header("X-API-Key") apiKey: String): Call<ApiResponse<StylesData>>

    /**
     * 원본 출력
     */
    @Multipart
    @POST("print")
    fun printOriginal(
        @Header("X-API-Key") apiKey: String,
        @Part image: MultipartBody.Part,
        @Part("copies") copies: RequestBody
    ): Call<ResponseBody>

    /**
     * AI 스타일 생성 (단일 요청)
     */
    @Multipart
    @POST("generate")
    fun generate(
        @Header("X-API-Key") apiKey: String,
        @Part image: MultipartBody.Part,
        @Part("style_id") styleId: RequestBody,
        @Part("copies") copies: RequestBody
    ): Call<ResponseBody>

    /**
     * AI 스타일 생성 상태 조회 (polling)
     */
    @GET("status/{logId}")
    fun getStatus(
        @Header("X-API-Key") apiKey: String,
        @Path("logId") logId: String
    ): Call<ApiResponse<StatusData>>
}
