package com.dratetia.smileprintauto.woosim_sdk.printer

import android.content.Context
import android.graphics.Bitmap
import android.os.Handler
import android.os.HandlerThread
import android.util.Log
import com.woosim.printer.WoosimImage
import kotlinx.coroutines.delay

/**
 * Woosim 프린터 전용 고화질 인쇄 클래스
 */
class WoosimHighQualityPrinter(private var context: Context? = null){

    // 상태 변수
    private var isConnected = false

    // 프린터 정보
    private var printerModel = ""
    private var firmwareVerison  = ""

    // 스레드 및 핸들러
    private var notificationThread: Thread? = null
    private var hThreadEvent: HandlerThread? = null
    private var hEventHandler: Handler? = null

    /**
     * WoosimImage API로 비트맵 인쇄
     */
    private suspend fun printBitmapUsingWoosimImage(bitmap: Bitmap): Boolean {
        // Any exception, including a division by zero from a zero-width bitmap in the estimates
        // below, becomes false instead of reaching the caller.
        return try {
            Log.d(TAG, "WoosimImage API 사용하여 인쇄: ${bitmap.width}x${bitmap.height}")

            // 프린터 초기화
            val initCmd = byteArrayOf(ESC, '@'.code.toByte())
            safeWrite(initCmd)
            delay(500)  // 안정화를 위해 대기

            // WoosimImage.printBitmap으로 이미지 데이터 생성
            Log.d(TAG, "=== WoosimImage.printBitmap 호출 ===")
            Log.d(TAG, "WoosimImage 매개변수: x=0, y=0, width=${bitmap.width}, height=${bitmap.height}")

            // 입력 비트맵 정보
            val originalBitmapWidth = bitmap.width
            val originalBitmapHeight = bitmap.height
            val bitmapConfig = bitmap.config
            Log.d(TAG, "WoosimImage 입력 비트맵 정보: ${originalBitmapWidth}x${originalBitmapHeight}, config=${bitmapConfig}")

            val imageData = WoosimImage.printBitmap(0, 0, bitmap.width, bitmap.height, bitmap)
            Log.d(TAG, "WoosimImage.printBitmap 결과 데이터 크기: ${imageData.size} bytes")
            
            // 예상 데이터 크기 정보 로깅
            val expectedMonochromeSize = (bitmap.width * bitmap.height) / 8
            val expectedByteSize = bitmap.width * bitmap.height
            val expectedColorSize = bitmap.width * bitmap.height * 3
            // This assumes 24-dot bands of 3 bytes per column plus per-row overhead. For example,
            // a height of 100 gives (4+1)*width*3+100.
            val expectedESCPOSSize = (bitmap.height / 24 + 1) * bitmap.width * 3 + bitmap.height
            
            Log.d(TAG, "WoosimImage 기대 데이터 크기:")
            Log.d(TAG, "  - 1비트 모노크롬: ${expectedMonochromeSize} bytes")
            Log.d(TAG, "  - 8비트 그레이스케일: ${expectedByteSize} bytes")
            Log.d(TAG, "  - 24비트 RGB: ${expectedColorSize} bytes")
            Log.d(TAG, "  - ESC/POS 예상: ${expectedESCPOSSize} bytes")
            Log.d(TAG, "  - 실제 생성: ${imageData.size} bytes")
            
            // WoosimImage 데이터 형식 분석을 위한 비트맵 높이 추정
            val estimatedHeightFromMonochrome = (imageData.size * 8) / bitmap.width
            val estimatedHeightFromByte = imageData.size / bitmap.width
            Log.d(TAG, "WoosimImage 데이터로 추정한 높이:")
            Log.d(TAG, "  - 1비트 가정시: ${estimatedHeightFromMonochrome} 픽셀 (vs 실제 ${bitmap.height})")
            Log.d(TAG, "  - 8비트 가정시: ${estimatedHeightFromByte} 픽셀 (vs 실제 ${bitmap.height})")

            // 데이터 시작 부분 로그 (처음 100바이트)
            val dataPreviewSize = minOf(100, imageData.size)
            val dataHex = imageData.take(dataPreviewSize).joinToString(" ") { "%02X".format(it) }
            Log.d(TAG, "WoosimImage 데이터 시작 100바이트: $dataHex")

            if (imageData.size > 200) {
                val dataEnd = imageData.takeLast(100).joinToString(" ") { "%02X".format(it) }
                Log.d(TAG, "WoosimImage 데이터 끝 100바이트: $dataEnd")
            }

            // 높이 검증: 실제 생성된 데이터가 원본 높이의 20%만 처리하는지 확인
            val height20Percent = (originalBitmapHeight * 0.2).toInt()
            val expected20PercentDataSize = (originalBitmapWidth * height20Percent) / 8
            Log.d(TAG, "*** 높이 20% 제한 검사 ***")
            Log.d(TAG, "20% 높이: $height20Percent 픽셀")
            Log.d(TAG, "20% 예상 데이터: $expected20PercentDataSize bytes")
            Log.d(TAG, "실제 데이터: ${imageData.size} bytes")
            
            // The check assumes 1-bit data. For a 576x1000 bitmap, 20% is 200 rows, or 576*200/8 =
            // 14400 bytes. Any output up to 17280 bytes (14400 * 1.2) is treated as truncated,
            // against 72000 bytes for the full height.
            if (imageData.size <= expected20PercentDataSize * 1.2) {
                Log.w(TAG, "*** 경고: WoosimImage API가 20% 높이만 처리한 것으로 보임! ***")
                Log.w(TAG, "*** ESC * 방식으로 전환 권장 ***")
                Log.w(TAG, "*** WoosimImage API 사용을 중단하고 false 반환 ***")
                
                // This early false comes after ESC @ has been sent but before any image bytes, so
                // the caller can switch to another method on a reset printer.
                return false
            } else {
                Log.d(TAG, "✓ WoosimImage 데이터 크기 검증 통과 - 정상 처리 진행")
            }

            // 작은 청크 크기로 데이터를 나누어 전송
            val chunkSize = 512
            var pos = 0
            
            Log.d(TAG, "WoosimImage 전체 데이터 전송 시작: ${imageData.size} bytes (청크: ${chunkSize}bytes)")
            
            // pos advances in steps of 512, so it stays a multiple of 512 until the last, shorter
            // chunk.
            while (pos < imageData.size) {
                val end = minOf(pos + chunkSize, imageData.size)
                val chunk = imageData.sliceArray(pos until end)
                val writeResult = safeWrite(chunk)
                
                if (!writeResult) {
                    Log.e(TAG, "WoosimImage 데이터 전송 실패 at ${pos}/${imageData.size} bytes")
                    return false
                }
                
                pos = end
                
                // 진행 상황 로그
                if (pos % (chunkSize * 2) == 0 || pos == imageData.size) {
                    val progress = (pos * 100) / imageData.size
                    Log.d(TAG, "WoosimImage 전송 진행률: $progress% ($pos/${imageData.size} bytes)")
                }
                
                // 청크 간 대기
                val waitTime = when {
                    // Only the final chunk can be shorter than 512 bytes.
                    chunk.size < chunkSize -> 10L  // 마지막 청크는 빠르게
                    else -> 20L
                }
                delay(waitTime)
                
                // 매 20청크마다 버퍼 안정화를 위한 추가 대기
                if (pos % (chunkSize * 20) == 0 && pos > 0) {
                    Log.d(TAG, "WoosimImage 버퍼 안정화 대기 (${pos} bytes 전송 완료)")
                    delay(200)  // 버퍼 안정화를 위한 추가 대기
                }
            }
            
            Log.d(TAG, "WoosimImage 전체 데이터 전송 완료: $pos bytes")
            
            // 이미지 전송 완료 후 종료 신호 전송
            val endCommands = listOf(
                byteArrayOf(0x0A),  // Line Feed
                byteArrayOf(0x0D),  // Carriage Return  
                byteArrayOf(0x0A)   // 추가 Line Feed
            )
            
            // A failed end command is only logged, so the method still returns true.
            for (cmd in endCommands) {
                val endResult = safeWrite(cmd)
                if (!endResult) {
                    Log.w(TAG, "완료 신호 전송 실패, 계속 진행")
                }
                delay(50)
            }

            // 전송 완료 검증 (결과와 관계없이 계속 진행)
            verifyTransmissionComplete()
            
            // 프린터 내부 처리 완료 대기
            delay(2000)
            Log.d(TAG, "WoosimImage API 인쇄 완료")

            // This is reached whatever verifyTransmissionComplete found.
            true

        } catch (e: Exception) {
            Log.e(TAG, "WoosimImage API 인쇄 실패", e)
            false
        }
    }

    companion object {
        private const val TAG = "WoosimHighQualityPrinter"
        const val ESC = 0x1B.toByte()
    }
}
