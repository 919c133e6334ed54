package com.dratetia.smileprintauto.ai

/**
 * 프롬프트 선택 모드
 */
enum class PromptMode {
    /** 최초 1회만 랜덤 선택 후 계속 사용 */
    RANDOM,
    /** 다운로드 받은 순서대로 사용 */
    SEQUENTIAL,
    /** 설정 화면에서 지정한 특정 프롬프트만 사용 */
    FIXED,
    /** 키오스크 사용 시 직원이 선택 */
    USER_SELECT,
    /** Claude 프롬프트 사용 안함, 기본 프롬프트 사용 */
    NONE
}
