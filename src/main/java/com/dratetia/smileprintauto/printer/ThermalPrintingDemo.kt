/*
 * Runs a set of printer demos that print text headers and images under different
 * image-optimization choices, then report each run's timing and outcome as more printed lines.
 * Each suspend demo switches to Dispatchers.IO and prints a header. It then loops over types,
 * settings or bitmaps, pausing with delay between items. The custom-settings and benchmark demos
 * call ThermalImageOptimizer directly and recycle each result once its fields have been read.
 * createTestImages builds four synthetic bitmaps in memory, which can be passed to the demos that
 * take a list.
 */
package com.dratetia.smileprintauto.printer

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * 열전사 프린터 개선 사항 사용 데모
 * 
 * 이 클래스는 기본 최적화 기능들을 실제로 어떻게 사용하는지
 * 보여주는 예제 코드입니다.
 */
class ThermalPrintingDemo(private val context: Context) {
    
    companion object {
        private const val TAG = "ThermalPrintingDemo"
    }
    
    /**
     * Every demo sends its output through this one instance, so a demo's printText and image calls
     * appear in the order they are made.
     */
    internal val printer = WoosimLibPrinter()
    
    /**
     * 기본 최적화 - 가장 간단한 사용법
     */
    suspend fun demonstrateBasicOptimization(originalBitmap: Bitmap): Boolean {
        Log.d(TAG, "=== 기본 최적화 데모 시작 ===")
        
        // The Boolean from printOptimizedImage is returned unchanged. There is no try/catch here,
        // so an exception reaches the caller instead of becoming false as in the other demos.
        return withContext(Dispatchers.IO) {
            // 기본 최적화 함수 사용
            
            // 기본 최적화 수행
            printer.printOptimizedImage(
                bitmap = originalBitmap,
                optimizationType = ImageOptimizationType.BALANCED
            )
        }
    }
    
    /**
     * 다른 최적화 타입 비교
     */
    suspend fun demonstrateOptimizationComparison(originalBitmap: Bitmap): Boolean {
        Log.d(TAG, "=== 최적화 타입 비교 데모 시작 ===")
        
        return withContext(Dispatchers.IO) {
            
            try {
                // The numeric and boolean arguments go to printText unchanged; header lines pass
                // them, while plain body lines use the defaults.
                printer.printText("🔍 최적화 타입 비교", 1, 1, true)
                printer.printText("=".repeat(40), 1)
                printer.printText("원본 이미지: ${originalBitmap.width}x${originalBitmap.height}")
                printer.printText("")
                
                // The list order sets the print order, and each pair holds the type to apply and
                // the label printed for it.
                val optimizationTypes = listOf(
                    ImageOptimizationType.FAST to "⚡ 고속 최적화",
                    ImageOptimizationType.TEXT to "📝 텍스트 최적화",
                    ImageOptimizationType.BARCODE to "📱 바코드 최적화",
                    ImageOptimizationType.BALANCED to "⚖️ 균형 최적화",
                    ImageOptimizationType.MAXIMUM_QUALITY to "💎 최고 품질"
                )
                
                for ((type, title) in optimizationTypes) {
                    
                    Log.d(TAG, "최적화 타입 테스트: $type")
                    
                    // 시간 측정
                    val startTime = System.currentTimeMillis()
                    // The measured time covers everything printOptimizedImage does before it
                    // returns; for example, a start of 1000 and an end of 1350 print as 350ms. The
                    // image is printed before its title and timing lines.
                    val success = printer.printOptimizedImage(
                        bitmap = originalBitmap,
                        optimizationType = type
                    )
                    val processingTime = System.currentTimeMillis() - startTime
                    
                    // 결과 출력
                    printer.printText("-".repeat(30))
                    printer.printText(title, 1, 0, true)
                    printer.printText("처리시간: ${processingTime}ms")
                    printer.printText("결과: ${if (success) "성공" else "실패"}")
                    printer.printText("")
                    
                    // 각 이미지 사이의 간격
                    delay(100)
                }
                
                Log.d(TAG, "최적화 타입 비교 데모 완료")
                // True only means no exception escaped the loop; a type whose print returned false
                // is still reported as "실패" and does not change this result.
                true
                
            } catch (e: Exception) {
                Log.e(TAG, "최적화 타입 비교 데모 실패", e)
                false
            }
        }
    }
    
    /**
     * 자동 최적화 데모
     */
    suspend fun demonstrateAutoOptimization(testImages: List<Bitmap>): Boolean {
        Log.d(TAG, "=== 자동 최적화 데모 시작 ===")
        
        return withContext(Dispatchers.IO) {
            try {
                printer.printText("🤖 자동 최적화 데모", 1, 1, true)
                printer.printText("=".repeat(40), 1)
                printer.printText("이미지 분석을 통한 자동 최적화 선택")
                printer.printText("")
                
                // With an empty list, only the header is printed and the demo returns true.
                testImages.forEachIndexed { index, bitmap ->
                    
                    Log.d(TAG, "자동 최적화 테스트 ${index + 1}/${testImages.size}")
                    
                    // 최적 처리 타입 감지
                    val detectedType = bitmap.detectOptimalProcessingType()
                    
                    // 개별 결과 출력
                    printer.printText("이미지 #${index + 1}")
                    printer.printText("크기: ${bitmap.width}x${bitmap.height}")
                    printer.printText("자동 선택: $detectedType")
                    printer.printText("-".repeat(20))
                    
                    val success = printer.printWithAutoOptimization(bitmap)
                    
                    // 결과 표시
                    printer.printText("결과: ${if (success) "✅ 성공" else "❌ 실패"}")
                    printer.printText("")
                    
                    delay(200) // 각 이미지 사이의 간격
                }
                
                Log.d(TAG, "자동 최적화 데모 완료")
                true
                
            } catch (e: Exception) {
                Log.e(TAG, "자동 최적화 데모 실패", e)
                false
            }
        }
    }
    
    /**
     * 커스텀 설정을 사용하는 고급 데모
     */
    suspend fun demonstrateCustomSettings(originalBitmap: Bitmap): Boolean {
        Log.d(TAG, "=== 커스텀 설정 데모 시작 ===")
        
        return withContext(Dispatchers.IO) {
            try {
                printer.printText("⚙️ 커스텀 설정 데모", 1, 1, true)
                printer.printText("=".repeat(40), 1)
                printer.printText("")
                
                // 때로는 더 세밀한 제어가 필요할 때
                
                // 다양한 설정으로 테스트 (지정하지 않은 항목은 기본값)
                val customConfigs = listOf(
                    ThermalImageOptimizer.OptimizationSettings(
                        targetWidth = 600,
                        enableDithering = true,
                        threshold = 100
                    ) to "작은 크기 + 디더링",
                    
                    ThermalImageOptimizer.OptimizationSettings(
                        targetWidth = 832,
                        enableSharpening = true,
                        threshold = 140
                    ) to "텍스트 특화 설정",
                    
                    ThermalImageOptimizer.OptimizationSettings(
                        targetWidth = 832,
                        threshold = 128
                    ) to "바코드 특화 설정"
                )
                
                // One optimizer instance is reused for all three configurations.
                val optimizer = ThermalImageOptimizer()
                
                for ((settings, description) in customConfigs) {
                    
                    Log.d(TAG, "커스텀 설정 테스트: $description")
                    
                    printer.printText(description, 0, 0, true)
                    printer.printText("목표 폭: ${settings.targetWidth}px")
                    printer.printText("임계값: ${settings.threshold}")
                    printer.printText("디더링: ${if (settings.enableDithering) "ON" else "OFF"}")
                    printer.printText("선명화: ${if (settings.enableSharpening) "ON" else "OFF"}")
                    printer.printText("-".repeat(25))
                    
                    // 커스텀 설정으로 최적화
                    val result = optimizer.optimizeForThermalPrinter(originalBitmap, settings)
                    
                    // 결과 출력
                    val printSettings = WoosimLibPrinter.ImagePrintSettings()
                    // If printing throws, the result is recycled before the exception is rethrown,
                    // and the outer catch then logs it and returns false.
                    val success = try {
                        printer.printImageWithSettings(result.optimizedBitmap, printSettings)
                    } catch (e: Exception) {
                        result.recycle()
                        throw e
                    }
                    
                    // finalWidth and finalHeight are read before the recycle call below, so those
                    // values are printed while the result is still live.
                    printer.printText("결과: ${result.finalWidth}x${result.finalHeight}")
                    printer.printText("상태: ${if (success) "✅ 성공" else "❌ 실패"}")
                    printer.printText("")
                    
                    // Runs after the print call returns; a throwing print call recycles the result
                    // itself.
                    result.recycle()
                    delay(200)
                }
                
                Log.d(TAG, "커스텀 설정 데모 완료")
                true
                
            } catch (e: Exception) {
                Log.e(TAG, "커스텀 설정 데모 실패", e)
                false
            }
        }
    }
    
    /**
     * 성능 벤치마크 데모
     */
    suspend fun performanceBenchmark(testBitmaps: List<Bitmap>): BenchmarkResult {
        Log.d(TAG, "=== 성능 벤치마크 시작 ===")
        
        return withContext(Dispatchers.IO) {
            // Holds one whole-millisecond duration per input bitmap, in input order.
            val results = mutableListOf<Long>()
            val optimizer = ThermalImageOptimizer()
            
            printer.printText("📊 성능 벤치마크", 1, 1, true)
            printer.printText("=".repeat(40), 1)
            
            testBitmaps.forEachIndexed { index, bitmap ->
                
                Log.d(TAG, "벤치마크 ${index + 1}/${testBitmaps.size}")
                
                // 기본 설정 최적화의 시간 측정
                val startTime = System.nanoTime()
                val result = optimizer.optimizeForThermalPrinter(
                    bitmap, 
                    ThermalImageOptimizer.OptimizationSettings()
                )
                val endTime = System.nanoTime()
                
                // Integer division truncates; for example, 2_750_000 ns becomes 2 ms. Only the
                // optimizer call is timed, not the printing.
                val processingTimeMs = (endTime - startTime) / 1_000_000
                results.add(processingTimeMs)
                
                // 개별 결과 출력
                printer.printText("이미지 ${index + 1}: ${bitmap.width}x${bitmap.height}")
                printer.printText("처리시간: ${processingTimeMs}ms")
                // The ratio is printed with one decimal, so 3.456 appears as "3.5:1".
                printer.printText("압축비: ${String.format("%.1f", result.compressionRatio)}:1")
                printer.printText("")
                
                result.recycle()
            }
            
            // 결과 요약
            val avgTime = results.average()
            val minTime = results.minOrNull() ?: 0L
            val maxTime = results.maxOrNull() ?: 0L
            
            printer.printText("📈 벤치마크 결과", 1, 0, true)
            printer.printText("-".repeat(30), 1)
            printer.printText("평균 처리시간: ${String.format("%.1f", avgTime)}ms")
            printer.printText("최소 처리시간: ${minTime}ms")
            printer.printText("최대 처리시간: ${maxTime}ms")
            printer.printText("테스트 이미지 수: ${testBitmaps.size}")
            
            Log.d(TAG, "성능 벤치마크 완료")
            
            // This demo has no try/catch, so an exception from the optimizer or printer propagates
            // to the caller instead of producing a result.
            BenchmarkResult(avgTime, minTime, maxTime, testBitmaps.size)
        }
    }
    
    /**
     * 테스트용 비트맵 생성
     */
    fun createTestImages(): List<Bitmap> {
        Log.d(TAG, "테스트 이미지 생성")
        
        // Four images are built in a fixed order: text, graphic, barcode and mixed.
        val images = mutableListOf<Bitmap>()
        
        // 텍스트 이미지
        images.add(createTextImage("안녕하세요\nHello World\n1234567890", 400, 200))
        
        // 그래픽 이미지  
        images.add(createGraphicImage(300, 300))
        
        // 바코드 이미지
        images.add(createBarcodeImage(200, 100))
        
        // 혼합 이미지
        images.add(createMixedImage(500, 300))
        
        Log.d(TAG, "테스트 이미지 ${images.size}개 생성 완료")
        return images
    }
    
    /**
     * Each line is drawn at x 20 with baselines at 50 + i*40, so the three default lines sit at
     * 50, 90 and 130 within the 200 px height. Lines are not wrapped, so text wider than the
     * bitmap is cut off.
     */
    private fun createTextImage(text: String, width: Int, height: Int): Bitmap {
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        val paint = Paint().apply {
            color = android.graphics.Color.BLACK
            textSize = 24f
            isAntiAlias = true
        }
        
        // A new ARGB_8888 bitmap starts fully transparent, so it is filled with white before
        // drawing.
        canvas.drawColor(android.graphics.Color.WHITE)
        val lines = text.split("\n")
        lines.forEachIndexed { i, line ->
            canvas.drawText(line, 20f, 50f + i * 40f, paint)
        }
        
        return bitmap
    }
    
    private fun createGraphicImage(width: Int, height: Int): Bitmap {
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        val paint = Paint()
        
        canvas.drawColor(android.graphics.Color.WHITE)
        
        // 원과 사각형
        paint.color = android.graphics.Color.BLACK
        // Positions scale with the size: for 300x300, the radius-50 circle is centered at (90, 90)
        // and the 100 px square spans x 130..230 and y 40..140.
        canvas.drawCircle(width * 0.3f, height * 0.3f, 50f, paint)
        canvas.drawRect(width * 0.6f - 50f, height * 0.3f - 50f, 
                       width * 0.6f + 50f, height * 0.3f + 50f, paint)
        
        // 그라디언트
        paint.color = android.graphics.Color.GRAY
        for (i in 0 until 100) {
            // Setting alpha keeps the gray RGB and ramps opacity from 0 up to (99*255)/100 = 252.
            // The 100 lines are 2 px apart, from x 50 to 248, and run between 70% and 90% of the
            // height.
            paint.alpha = (i * 255) / 100
            canvas.drawLine(50f + i * 2, height * 0.7f, 50f + i * 2, height * 0.9f, paint)
        }
        
        return bitmap
    }
    
    private fun createBarcodeImage(width: Int, height: Int): Bitmap {
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        val paint = Paint().apply { color = android.graphics.Color.BLACK }
        
        canvas.drawColor(android.graphics.Color.WHITE)
        
        // 세로 바코드 패턴
        val barWidth = width / 50
        for (i in 0 until 50) {
            // Indices divisible by 3 are skipped, so 17 of the 50 slots stay white and 33 bars are
            // drawn, each spanning 20%..80% of the height.
            if (i % 3 != 0) { // 불규칙한 패턴
                canvas.drawRect(
                    i * barWidth.toFloat(), height * 0.2f,
                    (i + 1) * barWidth.toFloat(), height * 0.8f,
                    paint
                )
            }
        }
        
        return bitmap
    }
    
    /**
     * Unlike the other generators, the coordinates here are fixed and do not scale with width or
     * height.
     */
    private fun createMixedImage(width: Int, height: Int): Bitmap {
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        val paint = Paint().apply { color = android.graphics.Color.BLACK }
        
        canvas.drawColor(android.graphics.Color.WHITE)
        
        // 텍스트 영역
        paint.textSize = 20f
        canvas.drawText("Mixed Content Test", 20f, 30f, paint)
        
        // 도형 영역
        paint.style = Paint.Style.FILL
        canvas.drawCircle(100f, 100f, 30f, paint)
        
        // 패턴 영역
        paint.strokeWidth = 2f
        for (i in 0 until 20) {
            // Twenty 2 px lines from x 200 to 300 are drawn at y 50, 55, and so on up to 145.
            canvas.drawLine(200f, 50f + i * 5f, 300f, 50f + i * 5f, paint)
        }
        
        return bitmap
    }
    
    /**
     * Holds the benchmark summary. The average is a Double because it comes from average(); min
     * and max are whole milliseconds; testCount is the size of the input list.
     */
    data class BenchmarkResult(
        val averageTimeMs: Double,
        val minTimeMs: Long,
        val maxTimeMs: Long,
        val testCount: Int
    )
}
