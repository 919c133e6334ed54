/*
 * Resizes a bitmap to a given width and runs it through a fixed sequence of optional OpenCV
 * filters, returning a new ARGB_8888 bitmap. processImageWithOpenCV first makes sure the native
 * library is loaded through initOpenCV. It then converts the bitmap to a Mat, scales it with the
 * aspect ratio kept, and passes it through each enabled stage in turn: noise reduction, bilateral,
 * edge-preserving, CLAHE, histogram equalization, sharpening, morphology and Gaussian blur. Each
 * stage takes the current Mat and returns a fresh one, and the caller releases the previous Mat as
 * soon as the next one exists. An OpenCVSettings value chooses the stages and their parameters,
 * and on failure the caller's own bitmap comes back unchanged.
 */
package com.dratetia.smileprintauto.printer

import android.content.Context
import android.graphics.Bitmap
import android.util.Log
import org.opencv.android.OpenCVLoader
import org.opencv.android.Utils
import org.opencv.core.Core
import org.opencv.core.CvType
import org.opencv.core.Mat
import org.opencv.core.Size
import org.opencv.imgproc.CLAHE
import org.opencv.imgproc.Imgproc
import org.opencv.photo.Photo

/**
 * OpenCV 기반 이미지 처리 클래스
 */
class OpenCVImageProcessor(private val context: Context) {

    companion object {
        private const val TAG = "OpenCVImageProcessor"
        /**
         * Held in the companion object, so the loaded state is shared by every instance. Once it
         * turns true the loader is never called again, while a false result lets the next call
         * retry.
         */
        private var isOpenCVInitialized = false
    }

    /**
     * OpenCV 초기화
     */
    fun initOpenCV(): Boolean {
        // An exception from the loader returns false without touching the flag, so a later call
        // tries again.
        return try {
            if (!isOpenCVInitialized) {
                isOpenCVInitialized = OpenCVLoader.initLocal()
                if (isOpenCVInitialized) {
                    Log.d(TAG, "OpenCV initialized successfully")
                } else {
                    Log.e(TAG, "Failed to initialize OpenCV")
                }
            }
            isOpenCVInitialized
        } catch (e: Exception) {
            Log.e(TAG, "Failed to initialize OpenCV", e)
            false
        }
    }

    /**
     * OpenCV를 사용한 이미지 전처리 처리
     */
    fun processImageWithOpenCV(
        originalBitmap: Bitmap,
        targetWidth: Int,
        settings: OpenCVSettings = OpenCVSettings()
    ): Bitmap {
        // Both this early return and the catch below hand back the caller's own bitmap at its
        // original size, not a copy at the target width.
        if (!initOpenCV()) {
            Log.e(TAG, "OpenCV not initialized, returning original bitmap")
            return originalBitmap
        }

        Log.d(TAG, "=== OpenCV 이미지 처리 시작 ===")
        Log.d(TAG, "원본 크기: ${originalBitmap.width}x${originalBitmap.height}")
        Log.d(TAG, "목표 폭: ${targetWidth}px")
        Log.d(TAG, "OpenCV 설정: $settings")

        val originalMat = Mat()
        val resizedMat = Mat()
        try {
            // 1. Bitmap을 Mat으로 변환
            // For an ARGB_8888 bitmap this yields a four-channel 8-bit Mat, so the channel
            // switches in the filters below take their colour branch.
            Utils.bitmapToMat(originalBitmap, originalMat)
            
            // 2. 전처리 전 이미지 크기 조정 (프린터 폭에 맞게)
            val aspectRatio = originalMat.height().toDouble() / originalMat.width()
            // The height follows the source aspect ratio and is truncated. For example, 1000x1500
            // at a target width of 384 gives ratio 1.5 and height 576, while 1000x1333 gives
            // 511.87, truncated to 511.
            val targetHeight = (targetWidth * aspectRatio).toInt()
            // A target width of zero, or a height that truncates to zero, makes resize throw,
            // which lands in the catch below.
            Imgproc.resize(originalMat, resizedMat, Size(targetWidth.toDouble(), targetHeight.toDouble()), 0.0, 0.0, Imgproc.INTER_LANCZOS4)

            // 3. 순차적으로 OpenCV 필터 적용
            var processedMat = resizedMat.clone()

            // 3.1 노이즈 제거
            if (settings.enableNoiseReduction) {
                Log.d(TAG, "[OPENCV] 1단계: 노이즈 제거")
                // Inside also, processedMat still names the previous Mat because the assignment
                // happens only after the block. Each stage therefore frees its own input once the
                // new Mat exists, and the first release frees the clone, leaving resizedMat
                // intact.
                processedMat = applyNoiseReduction(processedMat, settings).also { processedMat.release() }
            }

            // 3.2 양방향 필터
            if (settings.enableBilateralFilter) {
                Log.d(TAG, "[OPENCV] 2단계: 양방향 필터")
                processedMat = applyBilateralFilter(processedMat, settings).also { processedMat.release() }
            }

            // 3.3 엣지 보존 필터
            if (settings.enableEdgePreserving) {
                Log.d(TAG, "[OPENCV] 3단계: 엣지 보존 필터")
                processedMat = applyEdgePreservingFilter(processedMat, settings).also { processedMat.release() }
            }

            // 3.4 CLAHE
            if (settings.enableCLAHE) {
                // The stage order is fixed by these blocks, not by the settings, so contrast,
                // sharpening and morphology always act on pixels that the smoothing stages above
                // have already processed.
                Log.d(TAG, "[OPENCV] 4단계: CLAHE")
                // On a colour Mat the CLAHE result has three channels, because the Lab round trip
                // drops alpha, so every later stage and the bitmap conversion see RGB data.
                processedMat = applyCLAHE(processedMat, settings).also { processedMat.release() }
            }

            // 3.5 히스토그램 평활화
            if (settings.enableHistogramEqualization) {
                Log.d(TAG, "[OPENCV] 5단계: 히스토그램 평활화")
                processedMat = applyHistogramEqualization(processedMat).also { processedMat.release() }
            }

            // 3.6 선명도 개선
            if (settings.enableSharpen) {
                Log.d(TAG, "[OPENCV] 6단계: 선명도 향상")
                processedMat = applySharpen(processedMat, settings).also { processedMat.release() }
            }

            // 3.7 모폴로지 연산
            if (settings.enableMorphology) {
                Log.d(TAG, "[OPENCV] 7단계: 모폴로지 연산")
                processedMat = applyMorphology(processedMat, settings).also { processedMat.release() }
            }

            // 3.8 가우시안 블러 (선택사항)
            if (settings.enableGaussianBlur) {
                Log.d(TAG, "[OPENCV] 8단계: 가우시안 블러")
                processedMat = applyGaussianBlur(processedMat, settings).also { processedMat.release() }
            }

            // 4. Mat을 Bitmap으로 변환
            val resultBitmap = Bitmap.createBitmap(processedMat.cols(), processedMat.rows(), Bitmap.Config.ARGB_8888)
            // matToBitmap accepts one-, three- or four-channel 8-bit Mats, so any channel count
            // the stages leave behind converts. The size comes from the processed Mat, which each
            // stage keeps at the resized dimensions.
            Utils.matToBitmap(processedMat, resultBitmap)

            // 5. 메모리 해제
            originalMat.release()
            resizedMat.release()
            processedMat.release()

            Log.d(TAG, "=== OpenCV 이미지 처리 완료 ===")
            Log.d(TAG, "최종 크기: ${resultBitmap.width}x${resultBitmap.height}")
            
            return resultBitmap

        } catch (e: Exception) {
            Log.e(TAG, "OpenCV 이미지 처리 중 오류 발생", e)
            originalMat.release()
            resizedMat.release()
            return originalBitmap
        }
    }

    /**
     * 노이즈 제거 필터 적용
     */
    private fun applyNoiseReduction(mat: Mat, settings: OpenCVSettings): Mat {
        val result = Mat()
        
        // Grey Mats use the single-channel denoiser, and three- or four-channel Mats use the
        // colour one with the same strength for luminance and colour.
        when (mat.channels()) {
            1 -> {
                // 그레이스케일 이미지
                Photo.fastNlMeansDenoising(
                    mat, result, 
                    settings.noiseReductionStrength, 
                    settings.templateWindowSize, 
                    settings.searchWindowSize
                )
            }
            3, 4 -> {
                // 컬러 이미지
                Photo.fastNlMeansDenoisingColored(
                    mat, result,
                    settings.noiseReductionStrength, 
                    settings.noiseReductionStrength, 
                    settings.templateWindowSize, 
                    settings.searchWindowSize
                )
            }
            else -> {
                // Other channel counts return a copy rather than the input itself, so the caller's
                // release of its input cannot free the Mat it keeps.
                return mat.clone()
            }
        }

        Log.d(TAG, "[OPENCV] 노이즈 제거 완료: 강도=${settings.noiseReductionStrength}")
        return result
    }

    /**
     * 양방향 필터 적용
     */
    private fun applyBilateralFilter(mat: Mat, settings: OpenCVSettings): Mat {
        val result = Mat()
        // bilateralFilter only takes one- or three-channel 8-bit images, so RGBA is reduced to RGB
        // first and expanded back afterwards. The restored alpha is fully opaque, so any
        // transparency in the input is lost.
        val input = if (mat.channels() == 4) Mat().also { Imgproc.cvtColor(mat, it, Imgproc.COLOR_RGBA2RGB) } else mat
        Imgproc.bilateralFilter(
            input, result, 
            settings.bilateralD, 
            settings.bilateralSigmaColor, 
            settings.bilateralSigmaSpace
        )
        // The reference check tells whether a temporary copy was made; only that copy is freed
        // here, never the caller's Mat.
        if (input !== mat) {
            input.release()
            Imgproc.cvtColor(result, result, Imgproc.COLOR_RGB2RGBA)
        }
        
        Log.d(TAG, "[OPENCV] 양방향 필터 완료: d=${settings.bilateralD}, σColor=${settings.bilateralSigmaColor}, σSpace=${settings.bilateralSigmaSpace}")
        return result
    }

    /**
     * 엣지 보존 필터 적용
     */
    private fun applyEdgePreservingFilter(mat: Mat, settings: OpenCVSettings): Mat {
        val result = Mat()
        // edgePreservingFilter works on three-channel 8-bit images, so the same RGBA to RGB round
        // trip as in the bilateral stage is used.
        val input = if (mat.channels() == 4) Mat().also { Imgproc.cvtColor(mat, it, Imgproc.COLOR_RGBA2RGB) } else mat
        Photo.edgePreservingFilter(
            input, result, 
            settings.edgePreservingFlags, 
            settings.edgePreservingSigmaS, 
            settings.edgePreservingSigmaR
        )
        if (input !== mat) {
            input.release()
            Imgproc.cvtColor(result, result, Imgproc.COLOR_RGB2RGBA)
        }
        
        Log.d(TAG, "[OPENCV] 엣지 보존 필터 완료: flags=${settings.edgePreservingFlags}")
        return result
    }

    /**
     * CLAHE (Contrast Limited Adaptive Histogram Equalization) 적용
     */
    private fun applyCLAHE(mat: Mat, settings: OpenCVSettings): Mat {
        val result = Mat()
        
        if (mat.channels() == 1) {
            // 그레이스케일 이미지
            val clahe = Imgproc.createCLAHE(
                settings.claheClipLimit, 
                Size(settings.claheTileGridSize.toDouble(), settings.claheTileGridSize.toDouble())
            )
            clahe.apply(mat, result)
        } else {
            // 컬러 이미지 - L*a*b 색공간으로 변환 후 L 채널에만 적용
            val labMat = Mat()
            // Only lightness is equalized, and the a and b channels pass through unchanged. The
            // conversion accepts three or four channels and yields three, which is why the final
            // result has no alpha.
            Imgproc.cvtColor(mat, labMat, Imgproc.COLOR_RGB2Lab)
            
            val channels = ArrayList<Mat>()
            Core.split(labMat, channels)
            
            // The image is divided into a grid of claheTileGridSize by claheTileGridSize tiles,
            // 8x8 by default, and each tile's histogram is clipped at claheClipLimit before
            // equalization.
            val clahe = Imgproc.createCLAHE(
                settings.claheClipLimit, 
                Size(settings.claheTileGridSize.toDouble(), settings.claheTileGridSize.toDouble())
            )
            
            val lChannel = Mat()
            clahe.apply(channels[0], lChannel)
            // The new L Mat replaces the first list entry, so merge picks it up and the release
            // loop below frees it along with a and b.
            channels[0] = lChannel
            
            Core.merge(channels, labMat)
            Imgproc.cvtColor(labMat, result, Imgproc.COLOR_Lab2RGB)
            
            // 메모리 해제
            labMat.release()
            channels.forEach { it.release() }
        }

        Log.d(TAG, "[OPENCV] CLAHE 완료: clipLimit=${settings.claheClipLimit}, tileSize=${settings.claheTileGridSize}")
        return result
    }

    /**
     * 히스토그램 평활화
     */
    private fun applyHistogramEqualization(mat: Mat): Mat {
        val result = Mat()
        
        if (mat.channels() == 1) {
            // 그레이스케일 이미지
            Imgproc.equalizeHist(mat, result)
        } else {
            // 컬러 이미지 - HSV 색공간으로 변환 후 V 채널에 적용
            val hsvMat = Mat()
            // Reading RGB data as BGR still round-trips, because the conversion back uses the same
            // channel order and V is the maximum of the three channels. A four-channel input comes
            // back with three.
            Imgproc.cvtColor(mat, hsvMat, Imgproc.COLOR_BGR2HSV)
            
            val channels = ArrayList<Mat>()
            Core.split(hsvMat, channels)
            
            val vChannel = Mat()
            // equalizeHist spreads the brightness values over the full 0 to 255 range, and H and S
            // are merged back untouched.
            Imgproc.equalizeHist(channels[2], vChannel)
            channels[2] = vChannel
            
            Core.merge(channels, hsvMat)
            Imgproc.cvtColor(hsvMat, result, Imgproc.COLOR_HSV2BGR)
            
            // 메모리 해제
            hsvMat.release()
            channels.forEach { it.release() }
        }

        Log.d(TAG, "[OPENCV] 히스토그램 평활화 완료")
        return result
    }

    /**
     * 선명도 개선 (Unsharp Mask)
     */
    private fun applySharpen(mat: Mat, settings: OpenCVSettings): Mat {
        val blurred = Mat()
        val unsharpMask = Mat()
        val result = Mat()
        
        // 가우시안 블러 적용
        val kernelSize = (settings.sharpenRadius * 6).toInt().let { if (it % 2 == 0) it + 1 else it }
        Imgproc.GaussianBlur(mat, blurred, Size(kernelSize.toDouble(), kernelSize.toDouble()), settings.sharpenRadius.toDouble())
        
        // Unsharp Mask 계산: original + strength * (original - blurred)
        Core.subtract(mat, blurred, unsharpMask, Mat(), CvType.CV_16S)
        // The sum is saturated back to the input depth. For example, pixel 120 with blurred 100
        // and strength 1.5 gives 120 + 1.5 × 20 = 150, while pixel 200 with blurred 100 gives 350,
        // clipped to 255.
        Core.addWeighted(mat, 1.0, unsharpMask, settings.sharpenStrength.toDouble(), 0.0, result, mat.depth())
        
        // 메모리 해제
        blurred.release()
        unsharpMask.release()

        Log.d(TAG, "[OPENCV] 선명도 향상 완료: 강도=${settings.sharpenStrength}, 반경=${settings.sharpenRadius}")
        return result
    }

    /**
     * 모폴로지 연산 적용
     */
    private fun applyMorphology(mat: Mat, settings: OpenCVSettings): Mat {
        val result = Mat()
        val kernelSize = Size(settings.morphologyKernelSize.toDouble(), settings.morphologyKernelSize.toDouble())
        // The structuring element is an ellipse inside a morphologyKernelSize square. With the
        // defaults of 3 and OPEN, bright specks smaller than the element are removed.
        val kernel = Imgproc.getStructuringElement(Imgproc.MORPH_ELLIPSE, kernelSize)
        
        // The when is exhaustive over MorphType, so adding a constant fails to compile until it is
        // mapped here.
        val operation = when (settings.morphologyType) {
            MorphType.OPEN -> Imgproc.MORPH_OPEN
            MorphType.CLOSE -> Imgproc.MORPH_CLOSE
            MorphType.TOPHAT -> Imgproc.MORPH_TOPHAT
            MorphType.BLACKHAT -> Imgproc.MORPH_BLACKHAT
            MorphType.GRADIENT -> Imgproc.MORPH_GRADIENT
        }
        
        Imgproc.morphologyEx(mat, result, operation, kernel)
        
        kernel.release()
        
        Log.d(TAG, "[OPENCV] 모폴로지 연산 완료: 타입=${settings.morphologyType}, 커널크기=${settings.morphologyKernelSize}")
        return result
    }

    /**
     * 가우시안 블러 적용
     */
    private fun applyGaussianBlur(mat: Mat, settings: OpenCVSettings): Mat {
        val result = Mat()
        // GaussianBlur needs odd kernel sides, so an even setting is raised by one: 4 becomes 5,
        // and 0 becomes 1.
        val kernelSize = if (settings.gaussianKernelSize % 2 == 0) settings.gaussianKernelSize + 1 else settings.gaussianKernelSize
        Imgproc.GaussianBlur(mat, result, Size(kernelSize.toDouble(), kernelSize.toDouble()), settings.gaussianSigma)
        
        Log.d(TAG, "[OPENCV] 가우시안 블러 완료: 커널크기=${kernelSize}, σ=${settings.gaussianSigma}")
        return result
    }

    /**
     * 모폴로지 연산 타입
     */
    enum class MorphType {
        OPEN,       // 열기 연산 (침식 후 팽창)
        CLOSE,      // 닫기 연산 (팽창 후 침식)
        TOPHAT,     // 탑햇 연산 (원본 - 열기)
        BLACKHAT,   // 블랙햇 연산 (닫기 - 원본)
        GRADIENT    // 기울기 연산 (팽창 - 침식)
    }

    /**
     * OpenCV 설정 데이터 클래스
     */
    data class OpenCVSettings(
        // 노이즈 제거
        val enableNoiseReduction: Boolean = true,
        val noiseReductionStrength: Float = 3f,
        val templateWindowSize: Int = 7,
        val searchWindowSize: Int = 21,

        // 선명도 개선
        val enableSharpen: Boolean = true,
        val sharpenStrength: Float = 1.5f,
        val sharpenRadius: Float = 1.0f,

        // CLAHE
        val enableCLAHE: Boolean = true,
        val claheClipLimit: Double = 2.0,
        val claheTileGridSize: Int = 8,

        // 모폴로지 연산
        val enableMorphology: Boolean = true,
        val morphologyType: MorphType = MorphType.OPEN,
        val morphologyKernelSize: Int = 3,

        // 가우시안 블러
        val enableGaussianBlur: Boolean = false,
        val gaussianKernelSize: Int = 5,
        val gaussianSigma: Double = 1.0,

        // 양방향 필터
        val enableBilateralFilter: Boolean = true,
        val bilateralD: Int = 9,
        val bilateralSigmaColor: Double = 75.0,
        val bilateralSigmaSpace: Double = 75.0,

        // 히스토그램 평활화
        val enableHistogramEqualization: Boolean = false,

        // 엣지 보존 필터
        val enableEdgePreserving: Boolean = true,
        val edgePreservingFlags: Int = 1,           // 1 (RECURS_FILTER), 2 (NORMCONV_FILTER)
        val edgePreservingSigmaS: Float = 50f,
        val edgePreservingSigmaR: Float = 0.4f
    )
}
