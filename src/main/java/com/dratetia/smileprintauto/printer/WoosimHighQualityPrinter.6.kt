package com.dratetia.smileprintauto.printer

import android.graphics.Bitmap
import android.util.Log
import com.woosim.printer.WoosimImage
import kotlinx.coroutines.delay

class WoosimHighQualityPrinter {

    companion object {
        private const val TAG = "WoosimHighQualityPrinter"
    }

    /**
     * WoosimImage API를 사용한 인쇄 (20% 높이 문제 진단)
     */
    private suspend fun printBitmapUsingWoosimImage(bitmap: Bitmap): Boolean {
        return try {
            Log.d(TAG, "WoosimImage API 사용하여 인쇄: ${bitmap.width}x${bitmap.height}")

            // 프린터 초기화
            val initCommand = byteArrayOf(0x1B, 0x40) // ESC @
            // The init write result is not checked. The 500 ms pause comes before any image data.
            safeWrite(initCommand)
            delay(500)

            // *** 비트맵을 WoosimImage 데이터로 변환 ***
            Log.d(TAG, "=== WoosimImage.printBitmap 호출 ===")
            Log.d(TAG, "WoosimImage 매개변수: x=0, y=0, width=${bitmap.width}, height=${bitmap.height}")
            Log.d(TAG, "WoosimImage 입력 비트맵 정보: ${bitmap.width}x${bitmap.height}, config=${bitmap.config}")

            val imageData = WoosimImage.printBitmap(0, 0, bitmap.width, bitmap.height, bitmap)
            Log.d(TAG, "WoosimImage.printBitmap 결과 데이터 크기: ${imageData.size} bytes")

            // *** 예상 데이터 크기 계산 및 비교 ***
            val expectedSize1bit = (bitmap.width * bitmap.height) / 8  // 1비트 모노크롬
            val expectedSize8bit = bitmap.width * bitmap.height        // 8비트 그레이스케일  
            val expectedSize24bit = bitmap.width * bitmap.height * 3   // 24비트 RGB
            // This estimate allows width*3 bytes per 24-dot band plus one byte per row. For
            // example, 576x1000 gives 42 bands, 72576 bytes plus 1000, which is 73576.
            val expectedSizeESC = (bitmap.height/24 + 1) * bitmap.width * 3 + bitmap.height // ESC/POS

            Log.d(TAG, "WoosimImage 기대 데이터 크기:")
            Log.d(TAG, "  - 1비트 모노크롬: ${expectedSize1bit} bytes")
            Log.d(TAG, "  - 8비트 그레이스케일: ${expectedSize8bit} bytes")
            Log.d(TAG, "  - 24비트 RGB: ${expectedSize24bit} bytes")
            Log.d(TAG, "  - ESC/POS 예상: ${expectedSizeESC} bytes")
            Log.d(TAG, "  - 실제 생성: ${imageData.size} bytes")

            // *** 20% 높이 제한 의심 패턴 분석 ***
            val actualHeight1bit = imageData.size * 8 / bitmap.width  // 1비트 가정시 높이
            val actualHeight8bit = imageData.size / bitmap.width      // 8비트 가정시 높이

            Log.d(TAG, "WoosimImage 데이터로 추정한 높이:")
            Log.d(TAG, "  - 1비트 가정시: ${actualHeight1bit} 픽셀 (vs 실제 ${bitmap.height})")
            Log.d(TAG, "  - 8비트 가정시: ${actualHeight8bit} 픽셀 (vs 실제 ${bitmap.height})")

            // 데이터 샘플 확인
            val sampleSize = kotlin.math.min(100, imageData.size)
            val sample = imageData.take(sampleSize).joinToString(" ") { "%02X".format(it) }
            Log.d(TAG, "WoosimImage 데이터 시작 100바이트: $sample")

            // The end sample is taken only above 200 bytes, so it never overlaps the first 100
            // bytes.
            if (imageData.size > 200) {
                val endSample = imageData.takeLast(100).joinToString(" ") { "%02X".format(it) }
                Log.d(TAG, "WoosimImage 데이터 끝 100바이트: $endSample")
            }

            // *** 20% 높이 문제 검증 및 방지 ***
            val twentyPercentHeight = (bitmap.height * 0.2).toInt()
            val twentyPercentExpectedSize = (bitmap.width * twentyPercentHeight) / 8

            Log.d(TAG, "*** 높이 20% 제한 검사 ***")
            Log.d(TAG, "20% 높이: ${twentyPercentHeight} 픽셀")
            Log.d(TAG, "20% 예상 데이터: ${twentyPercentExpectedSize} bytes")
            Log.d(TAG, "실제 데이터: ${imageData.size} bytes")

            // Data no larger than 1.2 times a 1-bit image of 20% of the height counts as
            // truncated, and the method returns false before sending anything. For example,
            // 576x1000 gives a 200-pixel height, 14400 bytes and a 17280-byte limit.
            if (imageData.size <= twentyPercentExpectedSize * 1.2) { // 20% 추가 여유
                Log.w(TAG, "*** 경고: WoosimImage API가 20% 높이만 처리한 것으로 보임! ***")
                Log.w(TAG, "*** ESC * 방식으로 전환 권장 ***")
                Log.w(TAG, "*** WoosimImage API 사용을 중단하고 false 반환 ***")
                return false // WoosimImage API 사용 중단
            } else {
                Log.d(TAG, "✓ WoosimImage 데이터 크기 검증 통과 - 정상 처리 진행")
            }

            // 청킹 방식으로 전송
            val chunkSize = 256
            var offset = 0

            Log.d(TAG, "WoosimImage 전체 데이터 전송 시작: ${imageData.size} bytes (청크: ${chunkSize}bytes)")

            while (offset < imageData.size) {
                // 전송 실패 감지를 위한 추가 검증
                if (offset % (imageData.size / 10 + 1) == 0 && offset > 0) {
                    // 10% 진행마다 연결 상태 확인
                    if (!isOutputStreamValid()) {
                        Log.e(TAG, "WoosimImage 전송 중 연결 끊김 at $offset bytes")
                        return false
                    }
                }

                val remaining = imageData.size - offset
                val currentChunkSize = kotlin.math.min(chunkSize, remaining)
                val chunk = imageData.sliceArray(offset until offset + currentChunkSize)

                // Any failed chunk aborts with false. Bytes already written stay sent.
                val writeResult = safeWrite(chunk)
                if (!writeResult) {
                    Log.e(TAG, "WoosimImage 데이터 전송 실패 at $offset/${imageData.size} bytes")
                    return false
                }

                offset += currentChunkSize

                // 진행률 로그
                if (offset % (chunkSize * 4) == 0 || offset == imageData.size) {
                    // Progress is logged every 1024 bytes and once at the end. Multiplying by 100
                    // first keeps integer precision.
                    val progress = (offset * 100) / imageData.size
                    Log.d(TAG, "WoosimImage 전송 진행률: $progress% (${offset}/${imageData.size} bytes)")
                }

                // *** 버퍼 대기 시간 ***
                val delay = if (currentChunkSize < chunkSize) 20L else 35L // 동적 지연 시간
                delay(delay)

                // 주기적 안정화 대기
                if (offset % (chunkSize * 16) == 0 && offset > 0) { // 4KB마다
                    Log.d(TAG, "WoosimImage 버퍼 안정화 대기 (${offset} bytes 전송 완료)")
                    delay(300) // 300ms 대기
                }
            }

            Log.d(TAG, "WoosimImage 전체 데이터 전송 완료: $offset bytes")
            
            // 추가 신호 전송
            val endSignals = listOf(
                byteArrayOf(0x0A), // LF
                byteArrayOf(0x0D), // CR  
                byteArrayOf(0x0A)  // 추가 LF
            )
            
            // Failed end signals are only logged and never turn the result into false.
            endSignals.forEach { signal ->
                val signalResult = safeWrite(signal)
                if (!signalResult) {
                    Log.w(TAG, "완료 신호 전송 실패, 계속 진행")
                }
                delay(50)
            }
            
            // 버퍼 완전 비우기 확인
            verifyTransmissionComplete()

            // Success is reported only after this fixed 2 s wait.
            delay(2000) // 기본 안정화 시간

            Log.d(TAG, "WoosimImage API 인쇄 완료")
            true
        } catch (e: Exception) {
            Log.e(TAG, "WoosimImage API 인쇄 실패", e)
            false
        }
    }

}
