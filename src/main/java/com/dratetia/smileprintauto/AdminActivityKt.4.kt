package com.dratetia.smileprintauto

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.Typeface
import android.os.Build
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

private fun createHeaderBitmap(callName: String, logoBitmap: Bitmap?): Bitmap {
    val totalWidth = 384  // 고정 프린터 너비
    val sidePadding = 20
    val contentWidth = totalWidth - (sidePadding * 2)
    
    // 헤더 높이 계산 (로고 또는 제목 + 날짜 시간)
    val logoHeight = if (logoBitmap != null) 80 else 60
    val dateTimeHeight = 25
    // Logo case: 20 + 80 + 25 + 20 = 145 px; title case: 20 + 60 + 25 + 20 = 125 px.
    val totalHeight = sidePadding + logoHeight + dateTimeHeight + sidePadding
    
    // RGB_565 has no alpha, so the white fill below is the background any transparent logo pixels
    // end up on.
    val headerBitmap = Bitmap.createBitmap(totalWidth, totalHeight, Bitmap.Config.RGB_565)
    val canvas = Canvas(headerBitmap)
    
    // 배경 색상 설정 (흰색)
    canvas.drawColor(Color.WHITE)
    
    val paint = Paint().apply {
        isAntiAlias = true
        color = Color.BLACK
    }
    
    var currentY = sidePadding.toFloat()
    
    // 로고 또는 제목 그리기
    if (logoBitmap != null) {
        // 로고 이미지 그리기 (중앙 정렬)
        val softwareLogo = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
            logoBitmap.config == Bitmap.Config.HARDWARE) {
            // Hardware bitmaps can't be read pixel by pixel for scaling, so a software ARGB_8888
            // copy is made; if the copy fails, the original is used.
            logoBitmap.copy(Bitmap.Config.ARGB_8888, false) ?: logoBitmap
        } else {
            logoBitmap
        }
        val scaledHeight = 60  // 로고 높이 고정
        val logoAspectRatio = softwareLogo.width.toFloat() / softwareLogo.height.toFloat()
        // For example, a 200x100 logo becomes 120x60, centred at x = (384 - 120) / 2 = 132.
        val scaledWidth = (scaledHeight * logoAspectRatio).toInt()
        
        val scaledLogo = Bitmap.createScaledBitmap(
            softwareLogo,
            scaledWidth,
            scaledHeight,
            true
        )
        
        val leftMargin = (totalWidth - scaledWidth) / 2f
        canvas.drawBitmap(scaledLogo, leftMargin, currentY, paint)
        currentY += scaledHeight + 10
    } else {
        // 로고가 없으면 제목 텍스트 그리기
        paint.textSize = 24f
        paint.typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
        val textBounds = android.graphics.Rect()
        val callNameLength = callName.length
        paint.getTextBounds(callName, 0, callNameLength, textBounds)
        val textX = (totalWidth - textBounds.width()) / 2f
        // drawText takes the baseline as y, so +30 keeps the 24 px title below currentY.
        canvas.drawText(callName, textX, currentY + 30, paint)
        currentY += 50f
    }
    
    // 구분선
    paint.strokeWidth = 1f
    canvas.drawLine(sidePadding.toFloat(), currentY, (totalWidth - sidePadding).toFloat(), currentY, paint)
    currentY += 10f
    
    // 출력 날짜와 시간 (한국어 형식)
    val dateTimeFormat = SimpleDateFormat("yyyy년 MM월 dd일 HH:mm", Locale.KOREA)
    val printDateTime = dateTimeFormat.format(Date())
    
    paint.textSize = 12f
    paint.typeface = Typeface.DEFAULT
    val dateTimeBounds = android.graphics.Rect()
    paint.getTextBounds(printDateTime, 0, printDateTime.length, dateTimeBounds)
    val dateTimeX = (totalWidth - dateTimeBounds.width()) / 2f
    canvas.drawText(printDateTime, dateTimeX, currentY + 12, paint)
    
    return headerBitmap
}


/**
 * 사진 Bitmap 생성
 */
private fun createPhotoBitmap(photoBitmap: Bitmap, adjustedScale: Float): Bitmap {
    // toInt truncates, so a scale that takes either side below 1 px gives 0, which
    // createScaledBitmap rejects.
    val scaledPhotoWidth = (photoBitmap.width * adjustedScale).toInt()
    val scaledPhotoHeight = (photoBitmap.height * adjustedScale).toInt()
    return Bitmap.createScaledBitmap(photoBitmap, scaledPhotoWidth, scaledPhotoHeight, true)
}
