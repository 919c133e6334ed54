package com.dratetia.smileprintauto.fcm

/**
 * 이미지 다운로드 예외 클래스
 * 에러 코드를 포함하여 다운로드 실패 원인을 명확히 전달
 */
class ImageDownloadException(
    message: String,
    val errorCode: String
) : Exception(message)
