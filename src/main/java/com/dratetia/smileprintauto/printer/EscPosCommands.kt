package com.dratetia.smileprintauto.printer

import android.util.Log

import java.nio.charset.Charset

/**
 * ESC/POS 명령어 정의
 */
object EscPosCommands {
    
    // 기본 제어 문자
    const val ESC: Byte = 0x1B
    const val GS: Byte = 0x1D
    const val FF: Byte = 0x0C  // Form Feed
    const val LF: Byte = 0x0A  // Line Feed
    const val CR: Byte = 0x0D  // Carriage Return
    const val HT: Byte = 0x09  // Horizontal Tab
    
    // 프린터 초기화
    val INIT = byteArrayOf(ESC, 0x40)
    
    // 텍스트 정렬
    val ALIGN_LEFT = byteArrayOf(ESC, 0x61, 0x00)
    val ALIGN_CENTER = byteArrayOf(ESC, 0x61, 0x01)
    val ALIGN_RIGHT = byteArrayOf(ESC, 0x61, 0x02)
    
    // 글꼴 크기
    val FONT_SIZE_NORMAL = byteArrayOf(ESC, 0x21, 0x00)
    val FONT_SIZE_DOUBLE_HEIGHT = byteArrayOf(ESC, 0x21, 0x10)
    val FONT_SIZE_DOUBLE_WIDTH = byteArrayOf(ESC, 0x21, 0x20)
    val FONT_SIZE_DOUBLE = byteArrayOf(ESC, 0x21, 0x30)
    
    // 글꼴 스타일
    val BOLD_ON = byteArrayOf(ESC, 0x45, 0x01)
    val BOLD_OFF = byteArrayOf(ESC, 0x45, 0x00)
    val UNDERLINE_ON = byteArrayOf(ESC, 0x2D, 0x01)
    val UNDERLINE_OFF = byteArrayOf(ESC, 0x2D, 0x00)
    
    // 용지 커팅
    val CUT_PAPER = byteArrayOf(GS, 0x56, 0x41, 0x00)
    val CUT_PAPER_PARTIAL = byteArrayOf(GS, 0x56, 0x42, 0x01)
    
    // 줄바꿈 및 여백
    val LINE_SPACING_DEFAULT = byteArrayOf(ESC, 0x32)
    val LINE_SPACING_NARROW = byteArrayOf(ESC, 0x33, 0x10)
    
    // 프린터별 특수 명령어
    val OPEN_DRAWER = byteArrayOf(ESC, 0x70, 0x00, 0x19, 0xFA.toByte())
    
    // 한글 인코딩 지원
    val SET_KOREAN_CHARSET = byteArrayOf(ESC, 0x74, 0x10) // 한글 문자셋 설정
    val SET_DEFAULT_CHARSET = byteArrayOf(ESC, 0x74, 0x00) // 기본 문자셋 설정
    
    /**
     * Raster Bit Image 명령어
     * 이미지 데이터를 직접 프린터에 전송
     */
    fun rasterBitImage(bitmap: android.graphics.Bitmap, maxWidth: Int = 384): ByteArray {
        try {
            // 이미지 크기 조정
            val resizedBitmap = resizeBitmap(bitmap, maxWidth)
            val width = resizedBitmap.width
            val height = resizedBitmap.height
            
            Log.d("EscPosCommands", "Processing image: ${width}x${height}")
            
            // 이미지를 흑백으로 변환
            val monochromePixels = convertToMonochrome(resizedBitmap)
            
            // GS v 0 명령어 생성
            val commands = mutableListOf<Byte>()
            
            // GS v 0 m (모드 0 = 일반 모드)
            commands.addAll(byteArrayOf(GS, 0x76, 0x30, 0x00).toList())
            
            // 이미지 너비와 높이를 바이트 단위로 계산
            val widthBytes = (width + 7) and 0xFFF8 shr 3
            
            Log.d("EscPosCommands", "Image dimensions - original: ${width}x${height}, aligned: ${(width + 7) and 0xFFF8}x${height}, widthBytes: $widthBytes")
            
            // 너비 (리틀 엔디안)
            commands.add((widthBytes and 0xFF).toByte())
            commands.add(((widthBytes shr 8) and 0xFF).toByte())
            
            // 높이 (리틀 엔디안)
            commands.add((height and 0xFF).toByte())
            commands.add(((height shr 8) and 0xFF).toByte())
            
            // 이미지 데이터 추가
            for (y in 0 until height) {
                // Bits past the real width in the last byte of each row stay 0, so the padding
                // prints white.
                for (x in 0 until widthBytes) {
                    var byteValue = 0
                    for (bit in 0 until 8) {
                        val pixelX = x * 8 + bit
                        if (pixelX < width && y < height) {
                            // 배열 범위 체크
                            val pixelIndex = y * width + pixelX
                            if (pixelIndex < monochromePixels.size && monochromePixels[pixelIndex]) {  // 검은 픽셀
                                // The most significant bit is the leftmost pixel of the eight.
                                byteValue = byteValue or (1 shl (7 - bit))
                            }
                        }
                    }
                    commands.add(byteValue.toByte())
                }
            }
            
            // The 8 header bytes are GS v 0 m, then the width and height fields, two bytes each.
            Log.d("EscPosCommands", "Generated raster data: ${commands.size} bytes total, ${commands.size - 8} bytes image data")
            
            Log.d("EscPosCommands", "Generated ${commands.size} bytes of raster data")
            return commands.toByteArray()
            
        } catch (e: Exception) {
            Log.e("EscPosCommands", "Error processing image", e)
            // On any failure this returns an empty array rather than throwing, so the caller sends
            // no image bytes.
            return ByteArray(0)
        }
    }
    
    /**
     * Bitmap 크기 조정
     */
    private fun resizeBitmap(bitmap: android.graphics.Bitmap, maxWidth: Int): android.graphics.Bitmap {
        val width = bitmap.width
        val height = bitmap.height
        
        // The image is only ever scaled down. A 768x1000 bitmap with maxWidth 384 becomes 384x500,
        // and narrower bitmaps pass through at their own width.
        return if (width > maxWidth) {
            val ratio = maxWidth.toFloat() / width
            val newHeight = (height * ratio).toInt()
            android.graphics.Bitmap.createScaledBitmap(bitmap, maxWidth, newHeight, true)
        } else {
            bitmap
        }
    }
    
    /**
     * Bitmap을 흑백으로 변환
     */
    private fun convertToMonochrome(bitmap: android.graphics.Bitmap): BooleanArray {
        // HARDWARE 비트맵을 SOFTWARE 비트맵으로 변환
        val softwareBitmap = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O &&
            bitmap.config == android.graphics.Bitmap.Config.HARDWARE) {
            Log.d("EscPosCommands", "Converting HARDWARE bitmap to software bitmap")
            // getPixels cannot read HARDWARE bitmaps, so a readable ARGB_8888 copy is made first.
            bitmap.copy(android.graphics.Bitmap.Config.ARGB_8888, false)
        } else {
            bitmap
        }
        
        val width = softwareBitmap.width
        val height = softwareBitmap.height
        val pixels = IntArray(width * height)
        
        softwareBitmap.getPixels(pixels, 0, width, 0, 0, width, height)
        
        val monochromePixels = BooleanArray(width * height)
        
        try {
            // Alpha is ignored, so a fully transparent pixel stored as 0x00000000 reads as gray 0
            // and prints black.
            for (i in pixels.indices) {
                val pixel = pixels[i]
                
                // 색상 추출
                val red = android.graphics.Color.red(pixel)
                val green = android.graphics.Color.green(pixel)
                val blue = android.graphics.Color.blue(pixel)
                
                // 그레이스케일 값 계산 (가중 평균)
                val gray = (0.299 * red + 0.587 * green + 0.114 * blue).toInt()
                
                // 임계값 128로 이진화 (검은 픽셀이면 true)
                monochromePixels[i] = gray < 128
            }
        } finally {
            // 변환된 비트맵 메모리 해제 (원본이 아닌 경우에만)
            if (softwareBitmap != bitmap && !softwareBitmap.isRecycled) {
                // Only the copy made above is recycled. The caller's bitmap is never touched here.
                softwareBitmap.recycle()
            }
        }
        
        return monochromePixels
    }
    
    /**
     * 줄 가운데 정렬을 위한 공백 계산
     */
    fun getCenterPadding(text: String, lineWidth: Int = 32): String {
        val textLength = text.length
        // Length counts chars, not printed cell widths, and odd leftover space is rounded down, so
        // text of 5 chars on 32 columns gets 13 spaces.
        if (textLength >= lineWidth) return ""
        
        val padding = (lineWidth - textLength) / 2
        return " ".repeat(padding)
    }
    
    /**
     * 구분선 생성
     */
    fun getDashLine(lineWidth: Int = 32): String {
        return "-".repeat(lineWidth)
    }
    
    /**
     * 빈 줄들
     */
    fun getEmptyLines(count: Int = 1): ByteArray {
        // A count of 0 gives an empty array. A negative count throws.
        val result = ByteArray(count)
        for (i in result.indices) {
            result[i] = LF
        }
        return result
    }
    
    /**
     * 한글 텍스트를 다양한 인코딩으로 시도
     */
    fun encodeKoreanText(text: String): ByteArray {
        try {
            // 1. 순수 ASCII만 있는 경우 ASCII로 처리
            if (text.all { it.code < 128 }) {
                Log.d("EscPosCommands", "Using ASCII encoding for: $text")
                return text.toByteArray(Charset.forName("US-ASCII"))
            }
            
            // 2. ASCII 외 문자가 포함된 경우 다양한 한글 인코딩 시도
            Log.d("EscPosCommands", "Trying multiple encodings for Korean text: $text")
            
            // EUC-KR 시도
            try {
                // String encoding replaces characters it cannot map instead of throwing, so CP949
                // is only reached when the EUC-KR charset itself is unavailable.
                val result = text.toByteArray(Charset.forName("EUC-KR"))
                Log.d("EscPosCommands", "Successfully encoded with EUC-KR: ${result.size} bytes")
                return result
            } catch (e: Exception) {
                Log.w("EscPosCommands", "EUC-KR encoding failed", e)
            }
            
            // CP949 시도
            try {
                val result = text.toByteArray(Charset.forName("CP949"))
                Log.d("EscPosCommands", "Successfully encoded with CP949: ${result.size} bytes")
                return result
            } catch (e: Exception) {
                Log.w("EscPosCommands", "CP949 encoding failed", e)
            }
            
            // UTF-8 시도 (마지막 폴백)
            return text.toByteArray(Charset.forName("UTF-8"))
            
        } catch (e: Exception) {
            Log.e("EscPosCommands", "All encoding attempts failed, using system default", e)
            // This path is reached only when every named charset lookup throws, and it uses the
            // platform default charset.
            return text.toByteArray()
        }
    }
    
    /**
     * 한글 명령어 생성 (한글 문자셋 설정 + 텍스트)
     */
    fun getKoreanTextCommand(text: String): ByteArray {
        // Only Hangul syllables in U+AC00..U+D7AF trigger the Korean charset command. Other
        // non-ASCII text is still encoded, but without it.
        val hasKorean = text.any { it.code in 0xAC00..0xD7AF }
        
        return if (hasKorean) {
            // 한글이 포함된 경우: 한글 문자셋 설정 후 텍스트 출력
            SET_KOREAN_CHARSET + encodeKoreanText(text)
        } else {
            // 한글이 없는 경우: 일반 텍스트 출력
            encodeKoreanText(text)
        }
    }
}
