/*
 * Builds ESC/POS byte sequences for a receipt printer: fixed command arrays, a raster image
 * encoder and text helpers. An image goes through rasterBitImage, which shrinks it with
 * resizeBitmap and turns it into one dark-or-light flag per pixel with convertToMonochrome. It
 * then packs those flags eight to a byte after a GS v 0 header. Text goes through
 * getKoreanTextCommand, which adds the Korean charset command only when Hangul syllables are
 * present and lets encodeKoreanText pick the byte encoding. The object keeps no state between
 * calls.
 */
package com.dratetia.smileprintauto.woosim_sdk.printer

import android.graphics.Bitmap
import android.graphics.Color
import android.util.Log
import java.nio.charset.Charset

/**
 * The command constants are plain ByteArrays shared by every caller, so writing into one changes
 * it for all later uses.
 */
object EscPosCommands {

    // 기본 제어 문자
    const val ESC = 0x1B.toByte()
    const val GS = 0x1D.toByte()
    const val FF = 0x0C.toByte()  // Form Feed
    const val CR = 0x0D.toByte()  // Carriage Return
    const val LF = 0x0A.toByte()  // Line Feed
    const val HT = 0x09.toByte()  // Horizontal Tab

    // 프린터 초기화
    val INIT = byteArrayOf(ESC, 0x40)

    // 정렬 명령
    val ALIGN_LEFT = byteArrayOf(ESC, 0x61, 0x00)
    val ALIGN_CENTER = byteArrayOf(ESC, 0x61, 0x01)
    val ALIGN_RIGHT = byteArrayOf(ESC, 0x61, 0x02)

    // 폰트 크기
    val FONT_SIZE_NORMAL = byteArrayOf(ESC, 0x21, 0x00)
    val FONT_SIZE_DOUBLE_HEIGHT = byteArrayOf(ESC, 0x21, 0x10)
    val FONT_SIZE_DOUBLE_WIDTH = byteArrayOf(ESC, 0x21, 0x20)
    val FONT_SIZE_DOUBLE = byteArrayOf(ESC, 0x21, 0x30)

    // 텍스트 스타일
    val BOLD_ON = byteArrayOf(ESC, 0x45, 0x01)
    val BOLD_OFF = byteArrayOf(ESC, 0x45, 0x00)
    val UNDERLINE_ON = byteArrayOf(ESC, 0x2D, 0x01)
    val UNDERLINE_OFF = byteArrayOf(ESC, 0x2D, 0x00)

    // 용지 절단
    val CUT_PAPER = byteArrayOf(GS, 0x56, 0x41, 0x00)
    val CUT_PAPER_PARTIAL = byteArrayOf(GS, 0x56, 0x42, 0x01)

    // 줄 간격
    val LINE_SPACING_DEFAULT = byteArrayOf(ESC, 0x32)
    val LINE_SPACING_NARROW = byteArrayOf(ESC, 0x33, 0x10)

    // 현금 서랍 열기 (필요한 경우)
    val OPEN_DRAWER = byteArrayOf(ESC, 0x70, 0x00, 0x19, 0xFA.toByte())

    // 한국어 문자 인코딩 설정
    val SET_KOREAN_CHARSET = byteArrayOf(ESC, 0x74, 0x10)  // 한국어 문자셋 설정
    val SET_DEFAULT_CHARSET = byteArrayOf(ESC, 0x74, 0x00) // 기본 설정

    /**
     * Returns the full command (8 header bytes plus widthBytes*height data bytes), or an empty
     * array if any step throws, so callers must check for empty output rather than catch an
     * exception.
     */
    fun rasterBitImage(bitmap: Bitmap, maxWidth: Int = 384): ByteArray {
        try {
            // 이미지 크기 조정
            val resizedBitmap = resizeBitmap(bitmap, maxWidth)
            val width = resizedBitmap.width
            val height = resizedBitmap.height

            Log.d("EscPosCommands", "Processing image: ${width}x${height}")

            // RGB를 단색으로 변환
            val monoPixels = convertToMonochrome(resizedBitmap)

            // ESC/POS 래스터 이미지 명령 생성
            val commands = mutableListOf<Byte>()

            // GS v 0 - 래스터 이미지 인쇄 명령
            commands.addAll(byteArrayOf(GS, 0x76, 0x30, 0x00).toList())

            // 이미지 폭 (8의 배수로 올림)
            val alignedWidth = (width + 7) and 0xFFF8
            val widthBytes = alignedWidth / 8

            // 폭 정보를 명확히 설정
            Log.d("EscPosCommands", "Image dimensions - original: ${width}x${height}, aligned: ${alignedWidth}x${height}, widthBytes: $widthBytes")

            // 폭 (리틀 엔디안)
            commands.add((widthBytes and 0xFF).toByte())
            commands.add(((widthBytes shr 8) and 0xFF).toByte())

            // 높이 (리틀 엔디안)
            commands.add((height and 0xFF).toByte())
            commands.add(((height shr 8) and 0xFF).toByte())

            // 비트맵 데이터 생성
            for (y in 0 until height) {
                for (x in 0 until widthBytes) {
                    var byteData = 0

                    for (bit in 0 until 8) {
                        val pixelX = x * 8 + bit
                        if (pixelX < width && y < height) {
                            val pixelIndex = y * width + pixelX
                            if (pixelIndex < monoPixels.size && monoPixels[pixelIndex]) {
                                // The leftmost pixel of each group of eight goes to the top bit
                                // (bit 0 sets 0x80), and a set bit marks a dark dot.
                                byteData = byteData or (1 shl (7 - bit))
                            }
                        }
                    }

                    commands.add(byteData.toByte())
                }
            }

            Log.d("EscPosCommands", "Generated raster data: ${commands.size} bytes total, ${commands.size - 8} bytes image data")  // 헤더 8바이트 제외

            Log.d("EscPosCommands", "Generated ${commands.size} bytes of raster data")
            return commands.toByteArray()
        } catch (e: Exception) {
            Log.e("EscPosCommands", "Error processing image", e)
            return byteArrayOf()
        }
    }

    private fun resizeBitmap(bitmap: Bitmap, maxWidth: Int): Bitmap {
        val width = bitmap.width
        val height = bitmap.height

        // Only shrinks, so narrower images pass through unscaled. Example: 800x1000 with maxWidth
        // 384 gives ratio 0.48 and a 384x480 copy, with the height truncated toward zero.
        if (width <= maxWidth) return bitmap

        val ratio = maxWidth.toFloat() / width
        val newHeight = (height * ratio).toInt()

        return Bitmap.createScaledBitmap(bitmap, maxWidth, newHeight, true)
    }

    private fun convertToMonochrome(bitmap: Bitmap): BooleanArray {
        val width = bitmap.width
        val height = bitmap.height

        // HARDWARE config 비트맵을 복사하여 소프트웨어 비트맵으로 변환
        val softwareBitmap = if (bitmap.config == Bitmap.Config.HARDWARE) {
            Log.d("EscPosCommands", "Converting HARDWARE bitmap to software bitmap")
            bitmap.copy(Bitmap.Config.ARGB_8888, false)
        } else {
            bitmap
        }

        val pixels = IntArray(width * height)
        softwareBitmap.getPixels(pixels, 0, width, 0, 0, width, height)

        val monoPixels = BooleanArray(width * height)

        try {
            // 그레이스케일 변환 및 임계값 적용
            for (i in pixels.indices) {
                val pixel = pixels[i]
                val red = Color.red(pixel)
                val green = Color.green(pixel)
                val blue = Color.blue(pixel)

                // 그레이스케일 변환 (ITU-R BT.601 가중치)
                val gray = (0.299 * red + 0.587 * green + 0.114 * blue).toInt()

                // 임계값을 128로 설정하여 단색 변환
                monoPixels[i] = gray < 128
            }
        } finally {
            // 임시로 생성한 소프트웨어 비트맵 정리
            if (softwareBitmap != bitmap && !softwareBitmap.isRecycled) {
                softwareBitmap.recycle()
            }
        }

        return monoPixels
    }

    /**
     * Returns only the left padding, rounded down: a 10-character text on a 32-column line gets 11
     * spaces. Length counts UTF-16 chars, not how wide the printer draws them.
     */
    fun getCenterPadding(text: String, lineWidth: Int = 32): String {
        val textLength = text.length
        if (textLength >= lineWidth) return ""

        val padding = (lineWidth - textLength) / 2
        return " ".repeat(padding)
    }

    fun getDashLine(lineWidth: Int = 32): String {
        return "-".repeat(lineWidth)
    }

    /**
     * Produces count LF bytes; 0 gives an empty array and a negative count throws.
     */
    fun getEmptyLines(count: Int = 1): ByteArray {
        return ByteArray(count) { LF }
    }

    /**
     * 한국어 텍스트를 프린터에 전송할 수 있는 바이트 배열로 변환
     */
    fun encodeKoreanText(text: String): ByteArray {
        return try {
            // 모든 문자가 ASCII이면 단순 ASCII 처리
            if (text.all { it.code < 128 }) {
                Log.d("EscPosCommands", "Using ASCII encoding for: $text")
                text.toByteArray(Charset.forName("US-ASCII"))
            } else {
                // 한국어가 포함된 경우 다양한 인코딩 시도
                Log.d("EscPosCommands", "Trying multiple encodings for Korean text: $text")

                // String.toByteArray replaces characters a charset cannot map instead of throwing.
                // So the CP949 and UTF-8 fallbacks run only when a charset is unavailable on the
                // device, not when a character is missing from EUC-KR.
                try {
                    // EUC-KR 시도
                    val eucKrBytes = text.toByteArray(Charset.forName("EUC-KR"))
                    Log.d("EscPosCommands", "Successfully encoded with EUC-KR: ${eucKrBytes.size} bytes")
                    eucKrBytes
                } catch (e: Exception) {
                    Log.w("EscPosCommands", "EUC-KR encoding failed", e)

                    try {
                        // CP949 시도
                        val cp949Bytes = text.toByteArray(Charset.forName("CP949"))
                        Log.d("EscPosCommands", "Successfully encoded with CP949: ${cp949Bytes.size} bytes")
                        cp949Bytes
                    } catch (e2: Exception) {
                        Log.w("EscPosCommands", "CP949 encoding failed", e2)

                        // 마지막으로 UTF-8 시도
                        text.toByteArray(Charset.forName("UTF-8"))
                    }
                }
            }
        } catch (e: Exception) {
            // Reached only if even the ASCII or UTF-8 lookup throws; it falls back to the platform
            // default charset, which on Android is UTF-8.
            Log.e("EscPosCommands", "All encoding attempts failed, using system default", e)
            text.toByteArray()
        }
    }

    /**
     * 한국어 텍스트 출력을 위한 ESC/POS 명령어 생성
     */
    fun getKoreanTextCommand(text: String): ByteArray {
        // The range covers precomposed Hangul syllables only, so text whose only non-ASCII
        // characters are, for example, standalone jamo is encoded without the charset command.
        val hasKorean = text.any { it in '\uAC00'..'\uD7AF' }

        return if (hasKorean) {
            // 한국어가 있으면 한국어 문자셋 설정 + 텍스트
            SET_KOREAN_CHARSET + encodeKoreanText(text)
        } else {
            // 한국어가 없으면 텍스트만
            encodeKoreanText(text)
        }
    }
}
