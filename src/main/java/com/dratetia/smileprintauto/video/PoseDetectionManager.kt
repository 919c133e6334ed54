package com.dratetia.smileprintauto.video

import android.content.Context
import android.graphics.Bitmap
import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.tensorflow.lite.Interpreter
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * MoveNet Thunder v4 자세 감지 (TensorFlow Lite)
 *
 * 입력: 256x256 RGB (uint8), 출력: [1][1][17][3] = (y, x, score), 좌표는 0..1 정규화
 */
class PoseDetectionManager(private val context: Context) {

    companion object {
        private const val TAG = "PoseDetectionManager"
        const val MODEL_FILE = "movenet_thunder.tflite"
        const val INPUT_SIZE = 256
        const val NUM_KEYPOINTS = 17

        // COCO 17 키포인트 (id = 인덱스)
        val KEYPOINT_NAMES = listOf(
            "nose", "left_eye", "right_eye", "left_ear", "right_ear",
            "left_shoulder", "right_shoulder", "left_elbow", "right_elbow",
            "left_wrist", "right_wrist", "left_hip", "right_hip",
            "left_knee", "right_knee", "left_ankle", "right_ankle"
        )
    }

    private var interpreter: Interpreter? = null

    /**
     * 모델 로드 (assets/movenet_thunder.tflite)
     */
    suspend fun initialize(): Boolean = withContext(Dispatchers.IO) {
        if (interpreter != null) return@withContext true
        try {
            val model = loadModelFile()
            interpreter = Interpreter(model, Interpreter.Options().setNumThreads(4))
            Log.d(TAG, "MoveNet model loaded")
            true
        } catch (e: Exception) {
            Log.e(TAG, "Failed to load MoveNet model", e)
            false
        }
    }

    private fun loadModelFile(): ByteBuffer {
        val bytes = context.assets.open(MODEL_FILE).use { it.readBytes() }
        return ByteBuffer.allocateDirect(bytes.size).order(ByteOrder.nativeOrder()).apply {
            put(bytes)
            rewind()
        }
    }

    /**
     * 포즈 감지 (모델이 없으면 null)
     */
    suspend fun detectPose(bitmap: Bitmap): PoseData? = withContext(Dispatchers.Default) {
        val interp = interpreter ?: run {
            if (!initialize()) return@withContext null
            interpreter!!
        }
        try {
            val input = bitmapToInputBuffer(bitmap)
            val output = Array(1) { Array(1) { Array(NUM_KEYPOINTS) { FloatArray(3) } } }
            interp.run(input, output)
            outputToPoseData(output[0][0])
        } catch (e: Exception) {
            Log.e(TAG, "Pose detection failed", e)
            null
        }
    }

    /**
     * 프레임을 모델 입력 크기로 축소하고 RGB 바이트로 변환
     */
    internal fun bitmapToInputBuffer(bitmap: Bitmap): ByteBuffer {
        val scaled = Bitmap.createScaledBitmap(bitmap, INPUT_SIZE, INPUT_SIZE, true)
        val pixels = IntArray(INPUT_SIZE * INPUT_SIZE)
        scaled.getPixels(pixels, 0, INPUT_SIZE, 0, 0, INPUT_SIZE, INPUT_SIZE)
        val buffer = ByteBuffer.allocateDirect(INPUT_SIZE * INPUT_SIZE * 3).order(ByteOrder.nativeOrder())
        for (pixel in pixels) {
            buffer.put(((pixel shr 16) and 0xFF).toByte())
            buffer.put(((pixel shr 8) and 0xFF).toByte())
            buffer.put((pixel and 0xFF).toByte())
        }
        buffer.rewind()
        return buffer
    }

    /**
     * 모델 출력 (y, x, score) x 17 → PoseData (전체 신뢰도 = 평균 점수)
     */
    internal fun outputToPoseData(keypointsOutput: Array<FloatArray>): PoseData {
        val keypoints = keypointsOutput.mapIndexed { id, values ->
            Keypoint(
                id = id,
                name = KEYPOINT_NAMES[id],
                x = values[1].coerceIn(0f, 1f),
                y = values[0].coerceIn(0f, 1f),
                confidence = values[2]
            )
        }
        val confidence = if (keypoints.isEmpty()) 0f else keypoints.map { it.confidence }.average().toFloat()
        return PoseData(keypoints, confidence)
    }
}
