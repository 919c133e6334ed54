/*
 * Stores two editable AI prompt texts in a private SharedPreferences file and falls back to
 * built-in defaults when nothing usable is stored. The getters read the stored text or a default.
 * The save and reset methods write or remove a key synchronously with commit() and return whether
 * the write succeeded. formatPostureAnalysisPrompt builds on the posture getter and inserts pose
 * JSON at the {pose_data} placeholder.
 */
package com.dratetia.smileprintauto.utils

import android.content.Context
import android.content.SharedPreferences

/**
 * AI 프롬프트 설정 관리 클래스
 */
class PromptManager(context: Context) {

    /**
     * Every getter, save, reset and check below reads or writes this one preferences file.
     */
    private val prefs: SharedPreferences = context.getSharedPreferences(
        PREFS_NAME, Context.MODE_PRIVATE
    )

    companion object {
        private const val PREFS_NAME = "ai_prompts"

        // SharedPreferences keys
        private const val KEY_CORRECTION_IMAGE_PROMPT = "correction_image_prompt"
        private const val KEY_POSTURE_ANALYSIS_PROMPT = "posture_analysis_prompt"

        // Default prompts
        const val DEFAULT_CORRECTION_IMAGE_PROMPT =
            "이 사람의 잘못된 자세를 교정한 올바른 자세 이미지를 생성해주세요.\n" +
            "어깨는 수평으로, 척추는 곧게, 골반은 균형있게 정렬된 자세로 변환해주세요.\n" +
            "자연스럽고 현실적인 자세로 만들어주세요."

        const val DEFAULT_POSTURE_ANALYSIS_PROMPT_NO_POSE =
            "이 이미지의 자세를 분석해주세요:\n" +
            "1. 전반적인 자세 평가\n" +
            "2. 교정이 필요한 부분\n" +
            "3. 개선 방법 (간단히)\n\n" +
            "간결하게 3-5줄로 요약해주세요."

        const val DEFAULT_POSTURE_ANALYSIS_PROMPT =
            "이 이미지의 자세를 분석해주세요.\n\n" +
            "관절 위치 데이터:\n{pose_data}\n\n" +
            "위 관절 위치 정보를 바탕으로:\n" +
            "1. 전반적인 자세 평가 (어깨, 척추, 골반 정렬 상태)\n" +
            "2. 교정이 필요한 부분 (구체적으로)\n" +
            "3. 개선 방법 (실천 가능한 조언)\n\n" +
            "간결하게 5-7줄로 요약해주세요."
    }

    /**
     * 저장된 자세 분석 프롬프트 가져오기 (없으면 포즈 데이터 유무에 맞는 기본값)
     */
    fun getPostureAnalysisPrompt(hasPoseData: Boolean = true): String {
        val saved = prefs.getString(KEY_POSTURE_ANALYSIS_PROMPT, null)
        // An empty stored string counts as unset here, so the default still applies. The
        // correction-image getter returns a stored empty string as it is.
        return if (saved.isNullOrEmpty()) {
            // Only the pose-data default contains {pose_data}; the other default has no
            // placeholder to fill.
            if (hasPoseData) DEFAULT_POSTURE_ANALYSIS_PROMPT
            else DEFAULT_POSTURE_ANALYSIS_PROMPT_NO_POSE
        } else {
            saved
        }
    }

    /**
     * 자세 분석 프롬프트 저장
     */
    fun savePostureAnalysisPrompt(prompt: String): Boolean {
        // commit() writes synchronously and returns false if the write to storage failed.
        return prefs.edit().putString(KEY_POSTURE_ANALYSIS_PROMPT, prompt).commit()
    }

    /**
     * 자세 분석 프롬프트 초기화 (기본값으로 복원)
     */
    fun resetPostureAnalysisPrompt(): Boolean {
        return prefs.edit().remove(KEY_POSTURE_ANALYSIS_PROMPT).commit()
    }

    /**
     * 저장된 교정 이미지 프롬프트 가져오기
     */
    fun getCorrectionImagePrompt(): String {
        return prefs.getString(KEY_CORRECTION_IMAGE_PROMPT, null)
            ?: DEFAULT_CORRECTION_IMAGE_PROMPT
    }

    /**
     * 교정 이미지 프롬프트 저장
     */
    fun saveCorrectionImagePrompt(prompt: String): Boolean {
        return prefs.edit().putString(KEY_CORRECTION_IMAGE_PROMPT, prompt).commit()
    }

    /**
     * 교정 이미지 프롬프트 초기화 (기본값으로 복원)
     */
    fun resetCorrectionImagePrompt(): Boolean {
        return prefs.edit().remove(KEY_CORRECTION_IMAGE_PROMPT).commit()
    }

    /**
     * 모든 프롬프트 초기화
     */
    fun resetAllPrompts(): Boolean {
        // clear() removes every key in this file, so both prompts revert to their defaults.
        return prefs.edit()
            .clear()
            .commit()
    }

    /**
     * 자세 분석 프롬프트에 포즈 데이터 삽입
     */
    fun formatPostureAnalysisPrompt(poseDataJson: String?): String {
        // With null or empty JSON, and no saved prompt, the no-pose default comes back unchanged.
        // With JSON, the placeholder is replaced. A saved prompt lacking {pose_data} is returned
        // as is, and the JSON is dropped.
        val template = getPostureAnalysisPrompt(!poseDataJson.isNullOrEmpty())
        return if (!poseDataJson.isNullOrEmpty() && template.contains("{pose_data}")) {
            template.replace("{pose_data}", poseDataJson)
        } else {
            template
        }
    }

    /**
     * 사용자 지정 자세 분석 프롬프트가 저장되어 있는지 확인
     */
    fun isPostureAnalysisPromptCustomized(): Boolean {
        // This is true even for a stored empty string, although the getter then returns a default.
        return prefs.contains(KEY_POSTURE_ANALYSIS_PROMPT)
    }

    fun isCorrectionImagePromptCustomized(): Boolean {
        return prefs.contains(KEY_CORRECTION_IMAGE_PROMPT)
    }
}
