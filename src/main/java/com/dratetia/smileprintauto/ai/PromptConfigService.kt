package com.dratetia.smileprintauto.ai

import retrofit2.Response
import retrofit2.http.GET

/**
 * AI 프롬프트 설정 파일 다운로드 서비스
 */
interface PromptConfigService {

    /**
     * Claude 프롬프트 설정 파일 다운로드
     */
    @GET("static/aiprompt/claude.json")
    suspend fun getClaudePromptConfig(): Response<ClaudePromptConfig>

    /**
     * GPT 프롬프트 설정 파일 다운로드
     */
    @GET("static/aiprompt/gpt.json")
    suspend fun getGptPromptConfig(): Response<GptPromptConfig>
}
